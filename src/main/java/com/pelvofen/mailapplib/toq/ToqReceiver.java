/*
 * Logs the watch's connected and disconnected broadcasts for the receiver that ToqManager
 * registers. The other registered actions reach onReceive but produce no output. Logging follows
 * the same show_accessory and current_accessory test that ToqManager uses.
 */
package com.pelvofen.mailapplib.toq;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pelvofen.mailapplib.logging.Logger;

/**
 * Handles broadcasts from the Toq app
 */
class ToqReceiver extends BroadcastReceiver {
	private static final String TAG = "ToqReceiver";
	/**
	 * Set true by the first broadcast that finds the preferences enabled, and nothing here resets
	 * it.
	 */
	private boolean accessoryEnabled  = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Get the actual intent action string
		String action = intent.getAction();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs.getBoolean("show_accessory", false)
				&& prefs.getInt("current_accessory", -1) == 0) {
			accessoryEnabled = true;
		}
		// A null action is only logged when enabled.
		if (action == null) {
			if (accessoryEnabled) {
				Logger.warn(TAG, "Toq: onReceive: action null");
			}
			return;
		}

		if (action.equals("com.qualcomm.toq.smartwatch.connected")) {
			if (accessoryEnabled) {
				Logger.warn(TAG, "Toq: onReceive: Connected");
			}
		} else if(action.equals("com.qualcomm.toq.smartwatch.disconnected")) {
			if (accessoryEnabled) {
				Logger.warn(TAG, "Toq: onReceive: Disconnected");
			}
		}
	}
}
