package com.pelvofen.mailapplib.activity;

import com.pelvofen.mailapplib.AppConstants;

/**
 * Shows the help on adding a Gmail account.
 */
public class GMailHelpActivity extends WebActivity {

    @Override
    protected String getUrl() {
        return AppConstants.helpUrl;
    }
}
