package com.pelvofen.mailapplib.activity;

import android.support.v4.app.Fragment;

import com.pelvofen.mailapplib.fragment.NotificationSettingsFragment;

/**
 * The status bar notification settings.
 */
public class ConfigureNotificationsActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new NotificationSettingsFragment();
    }
}
