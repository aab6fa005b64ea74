// Stand-in for Google Play services' Wearable (com.google.android.gms.wearable.r): the API token and the DataApi.
// Play services are not served by any registry. No watch node is connected here: a data item put while the
// client is not connected fails with the real API's "not connected" status (CommonStatusCodes.API_NOT_CONNECTED).
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class r {
	private static final int API_NOT_CONNECTED = 17;

	/** Wearable.API */
	public static final Api f = new Api("Wearable.API");

	/** Wearable.DataApi */
	public static final e a = new e() {
		@Override
		public PendingResult<e.a> a(final com.google.android.gms.common.api.f client, q request) {
			final Status status = client.d()
					? new Status(0, "OK")
					: new Status(API_NOT_CONNECTED, "API_NOT_CONNECTED");
			return new PendingResult<e.a>(new e.a() {
				@Override
				public Status a() {
					return status;
				}
			});
		}
	};
}
