package com.pelvofen.mailapplib.activity;

import android.support.v4.app.Fragment;

import com.pelvofen.mailapplib.fragment.DataUsageFragment;

/**
 * Data usage and its alerts.
 */
public class DataActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new DataUsageFragment();
    }
}
