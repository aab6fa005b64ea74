/*
 * Runs a long-lived Android service that, on each start, does once-a-day purging and automatic
 * backups, then acts on the intent action: battery updates, stopping or repeating alerts, SMS
 * handling, forced syncs or plain account scans. onCreate builds the account manager, battery
 * checker, sound player and repeat notifier that onStartCommand, the listeners and the shutdown
 * logic share. Listeners and shutdown actions post message 16 to one static ShutdownHandler, which
 * stops the service only once no binding, playback, repeat, scan, SMS processing or data update is
 * active. A static reference-counted partial wake lock is released in the finally block of every
 * onStartCommand.
 */
package com.pelvofen.mailapplib.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.pelvofen.mailapplib.AppConstants;
import com.pelvofen.mailapplib.AppHelper;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.BackupTransfer;
import com.pelvofen.mailapplib.MailAppApplication;
import com.pelvofen.mailapplib.NotificationHelper;
import com.pelvofen.mailapplib.SettingsStore;
import com.pelvofen.mailapplib.logging.Logger;
import com.pelvofen.mailapplib.provider.MailProvider;
import com.pelvofen.mailapplib.service.scheduling.AccountManager2;
import com.pelvofen.mailapplib.spam.Snooze;
import com.pelvofen.mailapplib.toq.ToqManager;

import java.lang.ref.WeakReference;

/**
 * Background service that drives the account scans, the battery alert checks and the alert player. Each start
 * handles the action of the starting intent and usually kicks off the account scans. Once nothing is running
 * any more, the {@link ShutdownHandler} stops the service.
 */
public class MailAppService extends Service {

	/**
	 * Static so that the static ShutdownHandler and the static wake-lock helpers can log under the
	 * same tag.
	 */
	private static final String logTag = MailAppService.class.getCanonicalName();

	/**
	 * Set when the binding made in bindNotificationListener connects with a LocalBinder, and null
	 * until then.
	 */
	public static NotificationAccessService notificationListener;

	// Shutdown is messy since we have background threads doing stuff and other tasks doing other stuff. We
	// try to guess when the service is done and then shut down
	private final static ShutdownHandler handler = new ShutdownHandler();

	/**
	 * Created and started in onCreate. onStartCommand starts it again when isStarted reports
	 * false, and canShutdown polls isScanning.
	 */
	private AccountManager2    accountScanner;
	/**
	 * The listeners are final fields built with the instance, so they already exist when onCreate
	 * passes them to the scanners and the player.
	 */
	private final AccountScanListener         accountListener  = new AccountScanListener();
	private BatteryAlertChecker batteryScanner;
	private final BatteryScanListener         batteryListener  = new BatteryScanListener();
	private final DataScanListener            dataListener  = new DataScanListener();
	private final PlayerListener playerListener = new MailAppService.PlayerListener();
	private AlertNotifier repeatNotifier;
	private SettingsStore sessionHelper;
	private SoundAlertManager player;

	// Monitor changes to the active profile
	private ProfileObserver stateMonitor;
	/**
	 * Both callbacks are empty, so registering this only keeps the observer attached until
	 * onDestroy unregisters it.
	 */
	private final ProfileObserver.ProfileChangeListener stateCallback = new ProfileObserver.ProfileChangeListener() {

		@Override
		public void onDataChanged() {
		}

		@Override
		public void onPreferenceChanged() {
		}
	};

	// Monitor changes to the preferences
	private SharedPreferences preferences;

