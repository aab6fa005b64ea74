// Stand-in for Google Play services' DataMapItem (com.google.android.gms.wearable.k). Play services are not
// served by any registry.
package com.google.android.gms.wearable;

public class k {
	private final j dataMap;

	private k(j dataMap) {
		this.dataMap = dataMap;
	}

	/** fromDataItem */
	public static k a(DataItem item) {
		return new k(item.dataMap);
	}

	/** getDataMap */
	public j a() {
		return dataMap;
	}
}
