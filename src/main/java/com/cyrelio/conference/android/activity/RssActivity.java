/*
 * Shows the entries of a fixed RSS feed as a list, parsing the feed on a background executor and
 * appending each entry as soon as the parser reports it. The parser calls onItemAvailable on the
 * worker thread, which posts an AddItemTask to the UI thread, where RssAdapter stores the item and
 * refreshes the list. Tapping a row opens RssDetailActivity with the entry's title, author line,
 * date and content as extras.
 */
package com.cyrelio.conference.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.cyrelio.conference.android.MainApp;
import com.cyrelio.conference.android.R;
import com.cyrelio.conference.android.model.BlogItem;
import com.cyrelio.conference.android.util.AbstractRssParser;
import com.cyrelio.conference.android.util.RssParser;
import com.cyrelio.conference.android.widget.FontTypefaceSpan;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RssActivity extends BaseActivity implements AbstractRssParser.IRssItemListener<BlogItem> {

    private static final String FEED_URL = "http://news.example/rss/channel/conference/";

    /**
     * Static, so one worker thread is shared by all instances and feeds from successive launches
     * are parsed one after another.
     */
    private static final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    private RssParser mParser;
    private RssAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.list);

        // initialize action bar
        ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.ab_bg_yellow));
        FontTypefaceSpan.setActionBarTitle(this, bar, R.string.rss_feed);

        // initialize RSS stuff
        mParser = new RssParser(FEED_URL);
        // The listener is registered before parsing is submitted, so no item can be reported
        // before it is attached.
        mParser.addItemListener(this);

        // initialize list view
        ListView lv = (ListView) findViewById(R.id.list);
        lv.setAdapter(mAdapter = new RssAdapter());
        lv.setOnItemClickListener(mAdapter);

        // kick off thread to parse feed
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    mParser.parse();
                } catch (Exception e) {
                    Log.e(MainApp.TAG, "Error parsing feed:", e);
                }
            }
        });
    }

    @Override
    public void onItemAvailable(BlogItem item) {
        // Runs on the executor thread, while the adapter's list may change only on the UI thread,
        // so the add is posted there.
        runOnUiThread(new AddItemTask(item));
    }

    private class AddItemTask implements Runnable {
        private final BlogItem mItem;
        public AddItemTask(BlogItem item) {
            mItem = item;
        }
        @Override
        public void run() {
            mAdapter.addItem(mItem);
        }
    }

    private static class RssViewHolder {
        TextView title, author, date;
    }

    private class RssAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        /**
         * Changed only on the UI thread through AddItemTask, in the order the parser reports
         * items.
         */
        private final ArrayList<BlogItem> mItems = new ArrayList<BlogItem>();
        private final LayoutInflater mInflater = getLayoutInflater();
        /**
         * Built once with a trailing space and reused for both the row author text and the detail
         * extra.
         */
        private final String CONTRIBUTED_BY = getString(R.string.contributed_by) + " ";

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public BlogItem getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, since items are only appended and never reordered.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RssViewHolder holder;
            // New rows keep their TextViews in a holder stored as the tag, so recycled rows skip
            // the view lookups.
            if (convertView == null) { // initialize view
                convertView = mInflater.inflate(R.layout.rss_list_item, parent, false);
                holder = new RssViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.rss_title);
                holder.author = (TextView) convertView.findViewById(R.id.rss_author);
                holder.date = (TextView) convertView.findViewById(R.id.rss_date);
                convertView.setTag(holder);
            } else { // load view holder
                holder = (RssViewHolder) convertView.getTag();
            }

            BlogItem item = getItem(position);
            holder.title.setText(item.getTitle());
            holder.author.setText(CONTRIBUTED_BY + item.getCreator());
            holder.date.setText(item.getPubDate());

            return convertView;
        }

        public void addItem(BlogItem item) {
            mItems.add(item);
            notifyDataSetChanged();
        }

        @Override
        public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
            BlogItem item = getItem(position);
            Intent detailIntent = new Intent(RssActivity.this, RssDetailActivity.class);
            // Values are passed as separate plain extras, with the author already including the
            // "contributed by" prefix.
            detailIntent.putExtra("RssDetailActivity_Title", item.getTitle());
            detailIntent.putExtra("RssDetailActivity_Author", CONTRIBUTED_BY + item.getCreator());
            detailIntent.putExtra("RssDetailActivity_Date", item.getPubDate());
            detailIntent.putExtra("RssDetailActivity_Content", item.getContent());
            startActivityAnimated(detailIntent);
        }
    }
}