	/**
	 * The same instance must be passed to both bindService and unbindService, which is why it is a
	 * field.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(logTag, "NotificationListenerConn: onServiceConnected");
			if (service instanceof NotificationAccessService.LocalBinder) {
				NotificationAccessService.LocalBinder localBinder = (NotificationAccessService.LocalBinder) (service);
				notificationListener = localBinder.getService();
				String stateValue = notificationListener.describeInterruptionFilter();
				Log.i(logTag, "onServiceConnected, current interruption filter: " + stateValue);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.d(logTag, "NotificationListenerConn: onServiceDisconnected");
		}
	};

	private SmsReceiver smsScanner = new SmsReceiver();

	private final LicenseCallback licenseCallback = new LicenseCallback();

	/**
	 * Binding with BIND_AUTO_CREATE creates the listener service, and startService also keeps it
	 * started apart from the binding. Runs on every start that gets past the early checks.
	 */
	private void bindNotificationListener() {
		// Listen for notifications (API 21+)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			final Intent intent = new Intent(this, NotificationAccessService.class);
			getApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			getApplicationContext().startService(intent);
		}
	}

	/**
	 * Stops the listener, then unbinds. unbindService throws when nothing is bound, for example
	 * below API 21, and catching Throwable keeps that from breaking onDestroy.
	 */
	private void unbindNotificationListener() {
		try {
			getApplicationContext().stopService(new Intent(getApplicationContext(), NotificationAccessService.class));
			getApplicationContext().unbindService(serviceConnection);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	@Override
	public void onCreate() {
		// Going foreground first puts the channel and the notification in place before any of the
		// setup below runs.
		this.startForegroundSafely();
		Log.i(logTag, "onCreate");

		preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		final MailAppService.PreferenceListener preferenceListener = new MailAppService.PreferenceListener();

		preferences.registerOnSharedPreferenceChangeListener(preferenceListener);

		// Set up the profile change/update listener
		stateMonitor = new ProfileObserver(getApplicationContext());
		stateMonitor.register(stateCallback);

		// Used for handling shutdown
		handler.setService(this);
		super.onCreate();
		// The lite build returns here when the paid package is installed, which leaves
		// accountScanner, batteryScanner, player and repeatNotifier null. onDestroy null-checks
		// the ones it touches.
		if (AppConstants.liteVersion) {
			if (AppConstants.STOP_LITE_IF_PAID_INSTALLED
					&& AppHelper.isPackageInstalled(getApplicationContext(), AppConstants.PAID_PACKAGE_NAME)) {
				stopSelf();
				return;
			}
		}

		// Each scanner is given its listener, so the end of a scan or check posts a shutdown
		// request.
		accountScanner = new AccountManager2(getApplicationContext(), accountListener);
		accountScanner.start();
		batteryScanner = new BatteryAlertChecker(getApplicationContext(), batteryListener);
		batteryScanner.startBatteryMonitoring(getApplicationContext());
		player = SoundAlertManager.getInstance(getApplicationContext());
		player.setCallback(playerListener);
		player.start();
		repeatNotifier = AlertNotifier.getInstance(getApplicationContext());

		// Connects only when the stored int is exactly 0. When the key is missing, the -1 default
		// skips the connect.
		if (preferences.getInt("current_accessory", -1) == 0) {
			ToqManager.getInstance(getApplicationContext()).connect();
		}

		sessionHelper = SettingsStore.getInstance(getApplicationContext());
	}

	@Override
	public void onDestroy() {
		Log.i(logTag, "onDestroy");
		handler.removeMessages(16);
		// Dropping every queued message before teardown keeps a pending shutdown check from
		// running against a half-destroyed service, because the handler is static and outlives
		// this instance.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
		if (stateMonitor != null) {
			stateMonitor.unregister();
		}

		if (batteryScanner != null) {
			batteryScanner.stopBatteryMonitoring(getApplicationContext());
		}

		// Shutdown the player
		if (player != null) {
			player.stop();
		}

		if (accountScanner != null) {
			accountScanner.stop();
		}

		DataUsageTracker.clearListener();

		stopForeground(true);

		// Wraps null in the WeakReference, so canShutdown sees get() == null and logs any later
		// message as stray.
		handler.setService(null);

		try {
			unbindNotificationListener();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns START_STICKY after a full run. It returns START_NOT_STICKY when the licence,
	 * disabled-alerts, snooze, lite or SDK checks end the start early, and START_REDELIVER_INTENT
	 * for a null intent. The finally block releases one wake-lock count on each of these paths.
	 */
	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		this.startForegroundSafely();

		try {
			// The paid version checks its licence before doing any work
			if (!AppConstants.liteVersion && AppConstants.CHECK_LICENSE) {
				// Applies only to the paid build with licence checking on. A null checker lets the
				// start go on. When its b() returns false, licenseCallback is handed to a() and
				// this start ends without further work.
				com.google.android.vending.licensing.d licenseChecker = MailAppApplication.getLicenseChecker();
				if (licenseChecker != null) {
					if (!licenseChecker.b()) {
						licenseChecker.a(licenseCallback);
						return START_NOT_STICKY;
					}
				}
			}

			// shouldPurge returns true at most once per 24 hours, so the 14-day purge thread
			// starts at most daily.
			if (shouldPurge()) {
				Logger.info(logTag, "Purging old data");
				purgeOldData();
			}

			if (BackupTransfer.isAutoBackupEnabled(getApplicationContext())) {
				if (BackupTransfer.isAutoBackupDue(getApplicationContext())) {
					Logger.info(logTag, "Doing an automatic back-up of settings");
					BackupTransfer.runAutoBackupAsync(getApplicationContext());
				}
			}

			Context context = getApplicationContext();

			AppHelper.openMailHelper(context);

			// The system restarts a START_STICKY service with a null intent. This path returns
			// before any scan, but the purge and backup steps above have already run.
			if (intent == null) {
				Log.i(logTag, "null intent");
				return Service.START_REDELIVER_INTENT;
			}

			final String action = intent.getAction();
			if (action != null) {
				Logger.debug(logTag, "Start with action: " + action);
			}

			// Check to see if the user had disabled the entire service
			if (!preferences.getBoolean("alerts_enabled", true)
					&& !preferences.getBoolean("alerts_disabled_show_missed_messages", false)) {
				// Reached only when alerts_enabled and alerts_disabled_show_missed_messages are
				// both false. Either key being true keeps processing, and the defaults (alerts on)
				// do too.
				Logger.info(logTag, "User has disabled alerts AND message processing");
				return START_NOT_STICKY;
			}

			// A snoozed service returns here, so no scans or alert checks run during the snooze.
			if (Snooze.isSnoozed(getApplicationContext())) {
				Logger.info(logTag, "The background service has been snoozed");
				return START_NOT_STICKY;
			}

			// Logic for checking for the lite / pro version
			if (AppConstants.liteVersion) {
				// Repeats the onCreate check, so a paid install that appears after creation also
				// stops the lite service on its next start.
				if (AppConstants.STOP_LITE_IF_PAID_INSTALLED
						&& AppHelper.isPackageInstalled(context, AppConstants.PAID_PACKAGE_NAME)) {
					stopSelf();
					Logger.warn(logTag, "** ABORTING LITE VERSION -- PAID VERSION HAS BEEN INSTALLED **");
					return Service.START_NOT_STICKY;
				}
			}

			// Do a version check
			if (!checkAppVersion()) {
				return Service.START_NOT_STICKY;
			}

			if (player.isAlertActive()) {
				repeatNotifier.hasPendingRepeatsSafely();
			}

			// Restarts the account manager when it reports that it is not started, before
			// checkHealth runs on it.
			if (!accountScanner.isStarted()) {
				Logger.warn(logTag, "Trial session extended : Account manager opening");
				accountScanner.start();
			}

			accountScanner.checkHealth();

			try {
				bindNotificationListener();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// doScan is set for boot, forced sync, a null action and any action not named below,
			// including reschedule. Battery, stop, repeat, shutdown, SMS and refresh actions leave
			// it false.
			boolean doScan = false; // Only some actions start the account scans
			boolean forceSync = false;

			Log.i(logTag, "action = " + action);
			// Boot is also checked by the chain below. Unless it equals one of the named
			// constants, it reaches the final else branch as well.
			if (action != null && action.equals("android.intent.action.BOOT_COMPLETED")) {
				handleBootCompleted();
				doScan = true;
			}
			if (action != null) {
				if (action.equals(AppConstants.actionServiceBatteryChanged)) {
					// -1 marks a missing extra, and in that case the stored battery level is left
					// as it was.
					int battery = intent.getIntExtra(AppConstants.extraBatteryLevel, -1);
					if (battery != -1) {
						batteryScanner.setBatteryLevel(battery);
					}
					Log.i(logTag, "Battery event handled");
				} else if (action.equals(AppConstants.actionStopPlay)) { // stop pending notifications
					// The user has pressed the stop alert button
					shutdownPlayer();
				} else if (action.equals(AppConstants.actionRepeatNotification)) {
					handleRepeatingSound(intent.getExtras());
				} else if (action.equals(AppConstants.actionShutdown)) {
					shutdownService();
				} else if (action.equals(AppConstants.ACTION_NEW_SMS)) {
					// Received SMS
					handleSms(intent.getStringExtra("number"), intent.getStringExtra("text"));
				} else if (action.equals(AppConstants.actionForceSync)) {
					// Forced synchronisation. Scans get called immediately
					Log.i(logTag, "Forcing a sync");
					Log.i(logTag, "Cancelling existing scans");
					// Running and queued scans are cancelled first, so the forced scan below
					// starts from an empty schedule.
					accountScanner.cancelAllScans();
					accountScanner.cancelPendingScans();
					doScan = true;
					forceSync = true;
				} else if (action.equals(AppConstants.ACTION_REFRESH_DATA)) {
					// Refresh the data without scanning
					Log.d(logTag, "Refreshing data without scanning");
				} else {
					// Alarms are rescheduled first, and then this action scans like any other
					// unnamed action.
					if (action.equals(AppConstants.ACTION_RESCHEDULE_ALARMS)) {
						accountScanner.rescheduleAlarms();
					}
					doScan = true;
				}
			} else {
				doScan = true;
			}

			// All three branches run the battery alert check and the data update; only startScan
			// depends on doScan and on a visible account. For example, a battery action with 2
			// visible accounts still skips startScan.
			if (doScan) {
				final int cnt = MailProvider.Accounts.countVisibleAccounts(getApplicationContext());
				if (cnt > 0) {
					Log.i(logTag, "Starting account scans");
					batteryScanner.checkAlerts(getApplicationContext());
					DataUsageTracker.startUpdate(getApplicationContext());
					accountScanner.startScan(forceSync);
				} else {
					batteryScanner.checkAlerts(getApplicationContext());
					DataUsageTracker.startUpdate(getApplicationContext());
				}
			} else {
				batteryScanner.checkAlerts(getApplicationContext());
				DataUsageTracker.startUpdate(getApplicationContext());
			}

		} finally {
			Log.i(logTag, "releasing wakelock");
			// Releases in finally, so the count drops once per start even on an early return. If
			// the lock is not held, the exception is caught in releaseWakeLock.
			releaseWakeLock(getApplicationContext(), "onStartCommand()");
		}

		// START_STICKY asks the system to restart the service after it is killed, and the restart
		// arrives with the null intent handled above.
		return Service.START_STICKY;
	}

	/**
	 * Each SMS is processed on a new thread. The field is replaced with a fresh SmsReceiver there,
	 * and canShutdown checks isProcessing on whichever instance the field holds at that moment.
	 */
	private void handleSms(final String number, final String text) {
		final Runnable r = new Runnable() {
			@Override
			public void run() {
				Logger.debug(logTag, "New SMS: Starting thread");
				smsScanner = new SmsReceiver();
				smsScanner.processIncomingSms(getApplicationContext(), number, text);
				Logger.debug(logTag, "New SMS: Thread complete");
			}
		};

		final Thread t = new Thread(r);
		t.start();
	}

	/**
	 * Only clears the scan schedule. The caller sets doScan, so scans are rebuilt later in the
	 * same start.
	 */
	private void handleBootCompleted() {
		Log.i(logTag, "system boot -- resetting session");
		Log.i(logTag, "system boot -- resetting account manager");
		accountScanner.clearScanSchedule();
	}

	/**
	 * Counts a binding and returns the player's binder only when the player exists. A null return
	 * or an exception leaves boundCount unchanged.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		try {
			if (player != null) {
				boundCount++;
				return player.getPlayerListener();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Decrements on every unbind. Returning false means onRebind is not called for later
		// bindings.
		boundCount--;
		return false;
	}

	/**
	 * Its three-argument a() sends AppHelper's start broadcast, b() stops the service, and the
	 * one-argument a() only logs.
	 */
	private class LicenseCallback implements com.google.android.vending.licensing.e {

		public void a(final int reason, final int applicationError,
				final String data) {
			AppHelper.sendStartBroadcast(getApplicationContext());
		}

		public void b(final int reason, final int applicationError,
				final String data) {
			Logger.warn(logTag, "not allowed: stopping");
			stopSelf();
		}

		public void a(final int applicationError) {
			Logger.warn(logTag, "app error");
		}
	}

	private class PreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			try {
				// Only logs for active_profile_id. The try also covers a null key, on which equals
				// would throw.
				if (key.equals("active_profile_id")) {
					Logger.info(logTag, "Profile changed: Updating widget");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Any positive value makes canShutdown refuse to stop the service.
	 */
	private int boundCount;

	/**
	 * Passes the repeat information to the {@link AlertNotifier} on a background thread.
	 * @param extras  extras of the starting intent
	 */
	private void handleRepeatingSound(final Bundle extras) {
		Log.i(logTag, "Handling repeating sound");
		// onRepeatAlarm runs off the main thread on a new thread each time, with the intent's
		// extras, which may be null.
		final Runnable r = new Runnable() {
			@Override
			public void run() {
				repeatNotifier.onRepeatAlarm(extras);
			}
		};

		final Thread t = new Thread(r);
		t.start();
	}

	/**
	 * Clears pending repeats and asks for a shutdown.
	 */
	private void shutdownService() {
		Log.i(logTag, "Shutting down service");

		// Pending repeats are cleared first, but the service still stops only if canShutdown
		// passes, so an active alert or a running scan keeps it alive.
		if (repeatNotifier.hasPendingRepeats()) {
			repeatNotifier.clearRepeats();
		}

		handler.sendEmptyMessage(16); // Delayed shutdown message
	}

	private void shutdownPlayer() {
		Log.i(logTag, "Shutting down player");
		try {
			// Playback is cancelled only when isAlertPlaying(false) is true and isPlayingFlag is
			// false. After that, repeats are cleared and a shutdown is requested.
			if (player.isAlertPlaying(false)) {
				if (!player.isPlayingFlag()) {
					player.cancelPlayback();
				}
			}

			if (repeatNotifier.hasPendingRepeats()) {
				repeatNotifier.clearRepeats();
			}

			if (!player.isAlertActive()) {
				repeatNotifier.hasPendingRepeatsSafely();
			}

			// Cause the service to shut down shortly...
			handler.sendEmptyMessage(16);
		} catch (Exception e) {
			// An exception here also skips the shutdown request, so the service stays up until
			// another message 16 arrives.
			Logger.error(logTag, "Error stopping play: " + e.getMessage());
		}
	}

	/**
	 * Net count of acquires minus successful releases, used only in logs. A release that throws
	 * leaves it unchanged.
	 */
	private static int wakeLockCount = 0;

	/**
	 * Asks for a shutdown whenever the account manager reports an event.
	 */
	private class AccountScanListener implements AccountManager2.AccountListener {
		@Override
		public void onAccountEvent(int accountId) {
			handler.sendEmptyMessage(16);
		}
	}

	/**
	 * Asks for a shutdown once a battery alert check has finished.
	 */
	private class BatteryScanListener implements BatteryAlertChecker.AlertCallback {
		@Override
		public void onCheckFinished() {
			handler.sendEmptyMessage(16);
		}
	}

	/**
	 * Static and synchronized, so callers can hold the lock before the service starts. Each
	 * acquire needs one release, because the lock is reference counted.
	 */
	public static synchronized void acquireWakeLock(final Context context, final String location) {
		(getWakeLock(context)).acquire();
		wakeLockCount++;
		Log.i(logTag, "acquireWakeLock(): id = " + location + ", count = " + wakeLockCount);
	}

	/**
	 * Releasing a reference-counted lock more times than it was acquired throws a
	 * RuntimeException. That is caught and logged here, and the count is not changed.
	 */
	private static synchronized void releaseWakeLock(final Context context, final String location) {
		try {
			(getWakeLock(context)).release();
			wakeLockCount--;
			Log.i(logTag, "releaseWakeLock(): id = " + location + ", count = " + wakeLockCount);
		} catch (Exception e) {
			Log.w(logTag, "Caught exception releasing wakelock: " + wakeLockCount + ", " + e.getMessage());
		}
	}

	private static PowerManager.WakeLock wakeLock = null;

	/**
	 * Lazily creates one lock for the whole process from the first context passed in. The tag
	 * carries the elapsed time at creation.
	 */
	private static synchronized PowerManager.WakeLock getWakeLock(Context context) {
		if (wakeLock == null) {
			PowerManager pm = ((PowerManager) context.getSystemService(Context.POWER_SERVICE));

			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,  "WakeLock:" + SystemClock.elapsedRealtime());
			wakeLock.setReferenceCounted(true);
		}
		return wakeLock;
	}

	/**
	 * Handles the shutdown messages. It looks at what is playing and what is pending and stops the service
	 * once nothing is running any more.
	 */
	private static class ShutdownHandler extends Handler {
		/**
		 * A weak reference keeps the static handler from holding a destroyed service in memory.
		 */
		private WeakReference<MailAppService> service;
		public void setService(MailAppService service) {
			this.service = new WeakReference<>(service);
		}

		@Override
		public void handleMessage(Message msg) {
			// Only what == 16 runs the idle check. Every other message is only logged.
			if (msg.what != 16) {
				Log.i(logTag, "bad message: " + msg);
			} else {
				shutdownIfIdle();
			}
			super.handleMessage(msg);
		}

		private void shutdownIfIdle() {
			if (canShutdown()) {
				// stopSelf is called first, and stopForeground then removes the notification and
				// ends the foreground state.
				service.get().stopSelf();
				service.get().stopForeground(true);
			}
		}

		/**
		 * Checks run in order, and the first blocking condition logs and returns false. The
		 * service can stop only when it is unbound, silent, has no repeats and has no account,
		 * battery, SMS or data work running.
		 */
		private boolean canShutdown() {
			if (service.get() == null) {
				Log.i(logTag, "service null -- stray signal");
				return false;
			}

			// If the service is bound, don't let it shut down
			if (service.get().boundCount > 0) {
				Log.i(logTag, "Cannot shutdown -- service bound");
				return false;
			}

			// If any sound is playing, do not shut down
			if (service.get().player.isAlertActive()) {
				Log.i(logTag, "Cannot shutdown -- player active");
				return false;
			}

			// If we have repeat notifications pending, do not shut down
			if (service.get().repeatNotifier.hasPendingRepeatsSafely()) {
				Log.i(logTag, "Cannot shutdown -- repeat notifications active");
				return false;
			}

			// If we are scanning accounts, do not shut down
			if (service.get().accountScanner.isScanning()) {
				Log.i(logTag, "Cannot shutdown -- account scan");
				return false;
			}

			// If we are scanning battery alerts, do not shut down
			if (service.get().batteryScanner.isChecking()) {
				Log.i(logTag, "Cannot shutdown -- battery scan");
				return false;
			}

			if (service.get().smsScanner.isProcessing()) {
				Log.i(logTag, "Cannot shutdown -- sms scan");
				return false;
			}

			if (DataUsageTracker.isRunning()) {
				Log.i(logTag, "Cannot shutdown -- data scan");
				return false;
			}

			if (service.get().repeatNotifier.hasPendingRepeats()) {
				Log.i(logTag, "Cannot shutdown -- data scan");
				return false;
			}

			// If none of these are running, we can shut down
			Log.i(logTag, "Scan complete");
			return true;
		}
	}

	/**
	 * Handles playback changes of the player and updates the foreground state when it stops or starts.
	 */
	private class PlayerListener implements SoundAlertManager.PlaybackListener {

		/**
		 * Called when the alert starts or stops playing.
		 * @param playing  true if alert is actively playing, false if it has stopped
		 */
		@Override
		public void onPlay(boolean playing) {
			if (playing) {
				Notification notification = buildNotification();
				if (!preferences.getBoolean("show_system_tray_notifications", true)) {
					startForeground(33, notification);
				}
            }
			else {
				// In the still-active case this only logs. The shutdown request is posted either
				// way, and canShutdown decides whether the service stops.
				if (player.isAlertPlaying(false) || repeatNotifier.hasPendingRepeats()) {
					Log.i(logTag, "still active");
				}
				handler.sendEmptyMessage(16);
			}
		}
	}

	private class DataScanListener implements DataUsageTracker.UsageListener {

		/**
		 * Asks for a shutdown when the data usage changes.
		 */
		public void onUsageChanged() {
			// The request only triggers canShutdown, so a data change cannot stop the service
			// while other work is active.
			handler.sendEmptyMessage(16); // shut down quickly
		}

	}

	/**
	 * Builds the ongoing notification shown while an alert plays. Tapping it stops the alert.
	 */
	private Notification buildNotification() {
		PendingIntent          pending;
		Notification           notification;
		Context                context;
		Intent                 intent;

		context = getApplicationContext();
		// Uses the channel id that startForegroundSafely registers. The icon comes from
		// not_icon_id, falling back to the launcher icon.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, AppConstants.notificationChannelId);
		builder.setSmallIcon(NotificationHelper.iconResAt(PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getInt("not_icon_id", R.drawable.ic_launcher)));
		builder.setContentTitle(getApplicationContext().getResources().getString(R.string.app_name));
		builder.setContentText(getApplicationContext().getResources().getString(R.string.notification_ongoing));
		builder.setWhen(System.currentTimeMillis());

		// Tapping the notification stops the alert
		intent = new Intent(this.getApplicationContext(), MailAppServiceStarter.class);
		// The explicit component sends the stop broadcast straight to MailAppServiceStarter, which
		// can start this service with actionStopPlay.
		intent.setComponent(new ComponentName(this.getApplicationContext(), MailAppServiceStarter.class));
		intent.setAction(AppConstants.actionStopPlay);
		// Request code 0 and the same intent give the same PendingIntent on each build, so every
		// copy of the notification shares one stop action.
		pending = PendingIntent.getBroadcast(this.getApplicationContext(), 0, intent, 0);
		builder.setContentIntent(pending);

		notification = builder.build();

		return notification;
	}

	/**
	 * On API 26 and above, creates the notification channel and moves the service into the foreground.
	 */
	public void startForegroundSafely() {
		// Runs on every onCreate and onStartCommand. Creating a channel that already exists does
		// not duplicate it, and below API 26 this does nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(AppConstants.notificationChannelId,
					AppConstants.appName, NotificationManager.IMPORTANCE_LOW);
			channel.setSound(null, null);
			channel.setShowBadge(false);
			NotificationManager manager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
			manager.createNotificationChannel(channel);
			Notification notification = new NotificationCompat.Builder(this, AppConstants.notificationChannelId)
					.setContentTitle("Syncing")
					.setContentText("Checking for mail")
					.setSmallIcon(getApplicationInfo().icon)
					.setDefaults(0)
					.setLights(0, 0, 0)
					.build();
			this.startForeground(1, notification);
		}
	}

	/**
	 * A false result ends onStartCommand with START_NOT_STICKY after a warning is logged.
	 */
	private boolean checkAppVersion() {
		boolean result;

		result = isVersionSupported();
		if (!result) {
			Logger.warn(logTag, "App too old for android version please upgrade  from GooglePlay");
		}

		return result;
	}

	private static boolean isVersionSupported() {
		return AppHelper.SdkCheck.isSdkSupported();
	}

	/**
	 * The first call only records the time and returns false. Later calls return true once more
	 * than 86,400,000 ms have passed, and move the stamp forward. For example, a stamp at T and a
	 * call at T+25h return true.
	 */
	private boolean shouldPurge() {
		try {
			long purgeTime = preferences.getLong("purge_time", 0);
			if (purgeTime == 0) {
				preferences.edit().putLong("purge_time", System.currentTimeMillis()).apply();
			} else {
				if (System.currentTimeMillis() - purgeTime > 24 * 60 * 60 * 1000L) {
					preferences.edit().putLong("purge_time", System.currentTimeMillis()).apply();
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Purge notifications older than 14 days
	 */
	private void purgeOldData() {
		final Runnable runnable = new Runnable() {
			public void run() {
				// 14 days is 1,209,600,000 ms, measured against each row's date at the moment that
				// row is read.
				final long deleteAge = 14 * 24 * 60 * 60 * 1000L;

				final String[] projection = { "_id", "date", "spam_status" };
				final ContentResolver resolver = getContentResolver();
				Cursor cursor = null;
				int status;
				long date;
				String id;
				try {
					cursor = getContentResolver().query(MailProvider.notificationUri, projection, null, null, null);
					while (cursor != null && cursor.moveToNext()) {
						status = cursor.getInt(cursor.getColumnIndex("spam_status"));
						// Rows with status 4 or 8 are skipped whatever their age.
						if (status == 4 || status == 8) {
							// Items with these spam states are never purged
							continue;
						}
						id = cursor.getString(cursor.getColumnIndex("_id"));
						date = cursor.getLong(cursor.getColumnIndex("date"));
						if (System.currentTimeMillis() - date > deleteAge) {
							// Rows are deleted one at a time by _id, and any result other than
							// exactly one deleted row is logged.
							if (resolver.delete(MailProvider.notificationUri, "_id=?", new String[] { id }) != 1) {
								Log.e(logTag, "purge of item failed: " + id);
							}
						}
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}
		};

		final Thread t = new Thread(runnable);
		t.start();
	}
}
