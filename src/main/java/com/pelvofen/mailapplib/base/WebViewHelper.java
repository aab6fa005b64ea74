package com.pelvofen.mailapplib.base;

import android.webkit.WebView;

import com.pelvofen.mailapplib.AppConstants;

/*
*   Loads the banner that lite builds show in their ad web view.
 */
class WebViewHelper {

    static void loadAd(WebView webView) {
        webView.loadUrl(AppConstants.homepageUrl);
    }
}
