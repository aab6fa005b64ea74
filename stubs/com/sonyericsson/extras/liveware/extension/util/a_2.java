// Stand-in for Sony SmartExtensionUtils' ExtensionService (com.sonyericsson.extras.liveware.extension.util.a_2),
// which NotificationExtension extends: a plain Service that answers the SmartConnect host's intents and registers
// the extension with the host's registration provider. The Sony SmartExtension libraries are not served by any
// registry; where no SmartConnect host is installed, registration reports false.
package com.sonyericsson.extras.liveware.extension.util;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import com.sonyericsson.extras.liveware.extension.util.c.f;

public abstract class a_2 extends Service {
	private static final String TAG = "ExtensionService";

	private static final String ACTION_REGISTER_REQUEST =
			"com.sonyericsson.extras.liveware.aef.registration.EXTENSION_REGISTER_REQUEST";
	private static final String ACTION_REFRESH_REQUEST =
			"com.sonyericsson.extras.liveware.aef.notification.REFRESH_REQUEST";
	private static final String ACTION_VIEW_EVENT =
			"com.sonyericsson.extras.liveware.aef.notification.VIEW_EVENT_DETAIL";
	private static final Uri EXTENSIONS_URI =
			Uri.parse("content://com.sonyericsson.extras.liveware.aef.registration/extensions");
	private static final Uri SOURCES_URI =
			Uri.parse("content://com.sonyericsson.extras.liveware.aef.notification/source");

	protected final String extensionKey;

	public a_2(String extensionKey) {
		this.extensionKey = extensionKey;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_REGISTER_REQUEST.equals(action)) {
			c(false);
		} else if (ACTION_REFRESH_REQUEST.equals(action)) {
			a();
		} else if (ACTION_VIEW_EVENT.equals(action)) {
			a(intent);
		}
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/** keepRunningWhenConnected */
	protected boolean c() {
		return false;
	}

	/** getRegistrationInformation */
	protected abstract f b();

	/** onViewEvent */
	protected void a(Intent intent) {
	}

	/** onRefreshRequest */
	protected void a() {
	}

	/** onRegisterResult */
	public void a(boolean success) {
		Log.d(TAG, "registration " + (success ? "done" : "failed") + ": " + extensionKey);
	}

	/** registerOrUpdate: writes the extension and (or only) its notification sources to the host */
	protected void c(boolean onlySources) {
		boolean success;
		try {
			f info = b();
			success = onlySources || getContentResolver().insert(EXTENSIONS_URI, info.e()) != null;
			for (ContentValues source : info.f()) {
				success &= getContentResolver().insert(SOURCES_URI, source) != null;
			}
		} catch (Exception e) {
			// no SmartConnect host
			success = false;
		}
		a(success);
	}

	/** stopSelfCheck */
	protected void g() {
		if (!c()) {
			stopSelf();
		}
	}
}
