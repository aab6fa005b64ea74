package com.pelvofen.mailapplib.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;

import com.pelvofen.mailapplib.fragment.EmailViewerFragment;

/**
 * Shows an e-mail.
 */
public class EmailViewerActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new EmailViewerFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(getIntent().getBooleanExtra("display_home_as_up_enabled", true));
        }
    }
}
