package com.pelvofen.mailapplib.activity;

import android.support.v4.app.Fragment;

import com.pelvofen.mailapplib.fragment.BatteryAlertEditFragment;

/**
 * Edits a data usage alert.
 */
public class DataEditActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new BatteryAlertEditFragment();
    }
}
