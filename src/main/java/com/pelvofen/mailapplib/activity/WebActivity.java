package com.pelvofen.mailapplib.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.webkit.WebView;

import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.base.BaseActivity;

/**
 * Shows a web page or a bundled asset page (extra "url").
 */
public class WebActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        WebView webView = (WebView) findViewById(R.id.wbv);
        String url = getUrl();
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    /** The page to show; subclasses show their fixed page. */
    protected String getUrl() {
        return getIntent().getStringExtra("url");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
