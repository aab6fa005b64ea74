package com.pelvofen.mailapplib.activity;

import com.pelvofen.mailapplib.AppConstants;

/**
 * Shows the user guide.
 */
public class GuideActivity extends WebActivity {

    @Override
    protected String getUrl() {
        return AppConstants.userGuideUrl;
    }
}
