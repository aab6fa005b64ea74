package com.pelvofen.mailapplib.activity;

import android.support.v4.app.Fragment;

import com.pelvofen.mailapplib.fragment.LogFragment;

/**
 * Shows the log.
 */
public class LogActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new LogFragment();
    }
}
