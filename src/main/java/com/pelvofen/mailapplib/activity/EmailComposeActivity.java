package com.pelvofen.mailapplib.activity;

import android.support.v4.app.Fragment;

import com.pelvofen.mailapplib.fragment.EmailComposeFragment;

/**
 * Composes a reply or forward.
 */
public class EmailComposeActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new EmailComposeFragment();
    }
}
