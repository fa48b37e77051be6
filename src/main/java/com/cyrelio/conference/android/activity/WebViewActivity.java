package com.cyrelio.conference.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.cyrelio.conference.android.R;
import com.cyrelio.conference.android.widget.FontTypefaceSpan;

import roboguice.inject.InjectView;

/**
 * Shows one web page, with the action bar the caller describes in the extras.
 */
public class WebViewActivity extends BaseActivity {

    @InjectView(R.id.webview)
    private WebView mWebView;

    private int mMenuResId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);

        Intent intent = getIntent();
        ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setBackgroundDrawable(getResources().getDrawable(
                intent.getIntExtra("WebViewActivity_ActionBarDrawableResIdKey", R.drawable.ab_bg_blue)));
        int titleResId = intent.getIntExtra("WebViewActivity_ActionBarTitleResId", 0);
        if (titleResId != 0) {
            FontTypefaceSpan.setActionBarTitle(this, bar, titleResId);
        }
        int logoResId = intent.getIntExtra("WebViewActivity_ActionBarLogo", 0);
        if (logoResId != 0) {
            bar.setLogo(logoResId);
            bar.setDisplayUseLogoEnabled(true);
            bar.setDisplayShowTitleEnabled(false);
        }
        mMenuResId = intent.getIntExtra("WebViewActivity_MenuResId", 0);

        // Links open in this WebView rather than in a browser.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.loadUrl(intent.getStringExtra("WebViewActivity_UrlKey"));
        // Callers that start this for a result learn that the page was shown.
        setResult(RESULT_OK);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (mMenuResId != 0) {
            getSupportMenuInflater().inflate(mMenuResId, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_willowtree) {
            mWebView.loadUrl(MainActivity.WILLOWTREE_URL);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
