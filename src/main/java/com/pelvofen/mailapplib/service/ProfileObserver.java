/*
 * Reports to one ProfileChangeListener when the "active_profile_id" preference changes or the
 * provider's profile table changes. register attaches a shared-preference listener and a content
 * observer on a cursor over MailProvider.profileUri, and unregister detaches both and closes the
 * cursor. The preferences reference exists only between register and unregister, so
 * saveActiveProfileId works only in that window.
 */
package com.pelvofen.mailapplib.service;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.pelvofen.mailapplib.logging.Logger;
import com.pelvofen.mailapplib.provider.MailProvider;

/**
 * Watches the profile database/preference for changes and enables callback
 */

public class ProfileObserver {

    private static final String TAG = MailAppService.class.getName();

    private boolean registered;
    private Context context;

    /**
     * Built along with this object, so it binds to that thread's looper and table callbacks run
     * there. The constructing thread must have a looper.
     */
    private final Handler handler = new Handler();
    private Cursor profileCursor;
private ProfileTableObserver observer;
private SharedPreferences prefs;
private PreferenceChangeListener prefsListener;

    private ProfileChangeListener listener;

    public interface ProfileChangeListener {
        void onPreferenceChanged();
        void onDataChanged();
    }


    private class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            try {
                // Other keys are ignored. Exceptions are printed and swallowed, so they do not
                // escape into the preference framework.
                if (key.equals("active_profile_id")) {
                    Logger.info(TAG, "Profile changed: Updating widget");
                    if (listener != null) {
                        listener.onPreferenceChanged();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Creates an observer for the given context; call register() to begin watching.
     * @param context
     */
    public ProfileObserver(Context context) {
        this.context = context;
    }

    public void register(ProfileChangeListener listener) {
        // Repeat calls do nothing, including not replacing the first listener.
        if (registered) {
            // already running
            return;
        }
        registered = true;

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefsListener = new PreferenceChangeListener();
        prefs.registerOnSharedPreferenceChangeListener(prefsListener);

        profileCursor = openProfileCursor();
        if (profileCursor != null) {
            observer = new ProfileTableObserver(handler);
            profileCursor.registerContentObserver(observer);
        }

        // Set after both observers are attached. Callbacks arriving before this point see a null
        // listener and are skipped.
        this.listener = listener;
    }

    /**
     * Stop watching for profile changes and release the context.
     */
    public void unregister() {
        registered = false;

        prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);

        if (profileCursor != null) {
            if (observer != null) {
                profileCursor.unregisterContentObserver(observer);
            }
            profileCursor.close();
            profileCursor = null;
        }

        prefs = null;
        context = null;
    }

    /**
     * Open a cursor to the profile table.
     * @return the cursor or null if error
     */
    private Cursor openProfileCursor() {
        ContentResolver cr = context.getContentResolver();
        // With no profile URI, only the preference path is watched, since register skips the table
        // observer when the cursor is null.
        if (MailProvider.profileUri != null) {
            return cr.query(MailProvider.profileUri, null, null, null, null);
        } else {
            Logger.warn(TAG,"PROFILE_TABLE_URI is null");
            return null;
        }
    }

    /**
     * This method sets the active profile preference.
     * @param profileId number
     */
    public void saveActiveProfileId(int profileId) {
        // apply updates the in-memory preferences immediately. While registered, this save reaches
        // listener.onPreferenceChanged through PreferenceChangeListener.
        prefs.edit().putInt("active_profile_id", profileId).apply();
    }

    class ProfileTableObserver extends ContentObserver {
            public ProfileTableObserver(Handler handler) {
                super(handler);
            }

            @Override
            public boolean deliverSelfNotifications() {
                // Changes reported as coming from this observer itself are not delivered.
                return false;
            }

            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                if (listener != null) {
                    listener.onDataChanged();
                }
            }
        }
}
