// Stand-in for Google Play services' ResultCallback (com.google.android.gms.common.api.j).
// Play services are not served by any registry.
package com.google.android.gms.common.api;

public interface j<R> {
	/** onResult */
	void a(R result);
}
