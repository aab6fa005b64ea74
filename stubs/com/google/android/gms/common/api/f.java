// Stand-in for Google Play services' GoogleApiClient (com.google.android.gms.common.api.f) with its Builder and
// listener interfaces, as the Wear services and WearNotificationSettingsFragment call them. Play services are not
// served by any registry. Here no watch node is connected and the Wearable API is unavailable, so connect()
// reports API_UNAVAILABLE to the OnConnectionFailedListener, as the real client does, and the client stays
// disconnected.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public abstract class f {

	/** ConnectionCallbacks */
	public interface b {
		/** onConnected */
		void a(Bundle connectionHint);

		/** onConnectionSuspended */
		void a_(int cause);
	}

	/** OnConnectionFailedListener */
	public interface c {
		/** onConnectionFailed */
		void a(com.google.android.gms.common.b result);
	}

	/** Builder */
	public static class a {
		private final Context context;
		private final List<c> failedListeners = new ArrayList<>();

		public a(Context context) {
			this.context = context;
		}

		/** addApi */
		public a a(Api api) {
			return this;
		}

		/** addConnectionCallbacks: never called back, the client never connects */
		public a a(b callbacks) {
			return this;
		}

		/** addOnConnectionFailedListener */
		public a a(c listener) {
			failedListeners.add(listener);
			return this;
		}

		/** build */
		public f b() {
			return new Client(failedListeners);
		}
	}

	/** connect */
	public abstract void b();

	/** disconnect */
	public abstract void c();

	/** isConnected */
	public abstract boolean d();

	private static final class Client extends f {
		private final List<c> failedListeners;

		Client(List<c> failedListeners) {
			this.failedListeners = failedListeners;
		}

		@Override
		public void b() {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					com.google.android.gms.common.b result =
							new com.google.android.gms.common.b(com.google.android.gms.common.b.API_UNAVAILABLE);
					for (c listener : failedListeners) {
						listener.a(result);
					}
				}
			});
		}

		@Override
		public void c() {
		}

		@Override
		public boolean d() {
			return false;
		}
	}
}
