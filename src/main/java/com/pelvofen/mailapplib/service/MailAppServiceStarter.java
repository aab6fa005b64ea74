/*
 * Receives system and app broadcasts and turns each action into a start of MailAppService with a
 * matching action, or a start of the environment service. Most branches build a fresh explicit
 * intent and pass it to sendToMailService, which takes a wake lock before starting the service.
 * Battery broadcasts are forwarded only when the level differs from the last one seen, tracked in
 * a static field. Export and import run on background threads. A build with IS_EXPORT_SOURCE
 * exports and then broadcasts the import action, which only a build without that flag acts on. Any
 * action that no branch matches still starts the service with the boot action.
 */
package com.pelvofen.mailapplib.service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.obtetra.battery.BatteryUtils;
import com.pelvofen.mailapplib.AppConstants;
import com.pelvofen.mailapplib.AppHelper;
import com.pelvofen.mailapplib.BackupTransfer;
import com.pelvofen.mailapplib.logging.Logger;
import com.pelvofen.mailapplib.provider.MailProvider;

import java.io.File;

public class MailAppServiceStarter extends BroadcastReceiver {
	
	private static final String TAG = MailAppServiceStarter.class.getName();

	private static long lastRunTime = 0L;
	/**
	 * Static so the last forwarded level survives across receiver instances, since the system may
	 * create a new one per broadcast; -1 makes the first differing reading count as a change.
	 */
	private static int lastBatteryLevel = -1;

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();
		// An intent without an action is logged and dropped here, rather than reaching the boot
		// start in the final else.
		if (action == null) {
			Log.w(TAG, "MailAppServiceStarter(): action null");
			return;
		}
		if (action.equals(Intent.ACTION_BOOT_COMPLETED) 
				|| action.equals("android.intent.action.QUICKBOOT_POWERON") 
				|| action.equals("android.intent.action.QUICKBOOT_POWERON")) {
			Log.d(TAG, "MailAppServiceStarter(): INTENT_BOOT");
			startBootService(context);
		}
		else if (action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
			Uri data = intent.getData();
			String pkgName = data.getSchemeSpecificPart();
			// PACKAGE_REPLACED arrives for any package; only a replacement of this app's own
			// package refreshes the service.
			if (pkgName.equals(context.getPackageName())) {
				Logger.info(TAG, "App Upgraded: Restarting service");
				forwardRefresh(context);
			}
		}
		else if (action.equals("android.os.action.DEVICE_IDLE_MODE_CHANGED")) {
			checkPowerState(context);
		}
		else if(action.equals(Intent.ACTION_SCREEN_ON)){
			handleScreenOn(context);
		}
        else if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
			Log.d(TAG, "MailAppServiceStarter(): INTENT_BATTERY_CHANGED");
			handleBatteryChanged(context, intent);
        }
        else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
        	handleConnectivityChange(context);
        }
        else if (action.equals(AppConstants.actionPlay)) {
			Log.d(TAG, "MailAppServiceStarter(): INTENT_PLAY");
			forwardPlay(context, intent);
		}
        else if (action.equals(AppConstants.actionStopPlay)) {
			Log.d(TAG, "MailAppServiceStarter(): INTENT_STOP_PLAY");
			forwardStopPlay(context);
		}
        else if (action.equals(AppConstants.actionRepeatNotification)) {
			Log.d(TAG, "MailAppServiceStarter(): INTENT_REPEAT_NOTIFICATION");
			forwardRepeatNotification(context, intent);
		}
        else if (action.equals(AppConstants.actionStopRepeatNotification)) {
			Log.d(TAG, "MailAppServiceStarter(): INTENT_STOP_PLAY");
			forwardStopRepeat(context);
		}
		else if (action.equals(AppConstants.ACTION_PAUSE_ALERT)) {
			forwardPauseAlert(context);
		}
		else if (action.equals(AppConstants.ACTION_REFRESH)) {
			forwardRefresh(context);
		}
		else if (action.equals(AppConstants.ACTION_CHECK)) {
			forwardCheck(context);
		}
		else if (action.equals(AppConstants.ACTION_RESTART_SERVICE)) {
			restartService(context);
		}
		else if (action.equals(AppConstants.actionServiceScan)) {
			forwardScheduledScan(context);
		}
		else if (action.equals(AppConstants.ACTION_SYNC_AND_START)) {
			forwardSyncAndStart(context);
		}
		else if (action.equals(AppConstants.ACTION_NOTIFY_ACCOUNT)) {
			forwardNotifyAccount(context);
		}
		else if (action.equals(AppConstants.actionPingEnv)) {
			requestEnvService(context);
		}
		else if (action.equals(AppConstants.ACTION_NEW_SMS)) {
			// Forwards the received intent itself, so its action and extras reach the service
			// unchanged.
			forwardIntent(context, intent);
		}
		else if (action.equals(AppConstants.actionOpenEmail)) {
			final Bundle extras = intent.getExtras();
			// Bundle.getInt returns 0 when account_id is absent.
			final int accountId = extras.getInt("account_id");
			final String sender = extras.getString("package");
			startAccountActivity(context, accountId, sender);
		}
		else if (action.equals(AppConstants.actionExport) && AppConstants.IS_EXPORT_SOURCE) {
			restartInBackground(context);
		}
		else if (action.equals(AppConstants.actionImport) && !AppConstants.IS_EXPORT_SOURCE) {
			resetDefaultProfile(context);
		}
		else {
			Log.w(TAG, "MailAppServiceStarter(): Unknown Intent Action: " + action);
			// Even an unexpected broadcast brings the service up with the boot action.
			startBootService(context);
		}
	}
	
	/**
	 * Exports on a new thread so onReceive returns at once. The import broadcast is sent only if
	 * exportData returns without throwing; any exception is printed and dropped.
	 */
	private void restartInBackground(final Context context) {
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// Export
				try {
					BackupTransfer.exportData(context, 6);
					final Intent intent = new Intent(AppConstants.actionImport);
					context.sendBroadcast(intent);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		};
		final Thread thread = new Thread(runnable);
		thread.start();
	}
	
	/**
	 * On a new thread, imports from export.ent at the external storage root, deletes that file,
	 * then tidies up the profiles named Default.
	 */
	private void resetDefaultProfile(final Context context) {
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// Import
				final String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/export.ent";
				BackupTransfer.importData(context, path);
				
				// Delete the file
				final File existingFile = new File(path);
				final boolean deleted = existingFile.delete();
				Logger.debug(TAG, "Existing file deleted? " + deleted);
				
				// Reset the default profile
				final ContentResolver resolver = context.getContentResolver();
				Cursor profileCur = null;
				try {	
					// find Default profile
					profileCur = resolver.query(MailProvider.profileUri, null, "name=?", 
							new String[] { "Default" }, null);
					
					if (profileCur != null) {
						// Acts only when exactly two Default profiles exist: the first in cursor
						// order is deleted and the second is stored as active_profile_id. With
						// none, one or more than two, nothing changes.
						if (profileCur.getCount() == 2) {
							// old default
							profileCur.moveToFirst();
							final int id1 = profileCur.getInt(profileCur.getColumnIndex("_id"));
							
							// delete old default
							final int numRows = resolver.delete(MailProvider.profileUri, "_id=?", 
									new String[] { Integer.toString(id1) });
							// A delete count other than 1 is only logged; the second row is still
							// made the active profile.
							if(1 != numRows) {
								Log.e(TAG, "Delete failed: " + id1);
							}
							
							// new default
							profileCur.moveToNext();
							final int id2 = profileCur.getInt(profileCur.getColumnIndex("_id"));
							
							final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
							// apply writes the preference asynchronously, so the thread does not
							// wait on disk.
							prefs.edit().putInt("active_profile_id", id2).apply();
						}
					}
				}
				finally {
					if (profileCur != null) {
						profileCur.close();
					}
				}
			}
		};
		final Thread thread = new Thread(runnable);
		thread.start();
	}

	private void startAccountActivity(final Context context, final int accountId, final String sender) {
		try {
			int threadId = -1;
			boolean showPop = false;
			// threadId -1 and showPop false are passed as-is to buildEmailIntent; a failure to
			// build or start the activity is printed and swallowed.
			final Intent emailIntent = AppHelper.buildEmailIntent(context, accountId, sender, threadId, showPop);
			context.startActivity(emailIntent);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Forwards a check only when an active network is connected or connecting; no network, or a
	 * disconnected one, is just logged.
	 */
	private void handleConnectivityChange(final Context context) {
        Logger.debug(TAG, "Connectivity change");
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetInfo == null) {
        	Logger.info(TAG, "No network");
        }
        else {
        	final boolean isConnected = activeNetInfo.isConnectedOrConnecting();
        	if (!isConnected) {
        		Logger.info(TAG, "Network not connected or connecting");
        	}
        	else {
        		forwardCheck(context);
            	final String netType = networkTypeName(activeNetInfo.getType());
            	Logger.info(TAG, "Network gained: " + netType);
        	}
        }
	}

    /**
     * The service gets actionServiceBoot, then startEnvService runs, which starts the environment
     * service only below Android O.
     */
    private void startBootService(final Context context) {
		final Intent intent = new Intent();
		intent.setAction(AppConstants.actionServiceBoot);
		intent.setComponent(new ComponentName(context, MailAppService.class));
		sendToMailService(context, intent);
        startEnvService(context);
	}

	/**
	 * Uses PowerManager calls available from API 23. Apart from logging, the only effect is a
	 * forwarded check when the device is not in idle mode.
	 */
	private void checkPowerState(final Context context) {
		final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		final boolean inPowerSaving = powerManager.isDeviceIdleMode();
		if (inPowerSaving) {
			Logger.warn(TAG, "Warning: Device in power saving mode - cpu and network access restrictions in force");
		}

		final String packageName = context.getPackageName();
		final boolean ignoringOptimizations = powerManager.isIgnoringBatteryOptimizations(packageName);
		if (!ignoringOptimizations) {
			Logger.warn(TAG, "Warning: App optimized: Device Settings -> Battery and Optimizations -> Menu -> Apps [Optimizing the app blocks email notifications unless the app is opened regularly]");
		}

		if(!powerManager.isInteractive()) Logger.info(TAG, "Device not actively being used");

		if( powerManager.isPowerSaveMode() ) Logger.info(TAG, "Device saving power in the pre-doze mode stand-by");

		if(!powerManager.isWakeLockLevelSupported(PowerManager.PARTIAL_WAKE_LOCK)) Logger.info(TAG, "Partial wakelocks not supported");

		// check unless the device is dozing
		if (!inPowerSaving) {
			forwardCheck(context);
		}
	}
    
    private void handleScreenOn(final Context context){
		Logger.info(TAG,"Device screen turned ON");
        forwardCheck(context);
    }
	
	/**
	 * Copies only the extras into a new intent, which then carries the play action and the service
	 * component.
	 */
	private void forwardPlay(final Context context, final Intent intent) {
		final Intent copy = new Intent();
		copy.putExtras(intent.getExtras());
		copy.setAction(AppConstants.actionPlay);
		copy.setComponent(new ComponentName(context, MailAppService.class));
		sendToMailService(context, copy);
	}

	private void forwardStopPlay(final Context context) {
		final Intent intent = new Intent();
		intent.setAction(AppConstants.actionStopPlay);
		intent.setComponent(new ComponentName(context, MailAppService.class));
		sendToMailService(context, intent);
	}

	private void forwardRepeatNotification(final Context context, final Intent intent) {
		final Intent copy = new Intent();
		copy.putExtras(intent.getExtras());
		copy.setAction(AppConstants.actionRepeatNotification);
		copy.setComponent(new ComponentName(context, MailAppService.class));
		sendToMailService(context, copy);
	}

	private void forwardStopRepeat(Context context) {
		final Intent intent = new Intent();
		intent.setAction(AppConstants.actionStopRepeatNotification);
		intent.setComponent(new ComponentName(context, MailAppService.class));
		sendToMailService(context, intent);
	}

	private void forwardPauseAlert(Context context) {
		final Intent intent = new Intent();
		intent.setAction(AppConstants.ACTION_PAUSE_ALERT);
		intent.setComponent(new ComponentName(context, MailAppService.class));
		sendToMailService(context, intent);
	}

	private void forwardRefresh(Context context) {
		final Intent intent = new Intent();
		intent.setAction(AppConstants.ACTION_REFRESH);
		intent.setComponent(new ComponentName(context, MailAppService.class));
		sendToMailService(context, intent);
	}

	private void forwardCheck(Context context) {
		final Intent intent = new Intent();
		intent.setAction(AppConstants.ACTION_CHECK);
		intent.setComponent(new ComponentName(context, MailAppService.class));
		sendToMailService(context, intent);
	}

	private void forwardScheduledScan(Context context) {
		Logger.info(TAG, "Scheduled scan");
		final Intent intent = new Intent();
		intent.setAction(AppConstants.actionServiceScan);
		intent.setComponent(new ComponentName(context, MailAppService.class));
		sendToMailService(context, intent);
	}

	/**
	 * Behaves the same as the sync-and-start action: the service gets ACTION_SYNC_AND_START and
	 * the environment service is started.
	 */
	private void restartService(Context context) {
		forwardSyncAndStart(context);
	}

	private void forwardSyncAndStart(Context context) {
		final Intent intent = new Intent();
		intent.setAction(AppConstants.ACTION_SYNC_AND_START);
		intent.setComponent(new ComponentName(context, MailAppService.class));
		sendToMailService(context, intent);
        startEnvService(context);
	}

	private void forwardNotifyAccount(Context context) {
		final Intent intent = new Intent();
		intent.setAction(AppConstants.ACTION_NOTIFY_ACCOUNT);
		intent.setComponent(new ComponentName(context, MailAppService.class));
		sendToMailService(context, intent);
	}

	private void requestEnvService(final Context context) {
        startEnvService(context);
	}

	private void forwardIntent(Context context, Intent intent) {
		intent.setComponent(new ComponentName(context, MailAppService.class));
		sendToMailService(context, intent);
	}

	/**
	 * Forwards the level only when it differs from lastBatteryLevel. Example: readings 80, 80, 79
	 * send 80 and then 79, skipping the repeat. Exceptions from reading or sending are printed and
	 * swallowed.
	 */
	private synchronized void handleBatteryChanged(Context context, Intent intent) {
        try {
	        final int newBatteryLevel = BatteryUtils.getBatteryLevel(intent);
	        if (newBatteryLevel != lastBatteryLevel) {
				lastBatteryLevel = newBatteryLevel;
				Intent batteryIntent = new Intent();
				batteryIntent.putExtra(AppConstants.extraBatteryLevel, newBatteryLevel);
				batteryIntent.setAction(AppConstants.actionServiceBatteryChanged);
				batteryIntent.setComponent(new ComponentName(context, MailAppService.class));
				sendToMailService(context, batteryIntent);
	        }
        } catch (Exception e) {
        	e.printStackTrace();
        }
	}

	/**
	 * Sends the intent to MailAppService after acquiring a wake lock.
	 */
	private static void sendToMailService(Context context, Intent intent) {
		// Replaces any component the caller set with this service, named by package and class
		// name.
		intent.setComponent(new ComponentName(context.getPackageName(), MailAppService.class.getName()));
		// The wake lock is taken before the start so the CPU can stay awake while the start is
		// delivered.
		MailAppService.acquireWakeLock(context, "account change");
		// ContextCompat calls startForegroundService on Android O and later and startService below
		// it.
		android.support.v4.content.ContextCompat.startForegroundService(context, intent);
	}
	
	/**
	 * Starts the MailAppEnvService (below Android O only).
	 */
	private static void startEnvService(final Context context) {
        final Intent newIntent = new Intent(context, MailAppEnvService.class);
		// From O on nothing is started; on older versions a failed start is printed and ignored.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			try {
				context.startService(newIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Readable name for the connectivity log only; any type not listed yields "unknown".
	 */
	private String networkTypeName(int type) {
		switch (type) {
		case ConnectivityManager.TYPE_BLUETOOTH:
			return "TYPE_BLUETOOTH";
		case ConnectivityManager.TYPE_ETHERNET:
			return "TYPE_ETHERNET";
		case ConnectivityManager.TYPE_MOBILE:
			return "TYPE_MOBILE";
		case ConnectivityManager.TYPE_WIFI:
			return "TYPE_WIFI";
		case ConnectivityManager.TYPE_WIMAX:
			return "TYPE_WIMAX";
		default:
			break;
		}
		return "unknown";
	}

}
