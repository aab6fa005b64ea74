package com.pelvofen.mailapplib;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/*
 * The app's settings, one instance for the whole process.
 */
public class SettingsStore {
	private static SettingsStore instance;

	private final SharedPreferences prefs;

	private SettingsStore(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static synchronized SettingsStore getInstance(Context context) {
		if (instance == null) {
			instance = new SettingsStore(context.getApplicationContext());
		}
		return instance;
	}
}
