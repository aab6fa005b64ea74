package com.pelvofen.mailapplib.activity;

import android.support.v4.app.Fragment;

import com.pelvofen.mailapplib.fragment.PopupEditorFragment;

/**
 * Edits a popup style.
 */
public class PopupEditorActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new PopupEditorFragment();
    }
}
