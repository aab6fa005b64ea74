// Stand-in for Google Play services' PutDataMapRequest (com.google.android.gms.wearable.p). Play services are not
// served by any registry.
package com.google.android.gms.wearable;

import android.net.Uri;

public class p {
	private final String path;
	private final j dataMap = new j();

	private p(String path) {
		this.path = path;
	}

	/** create */
	public static p a(String path) {
		return new p(path);
	}

	/** getDataMap */
	public j a() {
		return dataMap;
	}

	/** asPutDataRequest */
	public q b() {
		return new q(new DataItem(new Uri.Builder().scheme("wear").path(path).build(), dataMap));
	}
}
