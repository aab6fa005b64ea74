package com.pelvofen.mailapplib.activity;

import android.support.v4.app.Fragment;

import com.pelvofen.mailapplib.fragment.AlertEditFragment;

/**
 * Edits an alert.
 */
public class AlertEditActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new AlertEditFragment();
    }
}
