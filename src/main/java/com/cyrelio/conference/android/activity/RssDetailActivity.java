package com.cyrelio.conference.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.cyrelio.conference.android.R;
import com.cyrelio.conference.android.widget.FontTypefaceSpan;

import roboguice.inject.InjectView;

/**
 * Shows one feed item that RssActivity hands over in the extras.
 */
public class RssDetailActivity extends BaseActivity {

    @InjectView(R.id.rss_title)
    private TextView mTitleView;
    @InjectView(R.id.rss_author)
    private TextView mAuthorView;
    @InjectView(R.id.rss_date)
    private TextView mDateView;
    @InjectView(R.id.rss_content)
    private WebView mContentView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rss_detail);

        ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.ab_bg_yellow));
        FontTypefaceSpan.setActionBarTitle(this, bar, R.string.rss_feed);

        Intent intent = getIntent();
        mTitleView.setText(intent.getStringExtra("RssDetailActivity_Title"));
        mAuthorView.setText(intent.getStringExtra("RssDetailActivity_Author"));
        mDateView.setText(intent.getStringExtra("RssDetailActivity_Date"));
        // The content is a whole HTML page (BlogItem.setContent).
        mContentView.loadDataWithBaseURL(null, intent.getStringExtra("RssDetailActivity_Content"),
                "text/html", "UTF-8", null);
    }
}
