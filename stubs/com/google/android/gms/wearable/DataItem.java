// Stand-in for Google Play services' DataItem (com.google.android.gms.wearable.DataItem): a path with its DataMap.
// Play services are not served by any registry.
package com.google.android.gms.wearable;

import android.net.Uri;

public final class DataItem {
	private final Uri uri;
	final j dataMap;

	DataItem(Uri uri, j dataMap) {
		this.uri = uri;
		this.dataMap = dataMap;
	}

	/** getUri */
	public Uri b() {
		return uri;
	}
}
