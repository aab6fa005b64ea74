package com.pelvofen.mailapplib.activity;

import android.support.v4.app.Fragment;

import com.pelvofen.mailapplib.fragment.AdvancedSettingsFragment;

/**
 * Advanced settings.
 */
public class AdvancedActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new AdvancedSettingsFragment();
    }
}
