package com.pelvofen.mailapplib.activity;

import com.pelvofen.mailapplib.AppConstants;

/**
 * Shows the frequently asked questions.
 */
public class FaqActivity extends WebActivity {

    @Override
    protected String getUrl() {
        return AppConstants.faqUrl;
    }
}
