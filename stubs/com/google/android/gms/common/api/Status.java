// Stand-in for Google Play services' Status (com.google.android.gms.common.api.Status), the outcome of a
// Wearable data-layer call. Play services are not served by any registry.
package com.google.android.gms.common.api;

public final class Status {
	private final int statusCode;
	private final String statusMessage;

	public Status(int statusCode, String statusMessage) {
		this.statusCode = statusCode;
		this.statusMessage = statusMessage;
	}

	/** isSuccess */
	public boolean c() {
		return statusCode == 0;
	}

	/** getStatusMessage */
	public String d() {
		return statusMessage;
	}
}
