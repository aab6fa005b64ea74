/*
 * Decides whether a low-battery alert should fire and raises it, using the stored battery level
 * and the rows of the battery-alert table in MailProvider. A fired alert can wake the screen, post
 * a tray notification, show a popup, send accessory alerts and schedule a sound through
 * SoundAlertManager. Each check works on the table in three steps: rows below the current level
 * are re-armed (active=1), the armed rows are read in ascending triggerLevel order, and once one
 * is reached the reached rows are disarmed. This makes each alert fire once per drop. The level
 * comes from the sticky battery broadcast in startBatteryMonitoring or from setBatteryLevel, and
 * every check ends by calling the AlertCallback.
 */
package com.pelvofen.mailapplib.service;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.preference.PreferenceManager;
import android.util.Log;

import com.obtetra.battery.BatteryUtils;
import com.pelvofen.mailapplib.AppHelper;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.androidnotification.AccessoryNotifier;
import com.pelvofen.mailapplib.provider.MailProvider;

class BatteryAlertChecker {
	
	private static final String TAG = SharedPreferences.OnSharedPreferenceChangeListener.class.getName();
				
	/**
	 * A null projection makes the query return every column of the alert table, which
	 * cursorRowToContentValues later copies in full.
	 */
	private static final String[] projection = null;
	
	/**
	 * Called once at the end of every runAlertCheck, from its finally block, whether an alert
	 * fired, alerts were off, or an exception escaped.
	 */
	public static interface AlertCallback {
		public abstract void onCheckFinished();
	}	
	
	private final SharedPreferences prefs;
	
	private final ContentResolver resolver;
	
	/**
	 * Shared by activateAlerts and deactivateAlerts; each clears it before filling it, so no
	 * column from the other update carries over.
	 */
	private final ContentValues values;
	
	private final AlertCallback listener;
	
	private final SoundAlertManager dispatcher;
	
	/**
	 * True for the span of runAlertCheck; checkAlerts skips a new check while it is set, and
	 * volatile makes the write visible to isChecking on other threads.
	 */
	private volatile boolean checking;
	
	/**
	 * Compared against each row's triggerLevel by both SQL updates and hasTriggeredAlert, so it
	 * must be set before checkAlerts is called.
	 */
	private int batteryLevel;
		
	private Intent batteryIntent;
	
	private MailAppServiceStarter receiver;
	
