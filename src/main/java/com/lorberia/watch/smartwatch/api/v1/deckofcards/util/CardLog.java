/*
 * Thin wrapper over android.util.Log that tags every message "DeckOfCards" and writes it only
 * while enabled is true.
 */
package com.lorberia.watch.smartwatch.api.v1.deckofcards.util;

import android.util.Log;

public final class CardLog {

    private static String tag = "DeckOfCards";
    private static boolean enabled = true;

    public static void logInfo(String message) {
        if (enabled) {
            Log.i(tag, message);
        }
    }

    public static void logWarning(String message) {
        if (enabled) {
            Log.w(tag, message);
        }
    }

    /**
     * Passing the throwable lets Log append its stack trace to the warning.
     */
    public static void logWarning(String message, Throwable cause) {
        if (enabled) {
            Log.w(tag, message, cause);
        }
    }

    public static void logError(String message, Throwable cause) {
        if (enabled) {
            Log.e(tag, message, cause);
        }
    }
}
