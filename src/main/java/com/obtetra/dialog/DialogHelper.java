package com.obtetra.dialog;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pelvofen.mailapplib.AppHelper;

/**
 * Asks the user to rate the app once it has been used for a while.
 */
public class DialogHelper {

    private DialogHelper() {
        // No instance required
    }

    /**
     * Counts this launch; after launchesUntilPrompt launches and daysUntilPrompt days it shows
     * the rate dialog and starts counting again.
     */
    public static void showPrompt(Activity activity, int daysUntilPrompt, int launchesUntilPrompt, String appUrl) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        long now = System.currentTimeMillis();
        long firstLaunch = prefs.getLong("prompt_first_launch", now);
        int launches = prefs.getInt("prompt_launch_count", 0) + 1;

        if (launches >= launchesUntilPrompt && now - firstLaunch >= daysUntilPrompt * 24L * 60 * 60 * 1000) {
            AppHelper.showRateDialog(activity);
            prefs.edit().putLong("prompt_first_launch", now).putInt("prompt_launch_count", 0).apply();
        } else {
            prefs.edit().putLong("prompt_first_launch", firstLaunch).putInt("prompt_launch_count", launches).apply();
        }
    }
}
