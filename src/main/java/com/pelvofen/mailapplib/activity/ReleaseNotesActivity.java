package com.pelvofen.mailapplib.activity;

import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.pelvofen.mailapplib.R;

/**
 * Shows the release notes bundled with the app (as ReleaseNotesDialog does).
 */
public class ReleaseNotesActivity extends WebActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String title = getString(R.string.release_notes);
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            title = title + " " + pi.versionName;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    @Override
    protected String getUrl() {
        return "file:///android_asset/release_notes.html";
    }
}
