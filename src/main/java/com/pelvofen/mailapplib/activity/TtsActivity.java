package com.pelvofen.mailapplib.activity;

import android.support.v4.app.Fragment;

import com.pelvofen.mailapplib.fragment.TtsSettingsFragment;

/**
 * The spoken alert (text to speech) settings of an alert.
 */
public class TtsActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new TtsSettingsFragment();
    }

    @Override
    public void onBackPressed() {
        // sets the result and finishes
        ((TtsSettingsFragment) fragment).returnResult();
    }
}
