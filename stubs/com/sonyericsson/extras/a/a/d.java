// Stand-in for the Sony LiveView plugin service (com.sonyericsson.extras.a.a.d) that AccessoryNotifier starts with
// an alert. The LiveView plugin SDK is not served by any registry and no LiveView device can connect here, so the
// service logs the alert it is sent and stops.
package com.sonyericsson.extras.a.a;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class d extends Service {
	private static final String TAG = "LiveViewService";

	/** Intent action of an alert */
	public static String i = "com.sonyericsson.extras.liveview.plugins.ALERT";

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			Log.d(TAG, "alert: " + intent.getStringExtra("title"));
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
