/*
 * Home dashboard of tiles over a header image that moves with a parallax effect. onGridItemClick
 * checks for a network, then builds an intent for the tapped tile. Most tiles open WebViewActivity
 * with string-keyed extras for the action bar background, the URL and an optional title, menu or
 * logo. The RSS and networking tiles start native screens instead. The networking tile first
 * requires location providers and a saved user. The bump count shown comes from Datastore on every
 * resume, and the scroll position survives recreation through the saved-state bundle.
 */
package com.cyrelio.conference.android.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.cyrelio.conference.android.Datastore;
import com.cyrelio.conference.android.R;
import com.cyrelio.conference.android.dialog.CreateAProfileDialog;
import com.cyrelio.conference.android.parallax.ObservableScrollView;
import com.cyrelio.conference.android.parallax.ScrollViewListener;

import roboguice.inject.InjectView;

public class MainActivity extends BaseActivity {

    /**
     * Each URL here is passed as the WebViewActivity_UrlKey extra by onGridItemClick.
     */
    private static final String CONFERENCE_INFORMATION_URL = "http://conferences.example/people/contacts/";
    private static final String INK_FROM_CHASE_URL = "http://conferences.example/chase/";
    private static final String MAPS_URL = "http://conferences.example/conferences/conferencemaps/";
    private static final String SCHEDULES_URL = "http://conferences.example/events/";
    private static final String SPEAKERS_URL = "http://conferences.example/people/speakers/";
    public static final String WILLOWTREE_URL = "http://www.maker.example/?utm_source=com.inc." +
            "conference.android&utm_medium=android&utm_campaign=attribution";
    private static final String SURVEYS_URL = "http://conferences.example/" +
            "surveys/events/";
    private static final String TWITTER_URL = "http://m.twitter.com/exampleconf";

    /**
     * Singleton store that supplies the connection count and the saved user.
     */
    @Inject
    private Datastore mDatastore;

    /**
     * RoboGuice fills these views when setContentView runs, so they cannot be used before that
     * call in onCreate.
     */
    @InjectView(R.id.scroll_view)
    ObservableScrollView scrollView;
    @InjectView(R.id.hero_container)
    FrameLayout heroContainer;
    @InjectView(R.id.header_image)
    ImageView headerImage;
    @InjectView(R.id.networking_bump_count)
    TextView mBumpCountView;

