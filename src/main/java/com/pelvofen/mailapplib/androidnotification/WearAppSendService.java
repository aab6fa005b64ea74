/*
 * Service that turns watch_app_cmd intents into data items on the fixed path /watch-only.
 * onStartCommand maps op 0, 1 and 5 to notification, vibrate and settings commands, each filled
 * from intent extras and default SharedPreferences. A command is written at once when
 * isConnected() is true; otherwise it is appended to pendingCommands and connect() is called. The
 * ConnectionCallbacks listener later drains that queue in insertion order, dispatching on each
 * command's op. Notification items are built on a new thread because they load and PNG-encode an
 * image. Every item carries a timestamp field, so repeated sends never produce identical items.
 */
package com.pelvofen.mailapplib.androidnotification;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.pelvofen.mailapplib.AppHelper;
import com.pelvofen.mailapplib.logging.Logger;
import com.pelvofen.mailapplib.provider.MailProvider;
import com.pelvofen.mailapplib.spam.MediaUtil;
import com.google.android.gms.common.api.j;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.p;
import com.google.android.gms.wearable.q;
import com.google.android.gms.wearable.r;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.output.ByteArrayOutputStream;

public class WearAppSendService extends Service {

	private static final String TAG = WearAppSendService.class.getName();

	/**
	 * One listener object is registered for both callback interfaces in connect(). It is the only
	 * code that takes commands out of pendingCommands.
	 */
	private final ConnectionCallbacks callbacks = new ConnectionCallbacks();
	private com.google.android.gms.common.api.f apiClient;

	/**
	 * FIFO of commands built while not connected. All access goes through the synchronized helpers
	 * below, which lock the service instance, the same lock onStartCommand holds.
	 */
	private final List<Command> pendingCommands = new LinkedList<Command>();

	private synchronized void enqueue(Command command) {
		pendingCommands.add(command);
	}

	private synchronized Command dequeue() {
		// Removes the head of the queue. LinkedList throws on an empty list, so pendingCount()
		// must be checked first.
		return pendingCommands.remove(0);
	}