	public BatteryAlertChecker(final Context context, final AlertCallback listener) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		resolver = context.getContentResolver();
		values = new ContentValues();
		this.listener = listener;
		dispatcher = SoundAlertManager.getInstance(context);
	}
	
	/**
	 * Calling registerReceiver with a null receiver returns the last sticky ACTION_BATTERY_CHANGED
	 * intent without registering anything, which gives the starting level. The
	 * MailAppServiceStarter registered next forwards later changes to MailAppService rather than
	 * to this object. Within this class, only setBatteryLevel updates the level after this.
	 */
	public void startBatteryMonitoring(final Context context) {
		batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		batteryLevel = BatteryUtils.getBatteryLevel(batteryIntent);
		final IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		receiver = new MailAppServiceStarter();
		context.registerReceiver(receiver, filter);
	}

	/**
	 * Must follow startBatteryMonitoring, which creates the receiver removed here.
	 */
	public void stopBatteryMonitoring(final Context context) {
		context.unregisterReceiver(receiver);
	}
	
	public boolean isChecking() {
		return checking;
	}
	
	public void setBatteryLevel(final int level) {
		this.batteryLevel = level;
	}
	
	public void checkAlerts(Context context) {
    	if (!checking) { // Only run if not already checking
    		runAlertCheck(context);
    	}
	}
	
	private void runAlertCheck(Context context) {
				
        Cursor cur = null;
        try {
        	// Set inside the try so the finally block resets it and notifies the listener on every
        	// path, including an exception from the provider.
        	checking = true;
        	final boolean alertsEnabled = prefs.getBoolean("alerts_enabled", true);
          	if (!alertsEnabled) {
          		Log.i(TAG, "stopping check -- alerts not enabled");
            } else if (AppHelper.isDoNotDisturbActive(prefs)) {
            	Log.i(TAG, "stopping check -- do not disturb set");
            	checking = false;
            } else {
            	// Activate
            	activateAlerts();
                // Reads armed rows only, lowest triggerLevel first; hasTriggeredAlert relies on
                // this order to stop on the closest alert that has been reached.
                cur = queryActiveAlerts();
                if (cur != null && cur.getCount() > 0) {
    	        	// Process triggered
                    final boolean triggered = processAlerts(context, cur);
    	        	// Deactivate
                    if (triggered) {
                    	// Runs only after an alert was reached. It disarms every armed row at or
                    	// above the current level, so those rows stay silent until the battery
                    	// climbs past them and activateAlerts re-arms them.
                    	deactivateAlerts();
                    }
                }
            }
        } finally {
            if (cur != null) cur.close();
            checking = false;
            listener.onCheckFinished();
        }
	
	}
	
	private Cursor queryActiveAlerts() {
		final String sortOrder = "triggerLevel ASC";
    	final String whereStr = "active=1";		
		final Cursor cur = resolver.query(
				MailProvider.batteryAlertUri,
				projection, whereStr, null, sortOrder);
		return cur;	
	}
	
	/**
	 * Re-arms rows whose triggerLevel is strictly below the current level and runs before the
	 * query. Example: at level 25, an alert for 20 that fired earlier becomes active again, while
	 * one for 30 is left unchanged.
	 */
	private void activateAlerts() {
    	values.clear();
		values.put("active", 1);
		MailProvider.initUris();
        final int rows = resolver.update(
				MailProvider.batteryAlertUri,
				values,
        		"triggerLevel<? AND active!=1",
        		new String[] { Integer.toString(batteryLevel) });
        Log.i(TAG, "Num battery alerts updated to active: " + rows);
	}
	
	private void deactivateAlerts() {
    	values.clear();
		values.put("active", 0);
        resolver.update(
        		MailProvider.batteryAlertUri,
        		values,
        		"triggerLevel>=? AND active=1",
				new String[] { Integer.toString(batteryLevel) });		
	}
	
	/**
	 * Returns true whenever an armed row has been reached, even when the row or alerts_enabled
	 * turns alerts off, so the caller still disarms it. All outputs use the cursor's current row,
	 * where hasTriggeredAlert stopped.
	 */
	private boolean processAlerts(Context context, Cursor cur) {
    	final boolean triggered = hasTriggeredAlert(cur);
    	if (!triggered) {
    		return false;
    	}
    	final int enabledCode = cur.getInt(cur.getColumnIndex("enabled"));
    	final boolean enabled = (
    			prefs.getBoolean("alerts_enabled", true)
    			&& (enabledCode == 1));
        if (enabled) {
        	AppHelper.wakeScreen(context);
			final int triggerLevel = cur.getInt(cur.getColumnIndex("triggerLevel"));
			final int overrideNotificationsCode = cur.getInt(cur.getColumnIndex("overrideNotifications"));
			final boolean overrideNotificationsEnabled = (overrideNotificationsCode == 1);
			// master_switch suppresses the tray, the popup and the scheduled sound, but accessory
			// alerts below are sent regardless of it.
			final boolean masterSwitchEnabled = prefs.getBoolean("master_switch", false);
			final int showSystemTrayCode = cur.getInt(cur.getColumnIndex("showSystemTray"));
			final boolean showSystemTrayEnabled = (showSystemTrayCode == 1);
			final boolean shouldShowSystemTray = AppHelper.shouldShowSystemTray(context, overrideNotificationsEnabled, showSystemTrayEnabled);
			if (shouldShowSystemTray && !masterSwitchEnabled) {
				showBatteryNotification(context, triggerLevel);
			}	
			final String tickerText = String.format(context.getString(R.string.battery_notification_ticker_text), triggerLevel);
			int showPopupCode = cur.getInt(cur.getColumnIndex("showPopup")); 
			final boolean showPopupEnabled = (showPopupCode == 1);
			final boolean shouldShowPopup = AppHelper.shouldShowPopup(context, overrideNotificationsEnabled, showPopupEnabled);
			if (shouldShowPopup && !masterSwitchEnabled) {
	        	final String title = context.getString(R.string.battery_notification_title);
	        	final String messageBody = "";
	        	final int popupDelay = 0;
	        	final String alert = "";
	        	final int priority = 2;
	        	AppHelper.showPopup(context, -1, title, messageBody, tickerText, "", popupDelay, alert, priority);
			}					
			boolean accessory = cur.getInt(cur.getColumnIndex("showAccessory")) == 1;
			if (AppHelper.shouldShowAccessory(context, overrideNotificationsEnabled, accessory)) {
				AccessoryNotifier.sendPebbleAlert(context, context.getString(R.string.battery_notification_title), tickerText);
				AccessoryNotifier.sendSonyAlert(context, context.getString(R.string.battery_notification_title), tickerText);
				AccessoryNotifier.sendLiveViewAlert(context, context.getString(R.string.battery_notification_title), tickerText);
				// Accessory vibration pattern from preferences, defaulting to 500, 500 and 3 when
				// unset.
				final int vibrateLength = prefs.getInt("vibrate", 500);
				final int offTime = prefs.getInt("pause", 500);
				final int numCycles = prefs.getInt("cycles", 3);
				AccessoryNotifier.sendMetaWatchAlert(context, context.getString(R.string.battery_notification_title), tickerText, vibrateLength, offTime, numCycles);
				AccessoryNotifier.sendMotoActvAlert(context, context.getString(R.string.battery_notification_title), tickerText);
				String senderId = "-1";
				AccessoryNotifier.sendToqAlert(context, senderId, context.getString(R.string.battery_notification_title), "", tickerText);
			}
			final ContentValues alertValues = new ContentValues();
			// Copies every column of the reached row for the sound scheduler.
			DatabaseUtils.cursorRowToContentValues(cur, alertValues);
			if (!masterSwitchEnabled) {
				final MailProvider.VibrateStore vibrateStore = null;
				final ContentValues vibrateValues = vibrateStore.readVibrate(context, cur.getString(cur.getColumnIndex("vibrateId")));
				dispatcher.scheduleOverrideAlert(alertValues, vibrateValues, tickerText);			
			}
        } else {
			Log.i(TAG, "ALERTS_ENABLED: false");
        }
        return true;	
	}
	
	/**
	 * Rewinds to before the first row so each call scans from the start, and leaves the cursor on
	 * the first row with batteryLevel <= triggerLevel. Example: with armed rows 10, 20 and 30 at
	 * level 15, the scan stops on 20 because 15 <= 10 fails. At level 35, no row matches and the
	 * method returns false.
	 */
	private boolean hasTriggeredAlert(final Cursor cur) {
		cur.moveToPosition(-1);
    	while (cur.moveToNext()) {
				final int triggerLevel = cur.getInt(cur.getColumnIndex("triggerLevel"));
				if (batteryLevel <= triggerLevel) {
					return true;
				}
    	}
    	
    	return false;
	}
	
	private void showBatteryNotification(final Context context, final int triggerLevel) {
        // The appended %% becomes a literal percent sign after whatever the resource format
        // produces for triggerLevel.
        final String tickerText = String.format(context.getString(R.string.battery_notification_ticker_text) + "%%", triggerLevel);
        AppHelper.showNotification(context, 32, tickerText, context.getString(R.string.battery_notification_title), tickerText);
	}
}
