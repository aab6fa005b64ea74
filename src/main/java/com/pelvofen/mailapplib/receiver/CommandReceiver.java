package com.pelvofen.mailapplib.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.obtetra.intent.IntentHelper;
import com.pelvofen.mailapplib.AppHelper;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.activity.MainActivity;
import com.pelvofen.mailapplib.activity.ReplyActivity;
import com.pelvofen.mailapplib.androidnotification.AccessoryNotifier;
import com.pelvofen.mailapplib.androidnotification.WearAppSendService;
import com.pelvofen.mailapplib.provider.MailProvider.Notifications;
import com.pelvofen.mailapplib.commands.IntentActions;
import com.pelvofen.mailapplib.logging.Logger;
import com.pelvofen.mailapplib.service.AlertNotifier;

public class CommandReceiver extends BroadcastReceiver
{
	private static final String TAG = CommandReceiver.class.getCanonicalName();

	private Context appContext;
	private SharedPreferences preferences;

	private boolean isWearAppCommand;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		final String action = intent.getAction();
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		appContext = context.getApplicationContext();
		initialize(context);

		if (action.equals(IntentActions.StatusIntents.statusCommand(context)) || action.equals(IntentActions.StatusIntents.statusCommand1(context))
				|| action.equals(IntentActions.StatusIntents.statusCommand2(context)) || action.equals(IntentActions.StatusIntents.statusCommand3(context))
				|| action.equals(IntentActions.StatusIntents.statusCommand4(context)) || action.equals(IntentActions.StatusIntents.statusCommand5(context))
                || action.equals(IntentActions.StatusIntents.statusCommandOnDismiss(context))
                || action.equals(IntentActions.StatusIntents.statusCommandContentIntent(context))
				|| action.equals(IntentActions.StatusIntents.snoozeAction(context)) || action.equals(IntentActions.StatusIntents.redeliverAction(context))
				|| action.equals(IntentActions.StatusIntents.redeliverNAction(context)) || action.equals(IntentActions.StatusIntents.resyncPrefsAction(context))
				|| action.equals(IntentActions.StatusIntents.syncAction(context)) || action.equals(IntentActions.StatusIntents.syncActionCopy(context))
        ) {

            if ((action.equals(IntentActions.StatusIntents.statusCommandOnDismiss(context)))
                    || (action.equals(IntentActions.StatusIntents.statusCommandContentIntent(context)))) {
                Log.i(TAG, "");
            }
            handleCommand(context, intent);
		}
	}

	private void handleCommand(Context context, Intent intent)
	{
		final int notificationId = intent.getIntExtra("notification_id", -1);
		final int cmdId = intent.getIntExtra("cmd_id", -2);
		isWearAppCommand = intent.getIntExtra("is_wear_app_cmd", 0) == 1;
		if (cmdId == -2) {
			Logger.error(TAG, "status action: bad cmd");
			return;
		}
		final int infoId = intent.getIntExtra("notification_info_id", -1);
		if (infoId == -1) {
			Logger.warn(TAG, "status action: no notification info ID");
		}
		String stringData = "";
		final Bundle extras = intent.getExtras();
		if (extras.containsKey("string_data")) {
			stringData = intent.getStringExtra("string_data");
		}
		switch (cmdId) {
			case -1:
				handleNoCommand(context, notificationId, infoId);
				break;

			case 0:
				handleOpen(context, notificationId, infoId);
				break;

			case 1:
				handleRemove(context, notificationId, infoId);
				break;

			case 2:
				handleReply(context, notificationId, infoId);
				break;

			case 3:
				handleMarkRead(context, notificationId, infoId);
				break;

			case 5:
				handleMarkHighPriority(context, notificationId, infoId);
				break;

			case 6:
				handleDeleteMessage(context, notificationId, infoId);
				break;

			case 9:
				handleArchive(context, notificationId, infoId);
				break;

			case 8:
				handleQuickReply(context, notificationId, infoId);
				break;

			case 90:
				openMainActivity(context, notificationId, infoId);
				break;

			case 100:
				handleSendReply(context, notificationId, infoId, stringData);
				break;

			case 17:
				toggleAlerts(context);
				break;

			case 12:
				toggleSnooze(context);
				break;

			case 13:
				handleForwardRecentOne(context);
				break;

			case 14:
				handleForwardRecentFive(context);
				break;

			case 15:
				startWearAppSend(context);
				break;

			case 16:
				resetState(context);
				break;
		}
	}

	private void handleNoCommand(Context context, int notificationId, int infoId)
	{
		Log.d(TAG, "No command issued");
		dismissNotification(context, notificationId, infoId);
	}

	private void handleOpen(Context context, int notificationId, int infoId)
	{
		AppHelper.processNotification(context, Integer.toString(infoId));
		dismissNotification(context, notificationId, infoId);
	}

	private void handleRemove(Context context, int notificationId, int infoId)
	{
		Log.i(TAG, "handleRemove: notification info id: " + infoId);
		dismissNotification(context, notificationId, infoId);
	}

	private void handleReply(Context context, int notificationId, int infoId)
	{
		AppHelper.replyToNotificationId(context, Integer.toString(infoId));
		dismissNotification(context, notificationId, infoId);
	}

	// use the go async (PendingResult) approach?
	private void handleDeleteMessage(final Context context, final int notificationId, final int infoId)
	{
		Runnable runnable = new Runnable() {
			@Override public void run() {
				boolean result = AppHelper.deleteMessage(context, Integer.toString(infoId));
				new ResultToastThread(context, result).start();
			}
		};
		Thread thread = new Thread(runnable);
		thread.start();
		dismissNotification(context, notificationId, infoId);
	}

	// use the go async (PendingResult) approach?
	private void handleMarkRead(final Context context, final int notificationId, final int infoId)
	{
		Runnable runnable = new Runnable() {
			@Override public void run() {
				boolean result = AppHelper.markRead(context, Integer.toString(infoId));
				new ResultToastThread(context, result).start();
			}
		};
		Thread thread = new Thread(runnable);
		thread.start();
		dismissNotification(context, notificationId, infoId);
	}

	private void handleQuickReply(Context context, int notificationId, int infoId)
	{
		final Bundle alertExtras = new Bundle();
		alertExtras.putInt("cmd_id", 0);
		alertExtras.putInt("notification_info_id", infoId);
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setComponent(new ComponentName(context, ReplyActivity.class));
		intent.putExtras(alertExtras);
		context.startActivity(intent);
		dismissNotification(context, notificationId, infoId);
	}

	private void handleMarkHighPriority(final Context context, final int notificationId, final int infoId)
	{
		Runnable runnable = new Runnable() {
			@Override public void run() {
				boolean result = AppHelper.markReadWithPriority(context, Integer.toString(infoId));
				new ResultToastThread(context, result).start();
			}
		};
		Thread thread = new Thread(runnable);
		thread.start();
		dismissNotification(context, notificationId, infoId);
	}

	private void handleArchive(final Context context, final int notificationId, final int infoId)
	{
		Runnable runnable = new Runnable() {
			@Override public void run() {
				boolean result = AppHelper.moveToArchive(context, Integer.toString(infoId));
				new ResultToastThread(context, result).start();
			}
		};
		Thread thread = new Thread(runnable);
		thread.start();
		dismissNotification(context, notificationId, infoId);
	}

	private void openMainActivity(Context context, int notificationId, int infoId)
	{
		Intent activityIntent = new Intent(appContext, MainActivity.class);
		activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(activityIntent);
		dismissNotification(context, notificationId, infoId);
	}

	private void handleSendReply(final Context context, final int notificationId, final int infoId, final String text)
	{
		Runnable runnable = new Runnable() {
			@Override public void run() {
				if (!TextUtils.isEmpty(text)) {
					boolean result = AppHelper.replyToNotificationWithText(context, null, Integer.toString(infoId), text);
					AppHelper.vibrateOnSend(context, result);
					dismissNotification(context, notificationId, infoId);
				}
			}
		};
		Thread thread = new Thread(runnable);
		thread.start();
	}

	private static void initialize(Context context)
	{
		AppHelper.sendAccountBroadcast(context);
	}

	private void dismissNotification(Context context, int notificationId, int infoId)
	{
		NotificationManagerCompat.from(context).cancel(notificationId);
		Notifications.cancelNotification(context, infoId);
		preferences.edit().remove("message_notification_info_id").apply();
		if (!isWearAppCommand) {
			AccessoryNotifier.clearWatchAppNotifications(context);
		}
	}

	public class ResultToastThread extends Thread
	{
		private final Context context;
		final boolean succeeded;

		ResultToastThread(Context context, boolean succeeded)
		{
			this.context = context;
			this.succeeded = succeeded;
		}

		@Override
		public void run()
		{
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override public void run() {
					if (succeeded) {
						IntentHelper.showToast(context, context.getString(R.string.success), Toast.LENGTH_SHORT);
					} else {
						IntentHelper.showToast(context, context.getString(R.string.failed), Toast.LENGTH_SHORT);
					}
				}
			});
			AppHelper.vibrateOnSend(context, succeeded);
		}
	}

	private void toggleAlerts(Context context)
	{
		boolean alertsEnabled;
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		alertsEnabled = prefs.getBoolean("alerts_enabled", true);
		prefs.edit().putBoolean("alerts_enabled", !alertsEnabled).apply();
	}

	private void toggleSnooze(Context context)
	{
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		long setting = prefs.getLong("snooze", 0);
		if (setting == 0)
			prefs.edit().putLong("snooze", System.currentTimeMillis() + 15 * 60 * 1000L).apply();
		else
			prefs.edit().putLong("snooze", 0).apply();
	}

	private void handleForwardRecentOne(Context context)
	{
		AlertNotifier.forwardRecent(context, 1);
	}

	private void handleForwardRecentFive(Context context)
	{
		AlertNotifier.forwardRecent(context, 5);
	}

	private void startWearAppSend(Context context)
	{
		Intent waIntent = new Intent("intent.action.watch_app_cmd");
		waIntent.setComponent(new ComponentName(context, WearAppSendService.class));
		waIntent.putExtra("op", 5);
		context.startService(waIntent);
	}
	private void resetState(Context context)
	{
		AppHelper.sendRefreshBroadcast(context);
	}
}
