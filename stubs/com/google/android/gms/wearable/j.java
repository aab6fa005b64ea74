// Stand-in for Google Play services' DataMap (com.google.android.gms.wearable.j), backed by a Bundle.
// Play services are not served by any registry.
package com.google.android.gms.wearable;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class j {
	private final Bundle values = new Bundle();
	private final Map<String, Asset> assets = new HashMap<>();

	/** containsKey */
	public boolean a(String key) {
		return values.containsKey(key) || assets.containsKey(key);
	}

	/** getInt */
	public int c(String key) {
		return values.getInt(key);
	}

	/** getString */
	public String d(String key) {
		return values.getString(key);
	}

	/** putInt */
	public void a(String key, int value) {
		values.putInt(key, value);
	}

	/** putString */
	public void a(String key, String value) {
		values.putString(key, value);
	}

	/** putBoolean */
	public void a(String key, boolean value) {
		values.putBoolean(key, value);
	}

	/** putLong */
	public void a(String key, long value) {
		values.putLong(key, value);
	}

	/** putStringArray */
	public void a(String key, String[] value) {
		values.putStringArray(key, value);
	}

	/** putAsset */
	public void a(String key, Asset value) {
		assets.put(key, value);
	}
}
