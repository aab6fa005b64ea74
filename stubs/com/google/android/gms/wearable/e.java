// Stand-in for Google Play services' DataApi (com.google.android.gms.wearable.e) and its result types.
// Play services are not served by any registry.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface e {

	/** DataItemResult */
	interface a {
		/** getStatus */
		Status a();
	}

	/** DeleteDataItemsResult */
	interface c {
		/** getStatus */
		Status a();
	}

	/** putDataItem */
	PendingResult<a> a(com.google.android.gms.common.api.f client, q request);
}
