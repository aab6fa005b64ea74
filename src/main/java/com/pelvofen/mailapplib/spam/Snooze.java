/*
 * Reports whether less than 15 minutes have passed since the time stored under "snooze". A stored
 * time in the future also counts as snoozed, while an unset value of 0 never does.
 */
package com.pelvofen.mailapplib.spam;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

public class Snooze {
    private final static String TAG = "Snooze";

    public static boolean isSnoozed(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        long nextActiveTime = prefs.getLong("snooze", 0);

        long diff = System.currentTimeMillis() - nextActiveTime;

        return diff < 15 * DateUtils.MINUTE_IN_MILLIS;
    }
}
