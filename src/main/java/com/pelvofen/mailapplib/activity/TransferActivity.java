package com.pelvofen.mailapplib.activity;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pelvofen.mailapplib.fragment.DataTransferFragment;

/**
 * Exports and imports settings and data; opening a backup file imports it.
 */
public class TransferActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new DataTransferFragment();
    }

    @Override
    protected Bundle getFragmentArguments() {
        Bundle args = getIntent().getExtras();
        Uri data = getIntent().getData();
        if (data != null) {
            if (args == null) {
                args = new Bundle();
            }
            args.putString("import_file", data.getPath());
        }
        return args;
    }
}
