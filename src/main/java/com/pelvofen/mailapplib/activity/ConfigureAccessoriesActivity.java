package com.pelvofen.mailapplib.activity;

import android.support.v4.app.Fragment;

import com.pelvofen.mailapplib.fragment.ConfigureAccessoriesFragment;

/**
 * Chooses and configures the accessory.
 */
public class ConfigureAccessoriesActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new ConfigureAccessoriesFragment();
    }
}