    private int mPausedScrollY = 0;
    /**
     * One drawable is shared by the hero background and the scroll listener. The listener changes
     * its alpha in place, which darkens the header as the user scrolls.
     */
    private Drawable mHeroContainerBackgroundDrawable;
    /**
     * Scroll distance in pixels over which the overlay goes from clear to its maximum darkness.
     */
    private int mHeroContainerHeightPx;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        // The window draws no background of its own, so only the layout paints the screen.
        getWindow().setBackgroundDrawable(null);
        mHeroContainerBackgroundDrawable = getResources().getDrawable(R.drawable.black_bg);
        // Starts fully transparent, so the header shows with no overlay at scroll 0.
        mHeroContainerBackgroundDrawable.setAlpha(0);
        // setBackground exists only from Jelly Bean; older versions need the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            heroContainer.setBackground(mHeroContainerBackgroundDrawable);
        } else {
            heroContainer.setBackgroundDrawable(mHeroContainerBackgroundDrawable);
        }
        mHeroContainerHeightPx = getResources().getDimensionPixelSize(R.dimen.header_image_height);

        // The parallax moves the image with View.setTop, which needs Honeycomb.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { // Disable scrollview parallax on gb devices.
            scrollView.setScrollViewListener(new ScrollViewListener() {
                @Override
                public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
                    // The image moves up at half the scroll speed: y = 200 puts its top at -100.
                    headerImage.setTop(-y / 2);
                    // y is clamped to the range from 0 to the header height. With a height of 400,
                    // y = 200 gives 0.5, y = 600 gives 1, and a negative overscroll gives 0.
                    float ratio = (float)Math.min(Math.max(y, 0), mHeroContainerHeightPx) / mHeroContainerHeightPx;
                    // The alpha peaks at 0.8 × 255 = 204; a ratio of 0.5 gives 102.
                    int newAlpha = (int)(0.8f * 255 * ratio);
                    mHeroContainerBackgroundDrawable.setAlpha(newAlpha);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed on every resume, so connections added on another screen show up on return.
        mBumpCountView.setText(Integer.toString(mDatastore.getConnectionCount()));
    }

    public void onGridItemClick(View v) {
        // getActiveNetworkInfo can be null when no network exists, hence the null check before
        // isConnected.
        ConnectivityManager connManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo ni = connManager.getActiveNetworkInfo();
        if (ni != null && ni.isConnected()) {
            // WebViewActivity is the default target. Web tiles only add extras to it, while
            // networking and RSS replace the intent.
            Intent intent = new Intent(this, WebViewActivity.class);
            switch (v.getId()) {
                case R.id.surveys:
                    intent.putExtra("WebViewActivity_ActionBarDrawableResIdKey",
                            R.drawable.ab_bg_red);
                    intent.putExtra("WebViewActivity_UrlKey", SURVEYS_URL);
                    break;
                case R.id.twitter:
                    intent.putExtra("WebViewActivity_ActionBarDrawableResIdKey",
                            R.drawable.ab_bg_twitter);
                    intent.putExtra("WebViewActivity_UrlKey", TWITTER_URL);
                    intent.putExtra("WebViewActivity_ActionBarTitleResId", R.string.twitter);
                    break;
                case R.id.speakers:
                    intent.putExtra("WebViewActivity_ActionBarDrawableResIdKey",
                            R.drawable.ab_bg_orange);
                    intent.putExtra("WebViewActivity_UrlKey", SPEAKERS_URL);
                    break;
                case R.id.maps:
                    intent.putExtra("WebViewActivity_ActionBarDrawableResIdKey",
                            R.drawable.ab_bg_yellow);
                    intent.putExtra("WebViewActivity_UrlKey", MAPS_URL);
                    break;
                case R.id.information:
                    intent.putExtra("WebViewActivity_ActionBarDrawableResIdKey",
                            R.drawable.ab_bg_blue);
                    intent.putExtra("WebViewActivity_UrlKey", CONFERENCE_INFORMATION_URL);
                    intent.putExtra("WebViewActivity_MenuResId", R.menu.info_menu);
                    break;
                case R.id.schedules:
                    intent.putExtra("WebViewActivity_ActionBarDrawableResIdKey",
                            R.drawable.ab_bg_red);
                    intent.putExtra("WebViewActivity_UrlKey", SCHEDULES_URL);
                    break;
                case R.id.networking:
                    // Networking goes ahead only when both the GPS and the network location
                    // providers are on.
                    final LocationManager lManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
                    if (lManager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
                            lManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        if (mDatastore.getUser() != null) {
                            // With a saved user, the intent becomes NetworkingActivity, and break
                            // leads to the shared start below.
                            intent = new Intent(this, NetworkingActivity.class);
                            break;
                        } else  {
                            // Without a user, a dialog offers to create a profile. A positive
                            // answer opens MyProfileActivity in create mode, and the return skips
                            // the shared start.
                            CreateAProfileDialog dlg = new CreateAProfileDialog(this,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                                Intent intent = new Intent(
                                                        MainActivity.this, MyProfileActivity.class);
                                                intent.putExtra(
                                                        MyProfileActivity.EXTRA_IS_CREATE_MODE, true);
                                                startActivityAnimated(intent);
                                            }
                                        }
                                    });
                            dlg.show();
                            return;
                        }
                    } else {
                        // With a location provider off, the dialog can open the system location
                        // settings. The return keeps the shared start from running.
                        new AlertDialog.Builder(this)
                            .setTitle(R.string.error)
                            .setMessage(R.string.gps_error_message)
                            .setNegativeButton(R.string.cancel, null)
                            .setPositiveButton(R.string.go_to_settings, new DialogInterface.OnClickListener() {

							    @Override
								public void onClick(DialogInterface dialog, int which) {
                                    startActivity(new Intent(
                                            Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                }
                                   
                            }).show();
                        return;
                    }
                // The networking case never falls through into RSS, because each of its paths ends
                // in break or return.
                case R.id.rss:
                    intent = new Intent(this, RssActivity.class);
                    break;
                case R.id.ink_from_chase:
                    intent.putExtra("WebViewActivity_ActionBarDrawableResIdKey",
                            R.drawable.ab_bg_ink);
                    intent.putExtra("WebViewActivity_UrlKey", INK_FROM_CHASE_URL);
                    intent.putExtra("WebViewActivity_ActionBarLogo", R.drawable.ink_logo);
                    break;
                case R.id.willowtree:
                    intent.putExtra("WebViewActivity_ActionBarDrawableResIdKey",
                            R.drawable.ab_bg_willowtree);
                    intent.putExtra("WebViewActivity_UrlKey", WILLOWTREE_URL);
                    intent.putExtra("WebViewActivity_ActionBarTitleResId",
                            R.string.willowtree_apps_c);
                    break;
            }
            // For a view ID that matches no case, the intent carries no extras but WebViewActivity
            // still starts.
            startActivityAnimated(intent);
        } else {
            // Offline, every tile, RSS and networking included, only shows this toast.
            Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both scroll axes are saved under a key that onRestoreInstanceState reads back.
        outState.putIntArray("ARTICLE_SCROLL_POSITION",
                new int[] { scrollView.getScrollX(), scrollView.getScrollY() });
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        final int[] position = savedInstanceState.getIntArray("ARTICLE_SCROLL_POSITION");
        if (position != null) {
            // post defers the scroll until the view is laid out, so it lands on content that has
            // its height.
            scrollView.post(new Runnable() {
                public void run() {
                    scrollView.scrollTo(position[0], position[1]);
                }
            });
        }
    }

    @Override
    protected boolean shouldAnimateBackPressed() {
        return false;
    }

}
