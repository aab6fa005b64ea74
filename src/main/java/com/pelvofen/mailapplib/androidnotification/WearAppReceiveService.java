/*
 * Service that handles incoming data events and turns them into local actions on this device.
 * onCreate builds apiClient with the service itself registered as both of its listener types, and
 * onDestroy shuts that client down. For each changed item, the integer stored under op selects the
 * work. 3 rebuilds the item as a broadcast to CommandReceiver, 4 cancels notifications through
 * NotificationManager, and any other value, including a missing op, is only logged. Deleted items
 * are logged with their path; the remaining callbacks only log.
 */
package com.pelvofen.mailapplib.androidnotification;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.pelvofen.mailapplib.AppHelper;
import com.pelvofen.mailapplib.commands.IntentActions;
import com.pelvofen.mailapplib.logging.Logger;
import com.pelvofen.mailapplib.receiver.CommandReceiver;
import com.google.android.gms.common.api.f;
import com.google.android.gms.common.api.j;
import com.google.android.gms.wearable.g;
import com.google.android.gms.wearable.k;
import com.google.android.gms.wearable.r;
import com.google.android.gms.wearable.s;

public class WearAppReceiveService extends s implements f.b, f.c, j<com.google.android.gms.wearable.e.c> {

	private static final String TAG = s.class.getName();
	private f apiClient;

	@Override
	public void onCreate() {
		super.onCreate();
		apiClient = new f.a(this).a(r.f).a((f.b)this).a((f.c)this).b();
		apiClient.b();
	}

	@Override
	public void onDestroy() {
		try {
			// apiClient is null only if onCreate did not finish. Errors while closing it are
			// printed, so super.onDestroy() still runs.
			if(apiClient != null) {
				if(apiClient.d()) { apiClient.c(); }
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.info(TAG, "connecting to google API client");
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void a(g dataEvents) {
		Logger.info(TAG, "onDataChanged: Mobile: Receiving command");
		for(com.google.android.gms.wearable.f event : dataEvents) {
			Logger.info(TAG, "onDataChanged: Mobile: processing command");
			if(event.c() == com.google.android.gms.wearable.f.TYPE_CHANGED) {
				com.google.android.gms.wearable.j dataMap = k.a(event.b()).a();
				// op stays -1 when the key is absent, which sends the item to the default branch.
				int op = -1;
				if(dataMap.a("op"))
				{
					op = dataMap.c("op");
				}
				switch(op)
				{
					case 3:
						forwardCommand(dataMap);
						break;
					case 4:
						cancelNotification(dataMap);
						break;
					default:
						Log.w(TAG, "missing command");
						break;
				}
			} else if(event.c() == com.google.android.gms.wearable.f.TYPE_DELETED) {
				Log.d(TAG, "DataItem deleted: " + event.b().b().getPath());
			}
		}
	}

	private void forwardCommand(com.google.android.gms.wearable.j dataMap) {
		// The broadcast action is the map entry stored under the key that getCommandAction
		// returns; that key is not itself used as the action.
		String action = dataMap.d(IntentActions.CommandIntent.getCommandAction(getApplicationContext()));
		int cmdId = dataMap.c("cmd_id");
		int notificationId = dataMap.c("notification_id");
		int notificationInfoId = dataMap.c("notification_info_id");
		// data stays empty unless string_data is present in the map.
		String data = "";
		if(dataMap.a("string_data")) {
			data = dataMap.d("string_data");
		}
		Logger.info(TAG, "onDataChanged: Mobile: cmd = " + cmdId + ", notification info ID: " + notificationInfoId);
		Intent intent = new Intent(action);
		// The explicit component means only CommandReceiver gets this broadcast.
		intent.setComponent(new ComponentName(getApplicationContext(), CommandReceiver.class));
		intent.putExtra("cmd_id", cmdId);
		intent.putExtra("notification_id", notificationId);
		intent.putExtra("notification_info_id", notificationInfoId);
		// is_wear_app_cmd = 1 marks the broadcast as coming from this path.
		intent.putExtra("is_wear_app_cmd", 1);
		String actionData = data;
		// Only cmd 100 with non-empty data is translated through AppHelper.getAccessoryActionData.
		// An empty translation falls back to the raw data, so a value with no mapping is forwarded
		// unchanged.
		if(cmdId == 100 && !TextUtils.isEmpty(data)) {
			actionData = AppHelper.getAccessoryActionData(getApplicationContext(), data);
			if(TextUtils.isEmpty(actionData)) {
				actionData = data;
			}
		}
		// string_data is left off the intent entirely when empty, instead of being sent as an
		// empty string.
		if(!TextUtils.isEmpty(actionData)) {
			intent.putExtra("string_data", actionData);
		}
		getApplicationContext().sendBroadcast(intent);
	}

	private void cancelNotification(com.google.android.gms.wearable.j dataMap) {
		NotificationManager manager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		int notificationId = dataMap.c("notification_id");
		// 2048 is a cancel-all sentinel, the same id AccessoryNotifier.clearWatchAppNotifications
		// writes. Any other value cancels just that one notification id.
		if(notificationId == 2048) {
			manager.cancelAll();
		} else {
			manager.cancel(notificationId);
		}
	}

	@Override
	public void a(Bundle bundle) {
		Logger.debug(TAG, "onConnected");
	}

	@Override
	public void a_(int i) {
		Logger.debug(TAG, "onConnectionSuspended");
	}

	@Override
	public void a(com.google.android.gms.common.b connectionResult) {
		Logger.debug(TAG, "onConnectionFailed");
	}

	@Override
	public void a(com.google.android.gms.wearable.e.c result) {
		Logger.debug(TAG, "onResult");
	}
}
