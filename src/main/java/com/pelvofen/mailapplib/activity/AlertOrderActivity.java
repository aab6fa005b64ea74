package com.pelvofen.mailapplib.activity;

import android.support.v4.app.Fragment;

import com.pelvofen.mailapplib.fragment.AlertOrderFragment;

/**
 * Orders the alerts of a profile.
 */
public class AlertOrderActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new AlertOrderFragment();
    }
}
