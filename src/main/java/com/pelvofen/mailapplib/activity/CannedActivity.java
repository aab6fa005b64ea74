package com.pelvofen.mailapplib.activity;

import android.support.v4.app.Fragment;

import com.pelvofen.mailapplib.fragment.CannedRepliesFragment;

/**
 * The canned (preset) replies.
 */
public class CannedActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new CannedRepliesFragment();
    }
}
