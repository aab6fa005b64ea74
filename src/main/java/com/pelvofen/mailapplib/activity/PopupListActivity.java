package com.pelvofen.mailapplib.activity;

import android.support.v4.app.Fragment;

import com.pelvofen.mailapplib.fragment.PopupChooserFragment;

/**
 * Chooses the popup style.
 */
public class PopupListActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new PopupChooserFragment();
    }
}
