package com.pelvofen.mailapplib.activity;

import android.support.v4.app.Fragment;

import com.pelvofen.mailapplib.fragment.AccountEditFragment;

/**
 * Sets up or edits a mail account.
 */
public class AccountEditActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new AccountEditFragment();
    }

    @Override
    public void onBackPressed() {
        // the fragment asks before discarding changes, and finishes
        ((AccountEditFragment) fragment).handleBackPressed();
    }
}
