/*
 * Keeps running totals of wifi and cellular bytes in the default shared preferences and raises
 * data-usage alerts from the rows of the data table. It works by turning the device-wide traffic
 * counters into deltas against stored bases. startUpdate runs updateTrafficStats on a new thread.
 * That method first checks whether a monthly plan reset is due, then adds the new traffic, saves
 * the current counters as the next bases and hands the cellular total to checkTriggers. The update
 * and resetStats are both static synchronized, so they never interleave. An alert row is marked
 * triggered once it fires and stays quiet until a reset clears the flag.
 */
package com.pelvofen.mailapplib.service;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.TrafficStats;
import android.preference.PreferenceManager;
import android.util.Log;

import com.pelvofen.mailapplib.AppHelper;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.androidnotification.AccessoryNotifier;
import com.pelvofen.mailapplib.logging.Logger;
import com.pelvofen.mailapplib.provider.MailProvider;

import java.util.Calendar;

public class DataUsageTracker {
	
    private static final String TAG = "DataUsageTracker";
	
	/**
	 * Single static listener shared by every caller; it is called after each background update
	 * ends, whether or not the update threw, and clearListener drops it.
	 */
	private static UsageListener listener;
	
	public interface UsageListener {
		public void onUsageChanged();
	}
	
	public static void clearListener() {
		listener = null;
	}
	
	/**
	 * True from the moment startUpdate accepts a request until its worker finishes; volatile so
	 * the check in startUpdate and isRunning see the worker's write.
	 */
	private static volatile boolean running;
	/**
	 * Set while a startReset thread is pending so that repeat requests are ignored until that
	 * reset finishes.
	 */
	private static boolean resetPending;

	/**
	 * Starts a background update of the traffic statistics unless one is already running.
	 * The listener, if set, is notified when the update has finished.
	 * 
	 * @param context
	 */
	public static void startUpdate(final Context context) {
		// running is set here on the caller's thread, so a second call made before the worker
		// starts is also skipped.
		if (running) return;
		running = true;
		Runnable t = new Runnable() {
			
			@Override
			public void run() {
				try {
					updateTrafficStats(context);
				} finally {
					// Cleared in finally so that an exception in the update does not leave running
					// at true and block later updates; the listener is then called on the worker
					// thread.
					running = false;
					if (listener != null) {
						listener.onUsageChanged();
					}
				}
			} 
		};
		
		Thread th = new Thread(t);
		th.start();
	}
	
	/** Adds the traffic since the stored bases to the wifi and cellular usage,
	 * stores the new bases and checks the data triggers.
	 * 
	 * @param context
	 */
	static synchronized private void updateTrafficStats(final Context context) {
		
		// The plan reset runs first so that, when a new period has begun, the totals and bases
		// restart before this update's deltas are added.
		checkPlanReset(context);
		
		long total = TrafficStats.getTotalRxBytes();
		long totalTx = TrafficStats.getTotalTxBytes();
		// A value of -1 means no counters are available; the update then stops without touching
		// stored totals or checking triggers.
		if (total == -1 || totalTx == -1) {
			Logger.warn(TAG, "Device does not support traffic statistics");
			return;
		}
		long mobileReceived = TrafficStats.getMobileRxBytes();
		long mobileTransmitted = TrafficStats.getMobileTxBytes();
		// Without cellular counters both mobile values become 0, so the cellular delta is 0 and
		// all traffic counts as wifi.
		if (mobileReceived == -1 || mobileTransmitted == -1) {
			Logger.warn(TAG, "Device does not support cellular traffic statistics");
			mobileReceived = 0;
			mobileTransmitted = 0;
		}
		SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
		
		long totalBase = shared.getLong("traffic_stats_total_base", 0);
		long totalBaseReceived = shared.getLong("traffic_stats_mobile_base", 0);
		
		long totalBaseTx = shared.getLong("traffic_stats_total_transmit_base", 0);
		long totalBaseTransmitted = shared.getLong("traffic_stats_mobile_transmit_base", 0);
		
		// Each base is the counter saved by the previous update or reset; correctBase drops it to
		// 0 if the counter is now smaller.
		totalBase = correctBase(context, totalBase, total, "traffic_stats_total_base");
		totalBaseReceived = correctBase(context, totalBaseReceived, mobileReceived, "traffic_stats_mobile_base");
		
		totalBaseTx = correctBase(context, totalBaseTx, totalTx, "traffic_stats_total_transmit_base");
		totalBaseTransmitted = correctBase(context, totalBaseTransmitted, mobileTransmitted, "traffic_stats_mobile_transmit_base");
		
		// Example: received 1,500 against base 1,000 and sent 300 against base 200 gives 600 new
		// bytes; mobile received 300 against 100 and sent 150 against 50 gives 300 cellular, so
		// wifi gets 600 - 300 = 300.
		long newWifi = total - totalBase + totalTx - totalBaseTx;
		long newCellular = mobileReceived - totalBaseReceived +
				mobileTransmitted - totalBaseTransmitted;
		
		// The device totals include cellular traffic, so the cellular share is taken out before
		// the stored running totals are added.
		newWifi -= newCellular;
		newWifi += shared.getLong("wifi_usage", 0);
		newCellular += shared.getLong("cellular_usage", 0);
		
		SharedPreferences.Editor editor = shared.edit();
		editor.putLong("cellular_usage", newCellular);
		editor.putLong("wifi_usage", newWifi);
		
		// The current counters become the next bases, so the same bytes are not counted twice.
		editor.putLong("traffic_stats_total_base", total);
		editor.putLong("traffic_stats_mobile_base", mobileReceived);
		
		editor.putLong("traffic_stats_total_transmit_base", totalTx);
		editor.putLong("traffic_stats_mobile_transmit_base", mobileTransmitted);
		editor.apply();
		
		// Triggers are tested against the running cellular total, sent data included, not just
		// this update's delta.
		checkTriggers(context, newCellular);
	}
	
