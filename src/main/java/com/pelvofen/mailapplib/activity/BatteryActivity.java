package com.pelvofen.mailapplib.activity;

import android.support.v4.app.Fragment;

import com.pelvofen.mailapplib.fragment.BatteryAlertsFragment;

/**
 * Lists the battery alerts.
 */
public class BatteryActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new BatteryAlertsFragment();
    }
}
