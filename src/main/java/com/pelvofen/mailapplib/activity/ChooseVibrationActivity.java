package com.pelvofen.mailapplib.activity;

import android.support.v4.app.Fragment;

import com.pelvofen.mailapplib.fragment.VibrationSettingsFragment;

/**
 * Chooses the vibration pattern of an alert or accessory.
 */
public class ChooseVibrationActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new VibrationSettingsFragment();
    }

    @Override
    public void onBackPressed() {
        ((VibrationSettingsFragment) fragment).returnResult();
        super.onBackPressed();
    }
}
