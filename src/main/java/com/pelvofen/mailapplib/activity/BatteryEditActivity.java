package com.pelvofen.mailapplib.activity;

import android.support.v4.app.Fragment;

import com.pelvofen.mailapplib.fragment.BatteryAlertFragment;

/**
 * Edits a battery alert.
 */
public class BatteryEditActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new BatteryAlertFragment();
    }
}
