/*
 * Hands out rotating notification ids from a counter kept in default shared preferences, so only
 * number_of_notifications ids starting at 8192 are in use.
 */
package com.pelvofen.mailapplib.androidnotification;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;

/**
 * NotificationIdGenerator is responsible for keeping track of a range of notification ids
 * and encapsulates the logic for selecting a new one.
 */

public class NotificationIdGenerator {
    private static final String TAG = "NotificationIdGenerator";
    private static final ArrayList<String> tags = new ArrayList<>();
    private final SharedPreferences prefs;

    public NotificationIdGenerator(Context context) {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Advances the stored counter and wraps to 8192 once it exceeds 8192 + number_of_notifications
     * - 1. With 3, the ids run 8193, 8194, 8192, 8193 and so on; with 1, every call returns 8192.
     */
    public int nextNotificationId() {
        //Calculate notification id
        int idx = prefs.getInt("message_notification_base_id", 8192);
        idx++;
        if (idx > 16896) {
            idx = 8192;
        }
        int numberOfNotifications = prefs.getInt("number_of_notifications", 1);

        if (idx > ((numberOfNotifications - 1) + 8192)) {
            idx = 8192;
        }

        prefs.edit().putInt("message_notification_base_id", idx).apply();
        return idx;
    }

    public void incrementGroupCount() {
        int count = prefs.getInt("notification_group_count", 0);
        count += 1;
        prefs.edit().putInt("notification_group_count", count).apply();
    }
}
