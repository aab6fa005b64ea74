package com.pelvofen.mailapplib.service;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.pelvofen.mailapplib.AppConstants;
import com.pelvofen.mailapplib.logging.Logger;

/*
polling
network connection
doze state transitions
* */

public class MailAppEnvService extends Service
{
	private static final String TAG = MailAppEnvService.class.getCanonicalName();

	private final MailAppServiceStarter serviceStarter = new MailAppServiceStarter();

	public MailAppEnvService()
	{
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onCreate()
	{
		startForegroundNotification();
		Logger.info(TAG, "Environmental service created");
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		if (!prefs.getBoolean("enable_environment_service", true)) {
			stopSelf();
		}
		Logger.info(TAG, "setting heartbeat: 15 mins");
		scheduleHeartbeat();

		IntentFilter filter = new IntentFilter();
		Logger.info(TAG, "monitoring battery events");
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		Logger.info(TAG, "monitoring network changes");
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		Logger.info(TAG, "monitoring doze updates");
		filter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
		Logger.info(TAG, "monitoring screen on and off updates");
		filter.addAction(Intent.ACTION_SCREEN_ON);

		getApplicationContext().registerReceiver(serviceStarter, filter);
	}

    @Override
	public void onDestroy()
	{
		getApplicationContext().unregisterReceiver(serviceStarter);
		Logger.warn(TAG, "Environmental service destroyed");
	}

	private void scheduleHeartbeat()
	{
		AlarmManager alarmManager = (AlarmManager)getApplicationContext().getSystemService(ALARM_SERVICE);
		if (alarmManager != null) {
			PendingIntent pendingIntent = createHeartbeatIntent();
			try {
				alarmManager.setRepeating(
						AlarmManager.ELAPSED_REALTIME_WAKEUP,
						SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
						AlarmManager.INTERVAL_FIFTEEN_MINUTES,
						pendingIntent);
			}
			catch (SecurityException se) {
				Logger.error(TAG, "Defective device: cannot set alarm");
			}
		}
	}

	private PendingIntent createHeartbeatIntent()
	{
		return PendingIntent.getBroadcast(getApplicationContext(), 0, createStarterIntent(),
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private Intent createStarterIntent()
	{
		Intent starterIntent = new Intent(AppConstants.actionPing);
		Context context = getApplicationContext();
		starterIntent.setComponent(new ComponentName(context, MailAppServiceStarter.class));
		return starterIntent;
	}

	public void startForegroundNotification()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(AppConstants.notificationChannelId, AppConstants.appName, NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setSound(null, null);
			notificationChannel.setShowBadge(false);

			NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(notificationChannel);

			NotificationCompat.Builder builder = new NotificationCompat.Builder(this, AppConstants.notificationChannelId).
					setContentTitle("Syncing").
					setContentText("Checking for mail").
					setSmallIcon(getApplicationInfo().icon);

			final int NOTIFICATION_ID = 2;
			startForeground(NOTIFICATION_ID, builder.build());
		}
	}
}