	private synchronized int pendingCount() {
		return pendingCommands.size();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// This is a start-only service; binding is refused by returning null.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		connect();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			if(apiClient != null) {
				if(apiClient.d()) { apiClient.c(); }
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public synchronized int onStartCommand(Intent intent, int flags, int startId) {
		// A restarted service can receive a null intent; it is passed to the superclass without
		// building any command.
		if(intent == null) {
			Logger.warn(TAG, "intent is null app send service");
			return super.onStartCommand(null, flags, startId);
		}
		String action = intent.getAction();
		if(action == null) {
			Logger.warn(TAG, "action null app send service");
			return super.onStartCommand(intent, flags, startId);
		}
		if(action.equals("intent.action.watch_app_cmd")) {
			int op = intent.getIntExtra("op", -1);
			// A missing op (default -1) or any op other than 0, 1 and 5 matches no case and is
			// ignored.
			switch(op) {
				case 0:
					// Missing int extras become -1 and missing string extras become null in the
					// command.
					queueNotification(
							intent.getIntExtra("notification_id", -1),
							intent.getIntExtra("notification_info_id", -1),
							intent.getStringExtra("ticker"),
							intent.getStringExtra("title"),
							intent.getStringExtra("text"),
							intent.getStringExtra("vibrate_pattern"));
					break;
				case 1:
					queueVibrate(
							intent.getStringExtra("vibrate_pattern"));
					break;
				case 5:
					sendAlertSettings();
					break;
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void sendAlertSettings() {
		SettingsCommand command = new SettingsCommand();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// When the preferences were never written, alerts are enabled and snooze is 0.
		command.alertsEnabled = prefs.getBoolean("alerts_enabled", true);
		command.snoozeUntil = prefs.getLong("snooze", 0);
		command.op = 5;
		if(isConnected()) {
			putSettingsData(command);
		} else {
			enqueue(command);
			connect();
		}
	}


	/**
	 * Builds the client only once and then reuses it. b() is called only while isConnected() would
	 * return false, so the repeated calls from the queueing paths neither rebuild the client nor
	 * repeat b() on a live connection.
	 */
	private void connect() {
		if(apiClient == null) {
			apiClient = new com.google.android.gms.common.api.f.a(getApplicationContext()).a(r.f)
					.a((com.google.android.gms.common.api.f.b)callbacks).a((com.google.android.gms.common.api.f.c)callbacks).b();
		}
		if(!apiClient.d()) {
			apiClient.b();
		}
	}

	private boolean isConnected() {
		if(apiClient == null) {
			return false;
		}
		return apiClient.d();
	}

	private void sendDataItem(p dataItem) {
		// An item reaching this point while disconnected is not queued; it is dropped with an
		// error log.
		if(isConnected()) {
			q request = dataItem.b();
			request.e();
			// The result is handled asynchronously and only logged; a failed post is not retried.
			r.a.a(apiClient, request).a(new j<com.google.android.gms.wearable.e.a>() {
				@Override
				public void a(com.google.android.gms.wearable.e.a dataItemResult) {
					if(!dataItemResult.a().c()) {
						Logger.warn(TAG, "Post to watch app failed: " + dataItemResult.a().d());
					} else {
						Logger.info(TAG, "Post to watch app okay");
					}
				}
			});
		} else {
			Logger.error(TAG, "sendData: Failed no Google API Client connection");
		}
	}

	private void queueNotification(int notificationId, int notificationInfoId, String ticker, String title, String text, String vibrate) {
		NotificationCommand command = new NotificationCommand();
		command.op = 0;
		command.notificationId = notificationId;
		command.notificationInfoId = notificationInfoId;
		command.ticker = ticker;
		command.title = title;
		command.text = text;
		command.vibratePattern = vibrate;
		ContentValues cached = null;
		try {
			// If the lookup throws IllegalStateException, cached stays null and the command goes
			// out with highPriority false and replyTo null.
			cached = MailProvider.Notifications.getNotification(getApplicationContext(), command.notificationInfoId);
		} catch(IllegalStateException e) {
			Logger.error(TAG, "Error attaching notification info to wear notification: " + e.getMessage());
		}
		if(cached != null) {
			// highPriority is stored as an integer, and only the value 1 counts as high priority.
			command.highPriority = cached.getAsInteger("highPriority") == 1;
			command.replyTo = cached.getAsString("replyTo");
			cached.clear();
		}
		if(isConnected()) {
			postNotificationAsync(command);
		} else {
			enqueue(command);
			connect();
		}
	}

	private void queueVibrate(String vibratePattern) {
		VibrateCommand command = new VibrateCommand();
		command.op = 1;
		command.vibratePattern = vibratePattern;
		if(isConnected()) {
			putVibrateData(command);
		}  else {
			enqueue(command);
			connect();
		}
	}

	private void postNotificationAsync(final NotificationCommand command) {
		Runnable r = new Runnable()
		{
			@Override
			public void run() {
				putNotificationData(command);
			}
		};
		// A new thread keeps the contact-photo load and PNG compression in putNotificationData off
		// the thread that called onStartCommand or the drain loop.
		new Thread(r).start();
	}

	private void putNotificationData(NotificationCommand command) {
		// A fresh item is built on every call. op 0 marks it as a notification, matching the op
		// values used on the intents.
		p dataItem = p.a("/watch-only");
		dataItem.a().a("op", 0);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		dataItem.a().a("notification_id", command.notificationId);
		dataItem.a().a("ticker", command.ticker);
		dataItem.a().a("title", command.title);
		dataItem.a().a("text", command.text);
		dataItem.a().a("notification_info_id", command.notificationInfoId);
		dataItem.a().a("grouped", preferences.getBoolean("wear_use_group", true));
		// accessory_num_commands (default 3) sets how many of cmd1..cmd5 are written. For example,
		// 3 writes cmd1, cmd2 and cmd3 with fallbacks 0, 9 and 2 and omits cmd4 and cmd5. 0 or
		// less writes none, and anything above 5 writes all five.
		int numCommands = preferences.getInt("accessory_num_commands", 3);
		if(numCommands >= 1) {
			dataItem.a().a("cmd1", preferences.getInt("command1", 0));
		}
		if(numCommands >= 2) {
			dataItem.a().a("cmd2", preferences.getInt("command2", 9));
		}
		if(numCommands >= 3) {
			dataItem.a().a("cmd3", preferences.getInt("command3", 2));
		}
		if(numCommands >= 4) {
			dataItem.a().a("cmd4", preferences.getInt("command4", 3));
		}
		if(numCommands >= 5) {
			dataItem.a().a("cmd5", preferences.getInt("command5", 6));
		}
		dataItem.a().a("cmd_on_dismiss", preferences.getInt("commandOnDismiss", -1));
		dataItem.a().a("high_priority", command.highPriority);
		// The reply labels come from AppHelper; WearAppReceiveService.forwardCommand maps data for
		// cmd 100 back through AppHelper.getAccessoryActionData.
		String[] replies = AppHelper.getAccessoryActionNames(getApplicationContext());
		dataItem.a().a("replies", replies);
		// The default is 12. A stored 7 is sent unchanged, while a stored 2 is sent as 12.
		int index = preferences.getInt("not_icon_id", 12);
		if(index == 0 || index == 1 || index == 2 || index == 3) {
			index = 12; // icons 0-3 are replaced by icon 12 on the watch
		}
		dataItem.a().a("icon", index);
		// The photo can be null when neither the contact photo nor the fallback image loads; the
		// null is still put under contact_photo.
		Asset contactPhoto = loadContactPhoto(command.replyTo);
		dataItem.a().a("contact_photo", contactPhoto);
		dataItem.a().a("vibrate_pattern", command.vibratePattern);
		boolean stackCommands = preferences.getBoolean("stack_commands", false);
		dataItem.a().a("stack_commands", stackCommands);
		// unique holds the send time, so two otherwise equal notifications still produce different
		// items.
		dataItem.a().a("unique", System.currentTimeMillis());
		sendDataItem(dataItem);
	}

	private void putVibrateData(VibrateCommand command) {
		p dataItem = p.a("/watch-only");
		dataItem.a().a("op", 1);
		dataItem.a().a("vibrate_pattern", command.vibratePattern);
		// The timestamp under googledefects plays the same role as unique in putNotificationData,
		// making each vibrate item differ.
		dataItem.a().a("googledefects", System.currentTimeMillis());
		sendDataItem(dataItem);
	}

	private void putCancelData(CancelCommand command) {
		p dataItem = p.a("/watch-only");
		dataItem.a().a("op", 4);
		dataItem.a().a("notification_id", -1);
		dataItem.a().a("googledefects", System.currentTimeMillis());
		sendDataItem(dataItem);
	}

	private void putSettingsData(SettingsCommand command) {
		p dataItem = p.a("/watch-only");
		dataItem.a().a("op", 5);
		dataItem.a().a("enabled", command.alertsEnabled);
		dataItem.a().a("snooze", command.snoozeUntil);
		dataItem.a().a("googledefects", System.currentTimeMillis());
		sendDataItem(dataItem);
	}

	private Asset loadContactPhoto(final String address) {
		Bitmap bitmap = null;
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The contact photo is tried only when show_contact_photo is on (default true). Any
		// failure is printed and leaves bitmap null for the fallback below.
		if(preferences.getBoolean("show_contact_photo", true)) {
			Uri uri = AppHelper.getContactPhotoUri(getApplicationContext(), address);
			if(uri != null) {
				try {
					bitmap = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), uri);
				} catch(IOException e) {
					e.printStackTrace();
				} catch(Exception e) {
					Log.d(TAG, "general exception");
					e.printStackTrace();
				}
			}
		}
		if(bitmap == null) {
			//check for default image
			String path = preferences.getString("background_image", "");
			if(!TextUtils.isEmpty(path)) {
				try {
					if(!TextUtils.isEmpty(path)) {
						// The target size shrinks as screen density rises: 65 divided by density,
						// truncated. Density 2.0 gives 32 and density 3.0 gives 21, used for both
						// width and height of the sampled decode.
						int size = (int)(65.0F / getApplicationContext().getResources().getDisplayMetrics().density);
						bitmap = MediaUtil.decodeSampledBitmap(path, size, size);
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
		if(bitmap != null) {
			return toAsset(bitmap);
		}
		return null;
	}

	private static Asset toAsset(Bitmap bitmap) {
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 100 has no effect; the encoded bytes are handed to
		// Asset.a.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteStream);
		return Asset.a(byteStream.toByteArray());
	}

	/**
	 * This listener is registered for both interfaces. Only a(Bundle) touches the queue; the other
	 * two methods only log, so queued commands wait until a(Bundle) runs.
	 */
	private class ConnectionCallbacks implements com.google.android.gms.common.api.f.b, com.google.android.gms.common.api.f.c {

		@Override
		public void a(Bundle bundle) {
			// Drains the queue until it is empty, in enqueue order. Only this loop dequeues, so
			// the list cannot be emptied between pendingCount() and dequeue().
			while(pendingCount() > 0) {
				Command command = dequeue();
				if(command.op == 0) {
					// Notifications again go through a new thread, while vibrate, cancel and
					// settings items are written on the callback's own thread.
					postNotificationAsync((NotificationCommand)command);
				} else if(command.op == 1) {
					putVibrateData((VibrateCommand)command);
				} else if(command.op == 4) {
					putCancelData((CancelCommand)command);
				} else if(command.op == 5) {
					putSettingsData((SettingsCommand)command);
				}
			}
		}

		@Override
		public void a_(int i) {
			Log.w(TAG, "Google API Client connection suspended: Cannot communicate with watch app: Turn watch only OFF");
		}

		@Override
		public void a(com.google.android.gms.common.b connectionResult) {
			Log.e(TAG, "Failed to connect to Google API Client: Cannot communicate with watch app: Turn watch only OFF");
		}
	}

	/**
	 * op selects both the data-item layout and the cast in the drain loop, so each command's op
	 * must match its subclass or the cast fails.
	 */
	class Command {
		int op = 0;
	}

	class NotificationCommand extends Command{
		int notificationId;
		String title;
		String text;
		String ticker;
		int notificationInfoId;
		String vibratePattern;
		boolean highPriority;
		String replyTo;
	}

	class VibrateCommand extends Command {
		String vibratePattern;
	}

	private class CancelCommand extends Command {
		protected CancelCommand() {
		}
	}

	private class SettingsCommand extends Command {
		/**
		 * This starts as true, but sendAlertSettings always overwrites both fields from
		 * preferences before use.
		 */
		private boolean alertsEnabled = true;
		private long snoozeUntil;
	}
}
