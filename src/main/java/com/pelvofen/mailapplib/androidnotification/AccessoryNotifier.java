/*
 * Static helpers that push a mail alert or notification to one of several watch or accessory
 * targets. Each builds an Intent and hands it to a broadcast, a service start or an activity
 * start, or calls a manager singleton. The methods share no fields. Two of them read the default
 * SharedPreferences key current_accessory, and the stored value 3 splits the work: sendPebbleAlert
 * stops there and updatePebbleNotification goes ahead. Nine of the twelve catch any exception and
 * only log it, so a failure there is not thrown to the caller. sendWatchAppNotification and
 * clearWatchAppNotifications drive WearAppSendService through op codes on the watch_app_cmd
 * action.
 */
package com.pelvofen.mailapplib.androidnotification;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.pelvofen.mailapplib.AppConstants;
import com.pelvofen.mailapplib.logging.Logger;
import com.pelvofen.mailapplib.pebble.PebbleManager;
import com.pelvofen.mailapplib.accessory.NotificationExtension;
import com.pelvofen.mailapplib.toq.ToqManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccessoryNotifier {

	private static final String TAG = "AccessoryNotifier";

	public static void sendPebbleAlert(Context context, String title, String body) {
		try {
			// The default is -1 when the key was never written, so only an explicitly stored 3
			// suppresses the broadcast below.
			int pref = PreferenceManager.getDefaultSharedPreferences(context).getInt("current_accessory", -1);
			if(pref == 3) {
				Logger.info(TAG, "Pebble: Not sending standard notification. Reason: User personalize preference currently set to Pebble + App");
				return;
			}
			final Intent pebbleIntent = new Intent("com.getpebble.action.SEND_NOTIFICATION");
			Map<String, String> data = new HashMap<String, String>();
			data.put("title", title);
			data.put("body", body);
			final JSONObject json = new JSONObject(data);
			// The title/body map becomes a one-element JSON array sent as a single string extra.
			// For example, title "Hi" and body "x" give a string like [{"body":"x","title":"Hi"}],
			// with key order following the HashMap.
			final String notificationData = new JSONArray().put(json).toString();
			pebbleIntent.putExtra("messageType", "PEBBLE_ALERT");
			// The sender extra comes from AppConstants.appName, not from any parameter.
			pebbleIntent.putExtra("sender", AppConstants.appName);
			pebbleIntent.putExtra("notificationData", notificationData);
			context.sendBroadcast(pebbleIntent);
		} catch(Exception e) {
			Logger.error(TAG, "Error Cannot send pebble alert: " + e.getMessage());
		}
	}

	public static void updatePebbleNotification(Context context, int accountId) {
		int pref = PreferenceManager.getDefaultSharedPreferences(context).getInt("current_accessory", -1);
		// This is the opposite gate to sendPebbleAlert: this method continues only when
		// current_accessory is exactly 3. For any stored value, exactly one of the two methods
		// gets past its check.
		if(pref != 3) {
			return;
		}
		try {
			// Passing false here and true in clearPebbleNotification is the only difference
			// between the two calls into PebbleManager.
			PebbleManager.getInstance(context).sendNotification(accountId, false);
		} catch(Exception e) {
			Logger.error(TAG, "Error Cannot send pebble alert: " + e.getMessage());
		}
	}

	public static void clearPebbleNotification(Context context, int accountId) {
		try {
			// Unlike updatePebbleNotification, there is no preference check here, so this call
			// runs whatever current_accessory holds.
			PebbleManager.getInstance(context).sendNotification(accountId, true);
		} catch(Exception e) {
			Logger.error(TAG, "Error Cannot send pebble alert: " + e.getMessage());
		}
	}

	// Sends an alert to the Sony SmartWatch extension
	public static void sendSonyAlert(Context context, String title, String message) {
		try {
			final Intent request = new Intent();
			request.setAction("com.pelvofen.mailapplib.sony.action.add");
			// The explicit component names NotificationExtension in this app's own package, so the
			// intent goes to that class and is not resolved by action alone.
			request.setComponent(new ComponentName(context.getPackageName(), NotificationExtension.class.getName()));
			Bundle bundle = new Bundle();
			bundle.putString("title", title);
			bundle.putString("message", message);
			// This method sends type 2, while sendSonyNotification sends type 0 together with the
			// account and message routing fields.
			bundle.putInt("type", 2);
			request.putExtras(bundle);
			context.startService(request);
		} catch(Exception e) {
			Logger.error(TAG, "Error Cannot send sony alert: " + e.getMessage());
		}
	}

	// Sends a notification to the SmartWatch extension
	public static void sendSonyNotification(Context context, String notificationInfoId, String accountId, String title, String message, String folder, String msgId, String replyTo, String subject) {
		try {
			// send an add request to the service
			final Intent request = new Intent();
			request.setAction("com.pelvofen.mailapplib.sony.action.add");
			request.setComponent(new ComponentName(context.getPackageName(), NotificationExtension.class.getName()));
			Bundle bundle = new Bundle();
			// The ids arrive as strings and are forwarded unparsed as string extras.
			bundle.putString("notificationInfoId", notificationInfoId);
			bundle.putInt("type", 0);
			bundle.putString("title", title);
			bundle.putString("message", message);
			bundle.putString("folder", folder);
			bundle.putString("msgId", msgId);
			bundle.putString("accountId", accountId);
			bundle.putString("replyTo", replyTo);
			bundle.putString("subject", subject);
			request.putExtras(bundle);

			context.startService(request);
		} catch(Exception e) {
			Logger.error(TAG, "Error Cannot send sony alert: " + e.getMessage());
		}
	}

	// Sends an alert to the LiveView plugin service
	public static void sendLiveViewAlert(Context context, String title, String message) {
		try {
			final Intent request = new Intent();
			request.setAction(com.sonyericsson.extras.a.a.d.i);
			request.setComponent(new ComponentName(context.getPackageName(), com.sonyericsson.extras.a.a.d.class.getName()));
			Bundle bundle = new Bundle();
			bundle.putString("title", title);
			bundle.putString("message", message);
			request.putExtras(bundle);
			context.startService(request);
		} catch(Exception e) {
			Logger.error(TAG, "Error Cannot send liveview alert: " + e.getMessage());
		}
	}

	// Send Metawatch alert
	public static void sendMetaWatchAlert(Context context, String title, String text, int vibe1On, int vibeOffTime, int vibeCycles) {
		try {
			Intent messageIntent = new Intent("org.metawatch.manager.NOTIFICATION");
			messageIntent.putExtra("title", title);
			messageIntent.putExtra("text", text);
			// The three vibration ints are passed through as given; no range is checked here.
			messageIntent.putExtra("vibrate_on", vibe1On);
			messageIntent.putExtra("vibrate_off", vibeOffTime);
			messageIntent.putExtra("vibrate_cycles", vibeCycles);
			context.sendBroadcast(messageIntent);
		} catch(Exception e) {
			Logger.error(TAG, "Error Cannot send metawatch alert: " + e.getMessage());
		}
	}

	public static void sendMotoActvAlert(Context context, String title, String message) {
		try {
			final Intent request = new Intent();
			request.setComponent(new ComponentName("ru.simthing.weardevice.sony.smartwatch.notes", "ru.simthing.weardevice.sony.smartwatch.notes.util.ShareNoteToDeviceFromThirdParty"));
			request.setAction(Intent.ACTION_SEND);
			// FLAG_ACTIVITY_NEW_TASK is required because context need not be an Activity, and
			// starting an activity from a non-Activity context without it can throw.
			request.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			request.setType("text/plain");
			request.putExtra("ru.simthing.weardevice.sony.smartwatch.notes.extras.NOTIFICATION_TITLE", title);
			request.putExtra(Intent.EXTRA_TEXT, message);
			request.putExtra("ru.simthing.weardevice.sony.smartwatch.notes.extras.SUPPORTED_DEVICES", 1);
			// If no app provides the named component, startActivity throws
			// ActivityNotFoundException, which the catch reduces to an info-level log.
			context.startActivity(request);
		} catch(Exception e) {
			Log.i(TAG, "Not sending motoactv alert: " + e.getMessage());
		}
	}

	public static void sendToqAlert(Context context, String title, String message, String accountId, String url) {
		try {
			ToqManager manager = ToqManager.getInstance(context);
			// The alert is posted only while the manager reports a connection. When disconnected
			// it is dropped, not queued.
			if(manager.isConnected()) {
				manager.postNotification(context, title, message, accountId, url);
			}
		} catch(Exception e) {
			Log.i(TAG, "Not sending Toq alert: " + e.getMessage());
		}
	}


	public static void showWearNotification(Context context, int notificationInfoId, String title, String message, String tickerText) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

		//Create Notification
		NotificationIdGenerator generator = new NotificationIdGenerator(context);
		int notificationId = generator.nextNotificationId();
		// There are two separate ids. notificationId comes from NotificationIdGenerator and is
		// given to addActions. id is a preference counter bumped by one per call (a stored 4
		// becomes 5), saved with apply() and passed to the builder.
		int id = preferences.getInt("framework_wear_notification_id", 0) + 1;
		preferences.edit().putInt("framework_wear_notification_id", id).apply();
		NotificationBuilder2 builder = new NotificationBuilder2(context, id, notificationInfoId);
		builder.setAutoCancel(true)
				.setNumber("1").setText(message).setTicker(tickerText).setTitle(title)
				.addActions(context, notificationId);
		// Grouping is on when wear_use_group is unset. WearAppSendService reads the same key for
		// its grouped flag.
		if(preferences.getBoolean("wear_use_group", true)) {
			builder.setGroup("mail-app-messages");
		}
		// The group count goes up on every call, whether or not setGroup was applied.
		generator.incrementGroupCount();
		builder.show(context);
	}


	// Sends a notification to the watch app
	public static void sendWatchAppNotification(Context context, int notificationId, int notificationInfoId, String ticker, String title, String text, String vibratePattern) {
		// The explicit component, the watch_app_cmd action and op 0 are what
		// WearAppSendService.onStartCommand matches to build and queue a notification command.
		Intent sendNotification = new Intent("intent.action.watch_app_cmd");
		sendNotification.setComponent(new ComponentName(context, WearAppSendService.class));
		sendNotification.putExtra("notification_id", notificationId);
		sendNotification.putExtra("op", 0);
		sendNotification.putExtra("notification_info_id", notificationInfoId);
		sendNotification.putExtra("ticker", ticker);
		sendNotification.putExtra("title", title);
		sendNotification.putExtra("text", text);
		sendNotification.putExtra("vibrate_pattern", vibratePattern);
		// prevent_caching holds the current time, so each intent differs from the previous one.
		sendNotification.putExtra("prevent_caching", System.currentTimeMillis());
		context.startService(sendNotification);
	}

	public static void clearWatchAppNotifications(Context context) {
		Intent cancelIntent = new Intent("intent.action.watch_app_cmd");
		cancelIntent.setComponent(new ComponentName(context, WearAppSendService.class));
		cancelIntent.putExtra("op", 4);
		// 2048 is the same id that WearAppReceiveService.cancelNotification answers with
		// cancelAll() instead of cancelling a single notification.
		cancelIntent.putExtra("notification_id", 2048);
		context.startService(cancelIntent);
	}

}
