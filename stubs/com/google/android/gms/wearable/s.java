// Stand-in for Google Play services' WearableListenerService (com.google.android.gms.wearable.s), which
// WearAppReceiveService extends. Play services are not served by any registry; with no watch node connected,
// no data event is ever delivered to onDataChanged.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class s extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/** onDataChanged */
	public void a(g dataEvents) {
	}
}
