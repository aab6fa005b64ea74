package com.pelvofen.mailapplib.activity;

import android.support.v4.app.Fragment;

import com.pelvofen.mailapplib.fragment.PopupBlockerFragment;

/**
 * Hosts the popup blocker.
 */
public class ContainerActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new PopupBlockerFragment();
    }
}
