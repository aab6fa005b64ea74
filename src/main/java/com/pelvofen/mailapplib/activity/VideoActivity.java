package com.pelvofen.mailapplib.activity;

import android.support.v4.app.Fragment;

import com.pelvofen.mailapplib.fragment.VideoFragment;

/**
 * Lists the videos.
 */
public class VideoActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new VideoFragment();
    }
}
