/*
 * Splits a long message into at most a configured number of notification texts, cutting each piece
 * at the last whitespace that fits. splitMessage fills the shared notifications list from the
 * front of the message with fillParts, can reverse the list, and then appends part labels whose
 * numbers follow the message's reading order whichever way the list runs. Limits and flags are
 * read once from the default shared preferences.
 */
package com.pelvofen.mailapplib.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Prepare multiple notifications based on long text
 */

class NotificationSplitter {

    private final int maxNotifications;
    private final boolean reverseOrder;
    private final boolean annotate;

    /**
     * Characters allowed per piece. The constructor lowers it by 8 when annotating, so the default
     * 160 becomes 152.
     */
    private int maxSize;

    /**
     * One list serves every call: fillParts clears it, so a list returned earlier changes when
     * this splitter splits again.
     */
    private final ArrayList<String> notifications = new ArrayList<>();

    public NotificationSplitter(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        this.maxNotifications = prefs.getInt("max_notifications", 3);
        this.maxSize = prefs.getInt("notification_size", 160);
        this.reverseOrder = prefs.getBoolean("notification_reverse", true);
        this.annotate = prefs.getBoolean("notification_annotate", true);

        if (annotate) {
            // The suffix "\n[1/3]" takes 6 characters and "\n[10/12]" takes 8, so two-digit counts
            // still fit in the configured size.
            this.maxSize -= 8; // reserve room for the part number annotation
        }
    }

    public ArrayList<String> splitMessage(String message) {

        fillParts(message);

        if (reverseOrder) {
            Collections.reverse(notifications);
        }

        if (annotate) {
            if (reverseOrder) {
                // Labels count from the end of the list. With 3 pieces, index 0 (the message tail)
                // gets [3/3] and index 2 (the message head) gets [1/3].
                addPartNumbersReverse();
            } else {
                addPartNumbersForward();
            }
        }
        return notifications;
    }

    private void addPartNumbersForward() {
        int size;
        StringBuilder stringBuilder = new StringBuilder();
        size = notifications.size();
        for (int i = 0; i < size; i++) {
            stringBuilder.setLength(0);
            stringBuilder.append(notifications.get(i))
                    .append("\n")
                    .append("[")
                    .append(Integer.toString(i + 1))
                    .append("/")
                    .append(Integer.toString(size))
                    .append("]");
            notifications.set(i, stringBuilder.toString());
        }
    }

    private void addPartNumbersReverse() {
        int size;
        StringBuilder stringBuilder = new StringBuilder();
        size = notifications.size();
        for (int i = size-1; i >= 0; i--) {
            stringBuilder.setLength(0);
            stringBuilder.append(notifications.get(i))
                    .append("\n")
                    .append("[")
                    .append(Integer.toString(size - i))
                    .append("/")
                    .append(Integer.toString(size))
                    .append("]");
            notifications.set(i, stringBuilder.toString());
        }
    }

    private void fillParts(String message) {
        notifications.clear();
        String remaining = message;

        // Text past maxNotifications pieces is dropped. A null or empty message, or a limit of
        // zero or less, gives an empty list.
        while (notifications.size() < maxNotifications) {

            if (TextUtils.isEmpty(remaining)) {
                break;
            } else if (remaining.length() < maxSize) {
                // less than one notification
                notifications.add(remaining);
                break;
            }

            // find suitable endpoint
            int endIndex = findSplitIndex(remaining);
            notifications.add(remaining.substring(0, endIndex));
            if (endIndex < remaining.length()) {
                // more remaining, reduce message
                remaining = remaining.substring(Character.isWhitespace(remaining.charAt(endIndex)) ? endIndex + 1 : endIndex, remaining.length());
            } else {
                remaining = "";
            }
        }
    }

    private int findSplitIndex(String message) {

        // try to find the last suitable endpoint
        int endpoint = maxSize;
        // The scan starts at index maxSize itself. With maxSize 152 and a space at 140, the piece
        // is characters 0 to 139 and the rest starts at 141.
        for (int i=Math.min(maxSize, message.length() - 1); i>=0; i--) {
            if (Character.isWhitespace(message.charAt(i))) {
                endpoint = i;
                break;
            }
        }

        // whitespace only at the start
        if (endpoint == 0) {
            // If the only whitespace is at index 0, the piece would be empty, so this falls back
            // to a hard cut at maxSize. That is the same result as having no whitespace at all.
            endpoint = maxSize;
        }

        return endpoint;
    }
}
