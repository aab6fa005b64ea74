package com.pelvofen.mailapplib.activity;

import android.support.v4.app.Fragment;

import com.pelvofen.mailapplib.fragment.LegalFragment;

/**
 * Copyright, terms and privacy.
 */
public class LegalActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new LegalFragment();
    }
}
