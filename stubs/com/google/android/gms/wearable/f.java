// Stand-in for Google Play services' DataEvent (com.google.android.gms.wearable.f). Play services are not served
// by any registry.
package com.google.android.gms.wearable;

public interface f {
	int TYPE_CHANGED = 1;
	int TYPE_DELETED = 2;

	/** getType */
	int c();

	/** getDataItem */
	DataItem b();
}