	/**
	 * When the stored base exceeds the current counter, for instance because the counters started
	 * again from zero, returns 0 and writes 0 under statName so that the whole counter counts as
	 * new traffic; otherwise returns the base unchanged.
	 */
	private static long correctBase(Context context, long base, long value, String statName) {
		if (base > value) {
			base = 0;
			Logger.warn(TAG, "Warning network base statistics not correct");
			SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor edit = shared.edit();
			edit.putLong(statName, 0);
			edit.apply();
		}
		return base;
	}
	
	public static boolean isRunning() {
		return running;
	}

	/**
	 * Scans rows not yet triggered. For each enabled row whose level is reached, it raises the
	 * alerts that the row's flags allow and then marks the row triggered. Any exception ends the
	 * scan with a log entry, and the cursor is closed in finally.
	 */
	private static void checkTriggers(final Context context, long newCellular) {
		//INCLUDING the TRANSMITTED DATA
		SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
		ContentResolver cr = context.getContentResolver();
		SoundAlertManager alertManager = SoundAlertManager.getInstance(context);
		Cursor c = null;
		try {
			c = cr.query(MailProvider.dataUri, null, 
			        "triggered=0", 
			        null, null);
			while (c != null && c.moveToNext()) {
			    String id = c.getString(c.getColumnIndex("_id"));
			    int triggerType = c.getInt(c.getColumnIndex("triggerType"));
			    int trigger = c.getInt(c.getColumnIndex("triggerLevel"));
				boolean enabled = c.getInt(c.getColumnIndex("enabled"))==1;
				// If alerts_enabled is false, a matching row is only logged and stays untriggered,
				// so it is tested again on the next update.
				if (enabled && isTriggered(context, triggerType, trigger, newCellular)) {
					if (shared.getBoolean("alerts_enabled", true)) {
					    
					    AppHelper.wakeScreen(context);
					    
                        // master_switch suppresses the tray notification, popup and sound alert,
                        // but the screen wake and the accessory alerts still happen.
                        boolean isMaster = shared.getBoolean("master_switch", false);
					    
						boolean globalOverride = c.getInt(c.getColumnIndex(
						        "overrideNotifications")) == 1;
						// The row's overrideNotifications flag and its per-channel flag go to
						// AppHelper, and the channel is used only when that call returns true.
						if (AppHelper.shouldShowSystemTray(context, globalOverride, 
						            c.getInt(c.getColumnIndex("showSystemTray")) == 1)) {
							if (!isMaster) notifyCellularUsage(context, triggerType, trigger);
						}
						String text = buildUsageMessage(context, triggerType, trigger);
						if (AppHelper.shouldShowPopup(context, globalOverride, 
						            c.getInt(c.getColumnIndex("showPopup")) == 1)) {
						    if (!isMaster) AppHelper.showPopup(context, -1, 
    		                            context.getString(R.string.data_notification_title), "",
    		                            text, "", 0, "", 3);
						}
						if (AppHelper.shouldShowAccessory(context, globalOverride, 
						            c.getInt(c.getColumnIndex("showAccessory")) == 1)) {
					    
					        
    						AccessoryNotifier.sendPebbleAlert(context,
    								context.getString(R.string.data_notification_title), 
    								text);
    						AccessoryNotifier.sendSonyAlert(context, 
    								context.getString(R.string.data_notification_title), 
    								text);
    						AccessoryNotifier.sendLiveViewAlert(context, 
    								context.getString(R.string.data_notification_title), 
    								text);
    						// Timing for one accessory alert comes from preferences, defaulting to
    						// 500, 500 and 3.
    						int vibrate = shared.getInt("vibrate", 500);
    						int pause = shared.getInt("pause", 500);
    						int cycles = shared.getInt("cycles", 3);
    						AccessoryNotifier.sendMetaWatchAlert(context, 
    								context.getString(R.string.data_notification_title), 
    								text, vibrate, pause, cycles);
    						AccessoryNotifier.sendMotoActvAlert(context, 
    								context.getString(R.string.data_notification_title), 
    								text);
    						AccessoryNotifier.sendToqAlert(context, "-1",
    								context.getString(R.string.data_notification_title), 
    								"", text);
						}
						ContentValues cv = new ContentValues();
						// The whole row is copied before cv is cleared and reused for the update,
						// so the sound alert receives every column of the trigger.
						DatabaseUtils.cursorRowToContentValues(c, cv);
						if (!isMaster) {
						    alertManager.scheduleAlertWithVolume(cv, 
						        MailProvider.VibrateStore.readVibrate(context, c.getString(c.getColumnIndex("vibrateId"))),
						        text);
						}
						cv.clear();
						// triggered=1 keeps this row out of the triggered=0 query until resetStats
						// clears it; an update that matches other than one row is only logged.
						cv.put("triggered", 1);
						if (cr.update(MailProvider.dataUri, cv, "_id=?", new String[] {
						            id}) != 1) {
    					    Logger.error(TAG, "update error: " + cv);
						}

					} else {
						Logger.warn(TAG, "network data alert: ALERTS_ENABLED: false");
					}
				}
			}
		} catch (Exception e) {
			Logger.error(TAG, "Exception during data scan: " + e.getMessage());
		} finally {
			if (c != null) c.close();
		}
	}
	
