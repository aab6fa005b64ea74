package com.pelvofen.mailapplib.activity;

import android.support.v4.app.Fragment;

import com.pelvofen.mailapplib.fragment.AccountTypeFragment;

/**
 * Chooses the type of a new mail account.
 */
public class AccountTypeActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new AccountTypeFragment();
    }
}
