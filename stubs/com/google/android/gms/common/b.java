// Stand-in for Google Play services' ConnectionResult (com.google.android.gms.common.b), handed to
// GoogleApiClient.OnConnectionFailedListener. Play services are not served by any registry.
package com.google.android.gms.common;

public class b {
	/** The requested API is not available on this device (no Wear device is paired). */
	public static final int API_UNAVAILABLE = 16;

	private final int errorCode;

	public b(int errorCode) {
		this.errorCode = errorCode;
	}

	@Override
	public String toString() {
		return "ConnectionResult{statusCode=" + errorCode + "}";
	}
}
