package com.pelvofen.mailapplib.activity;

import android.support.v4.app.Fragment;

import com.pelvofen.mailapplib.fragment.AccountFragment;

/**
 * Lists the mail accounts.
 */
public class AccountActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new AccountFragment();
    }
}
