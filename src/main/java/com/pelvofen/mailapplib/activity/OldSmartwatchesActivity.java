package com.pelvofen.mailapplib.activity;

import android.support.v4.app.Fragment;

import com.pelvofen.mailapplib.fragment.AccessorySettingsFragment;

/**
 * Settings of the first generation smartwatches.
 */
public class OldSmartwatchesActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new AccessorySettingsFragment();
    }
}
