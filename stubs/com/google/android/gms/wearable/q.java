// Stand-in for Google Play services' PutDataRequest (com.google.android.gms.wearable.q). Play services are not
// served by any registry.
package com.google.android.gms.wearable;

public class q {
	final DataItem item;
	private boolean urgent;

	q(DataItem item) {
		this.item = item;
	}

	/** setUrgent */
	public q e() {
		urgent = true;
		return this;
	}
}