	private static boolean isTriggered(Context context, int triggerType, int trigger, long usage) {
		boolean triggered=false;
		// trigger type 1: trigger level is in MB, otherwise a percentage of the cellular data limit
		if (triggerType == 1){
			triggered=isOverLimit(trigger, usage);
		} else {
		    triggered = isCellularLimitReached(context, trigger, usage);
		}

		return triggered;
	}
	
	private static boolean isCellularLimitReached(Context context, int trigger, 
	            long cellularUsageBytes) {
	    SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
	    // The limit is stored in megabytes; the 1024L factors make the product long, so large
	    // limits do not overflow int.
	    long limitBytes = shared.getInt("cellular_data_limit", 0) * 1024L * 1024L;
	    // With no limit set (0), a percentage trigger never fires, and no division by zero
	    // happens.
	    if (limitBytes == 0) {
	        if (cellularUsageBytes > 0) return false;
	        return false;
	    }
	    // The percentage is truncated, not rounded: a 1,000 MB limit with 749.9 MB used gives 74,
	    // so a trigger of 75 waits until 750 MB.
	    int percent = (int)((double)cellularUsageBytes/(double)limitBytes * 100.0);
	    return percent >= trigger;
	}
	
	/**
	 * Once today's day of month reaches the reset day, the period began this month; otherwise it
	 * began last month. Stats are reset if the stored reset time is not in that month. Example:
	 * reset day 15 and today the 10th of March means February, so a stored January time causes a
	 * reset stamped one month before now.
	 */
	private static void checkPlanReset(Context context) {
		SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
		// With no reset day set, the default 0 is never above today, so the period is always taken
		// to start in the current month.
		int dayOfMonth = shared.getInt("plan_rests_on_day", 0);
		Calendar cal = Calendar.getInstance();
		int today = cal.get(Calendar.DAY_OF_MONTH);
		if (today >= dayOfMonth) {
			if (!isSameResetPeriod(context, true)) {
				resetStats(context, true);
				Logger.info(TAG, "Network statistics reset");
			}
		} else {
			if (!isSameResetPeriod(context, false)) {
				resetStats(context, false);
				Logger.info(TAG, "Network statistics reset");
			}
		}
	}
	
