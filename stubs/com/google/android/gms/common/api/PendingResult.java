// Stand-in for Google Play services' PendingResult (com.google.android.gms.common.api.PendingResult): a result
// already known, handed to the callback on the main thread. Play services are not served by any registry.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public final class PendingResult<R> {
	private final R result;

	public PendingResult(R result) {
		this.result = result;
	}

	/** setResultCallback */
	public void a(final j<R> callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.a(result);
			}
		});
	}
}