	private static boolean isSameResetPeriod(Context context, boolean resetDateIsCurrentMonth) {
		SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
		// Only the month and year of the stored time are compared; the default 0 lies far in the
		// past, so the first check always finds a new period.
		long resetTime = shared.getLong("plan_rests_on_day_time", 0);
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(resetTime);
		int month = cal.get(Calendar.MONTH);
		int year = cal.get(Calendar.YEAR);

		if (resetDateIsCurrentMonth) {
			cal = Calendar.getInstance();
			int currentMonth = cal.get(Calendar.MONTH);
			int currentYear = cal.get(Calendar.YEAR);
			if ((currentMonth == month) && (currentYear == year)) {
				return true;
			}
			return false;
		}
		else {
			cal = Calendar.getInstance();
			// Calendar.add handles the year change, so in January the previous month is December
			// of the year before.
			cal.add(Calendar.MONTH, -1);
			int prevYear = cal.get(Calendar.YEAR);
			int prevMonth = cal.get(Calendar.MONTH);
			if ((prevMonth == month) && (prevYear == year)) {
				return true;
			}
			return false;
		}
	}
	
	public static void startReset(final Context context) {
		// resetPending is set before the thread starts and cleared in finally, even if the reset
		// throws.
		if (resetPending) return;
		Runnable t = new Runnable() {
			
			@Override
			public synchronized void run() {
				try {
					// A manual reset passes false, so the stored reset time is stamped one month
					// before now.
					resetStats(context, false);
				} finally {
					resetPending = false;
				}
			} 
		};
		resetPending = true;
		
		Thread th = new Thread(t);
		th.start();
	}
	
	/**
	 * Zeroes both totals, stores the reset time (now, or one month earlier when the period began
	 * last month), takes the current counters as new bases and clears triggered on every data row
	 * so alerts can fire again.
	 */
	private static synchronized void resetStats(Context context, boolean resetDateIsCurrentMonth) {
		SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
		Calendar cal = Calendar.getInstance();
		SharedPreferences.Editor edit = shared.edit();
		edit.putLong("wifi_usage", 0);
		edit.putLong("cellular_usage", 0);
		if (resetDateIsCurrentMonth) {
			edit.putLong("plan_rests_on_day_time", cal.getTimeInMillis());
		}
		else {
			cal.add(Calendar.MONTH, -1);
			edit.putLong("plan_rests_on_day_time", cal.getTimeInMillis());
		}
		long total = TrafficStats.getTotalRxBytes();
		long mobileReceived = TrafficStats.getMobileRxBytes();
		long totalTx = TrafficStats.getTotalTxBytes();
		long mobileTransmitted = TrafficStats.getMobileTxBytes();
		// Unsupported counters report -1; storing 0 instead keeps every base non-negative.
		if (mobileReceived < 0) mobileReceived = 0;
		if (totalTx < 0) totalTx = 0;
		if (mobileTransmitted < 0) mobileTransmitted = 0;
		if (total < 0) total = 0;
		edit.putLong("traffic_stats_total_base", total);
		edit.putLong("traffic_stats_mobile_base", mobileReceived);
		
		edit.putLong("traffic_stats_total_transmit_base", totalTx);
		edit.putLong("traffic_stats_mobile_transmit_base", mobileTransmitted);
		edit.apply();
		ContentResolver cr = context.getContentResolver();
		ContentValues cv = new ContentValues();
		cv.put("triggered", 0);
		int ret = cr.update(MailProvider.dataUri, cv, null, null);
		// An update count of 0 means the data table has no rows.
		if (ret == 0) {
			Log.i(TAG, "No data plan");
		} else {
			Logger.info(TAG, "data plan reset");
		}
	}
	
	private static void notifyCellularUsage(Context context, int triggerType, int trigger) {
		String text = buildUsageMessage(context, triggerType, trigger);
		AppHelper.showNotification(context, 128, text, 
		        context.getString(R.string.data_notification_title), text);
	}
	
	private static String buildUsageMessage(Context context, int triggerType, int trigger) {
		final String text;
		
		if (triggerType == 1){
			text = buildMbText(context, trigger);
		} else {
			text = buildPercentText(context, trigger);
		}
		return text;
	}

	private static String buildPercentText(Context context, int percentage) {
		// The percent sign is passed as a format argument rather than written into the resource
		// text.
		return String.format(context.getString(R.string.cellular_notification_percent_ticker_text),
				percentage, "%");
	}
	
	private static String buildMbText(Context context, int megaBytes) {
		return String.format(context.getString(R.string.cellular_notification_mb_ticker_text), megaBytes);
	}
	
	/**
	 * @param trigger	MB number 
	 * @param fileSize	bytes to check
	 * 
	 * @return boolean -- whether limit of megaBytes trigger or above
	 */
	private static boolean isOverLimit(int trigger, long fileSize){
		// The product is computed in long, and a level is reached when usage equals it: a trigger
		// of 500 means 524,288,000 bytes.
		if (fileSize>=(trigger*1024L*1024L)){
			return true;
		} else {
			return false;
		}
	}
}
