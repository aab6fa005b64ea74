/*
 * Runs background mail account scans. start() builds a thread pool and an AccountMonitor; each
 * startScan() call takes a partial wake lock and starts one scan thread, which reads the visible
 * account rows and hands each due account to the pool as a MailAccountThread. A finished account
 * thread reports back through the Handler, where disconnect counters are written to the provider
 * and a notification is shown once the disconnects reach three times the shown count. start() must
 * run before startScan(), isScanning() or the cancel methods, because they use the pool and the
 * monitor.
 */
package com.pelvofen.mailapplib.service.scheduling;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.text.TextUtils;
import android.util.Log;

import com.pelvofen.mailapplib.AppConstants;
import com.pelvofen.mailapplib.AppHelper;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.IapManager;
import com.pelvofen.mailapplib.logging.Logger;
import com.pelvofen.mailapplib.provider.MailProvider;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AccountManager2 {
	private final static String TAG = AccountManager2.class.getName();

	public interface AccountListener {
		void onAccountEvent(int accountId);
	}

	/**
	 * Bound to the Looper of the thread that constructs this object. Account-finished callbacks
	 * and monitor resets run on that thread, so construction needs a thread that has a Looper.
	 */
	private final Handler handler = new Handler();

	private final Context context;
	private final AccountListener listener;
	private final SharedPreferences prefs;
	
	private final ResetListener resetListener = new ResetListener();

	/**
	 * Replaced on every startScan() call. A scan thread releases only the lock it captured when it
	 * started, never a later one.
	 */
	private PowerManager.WakeLock wakeLock = null;

	private Thread scanThread = null;
	
	private ThreadPoolExecutor pool;
	private AccountMonitor monitor;
	
	private final ScanScheduler scanScheduler;

	/**
	 * started guards start() and stop(). scanning stays true from startScan() until the scan
	 * thread's finally block runs.
	 */
	private boolean started = false, scanning = false;

	/**
	 * Set by cancelAllScans() and cancelPendingScans() so the next scan end reschedules even if an
	 * alarm is pending. It is cleared once rescheduling happens.
	 */
	private boolean resetRequested;
	
	/**
	 * The SynchronousQueue holds no tasks, so a task is rejected when all 64 pool threads are
	 * busy. The account is then not scanned this round; its wake lock is released here, but the
	 * thread stays registered with the monitor.
	 */
	private class RejectedTaskHandler implements RejectedExecutionHandler {
		@Override
		public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
			Log.e(TAG, "rejectedExecution: Thread rejected");
			if (r instanceof MailAccountThread) {
				MailAccountThread thread = (MailAccountThread)r;
				int accountId = thread.getAccountId();
				String accountName = thread.getAccountName();
				Log.e(TAG, "Account thread rejected: " + accountId + " " + accountName);
				thread.releaseWakeLockSafely();
			}
		}
	}

	/**
	 * Nothing runs yet: pool and monitor stay null until start().
	 */
	public AccountManager2(Context context, AccountListener listener) {
		this.context = context;
		this.listener = listener;
		this.scanScheduler = new ScanScheduler(this.context);
		prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
	}
	
	public void start() {
		if (!started) {
			// The pool grows on demand up to the maximum size; extra threads
			// are reclaimed once they have been idle for the timeout period
			SynchronousQueue<Runnable> queue = new SynchronousQueue<Runnable>();
			// Each execute() either reuses an idle thread or creates a new one, so the 65th
			// concurrent account goes to RejectedTaskHandler.
			int coreThreadPoolSize = 1;
			int maxThreadPoolSize = 64;
			long timeoutValue = 10;
			RejectedExecutionHandler rejectHandler = new RejectedTaskHandler();
			pool = new ThreadPoolExecutor(coreThreadPoolSize, maxThreadPoolSize, timeoutValue, TimeUnit.SECONDS, queue, rejectHandler);
			// The monitor reads this same pool's counters for its health checks, and resetListener
			// lets it ask for a stop/start cycle.
			monitor = new AccountMonitor(context, pool, resetListener);

			monitor.start();
			started = true;
		}
	}
	
	/**
	 * force skips both the do-not-disturb check and each account's schedule check. Only one scan
	 * thread runs at a time; any extra call only holds its lock briefly.
	 */
	public void startScan(final boolean force) {
		scanning = true;
		PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wakeLock = manager.newWakeLock(
				PowerManager.PARTIAL_WAKE_LOCK, "WakeLock:" + SystemClock.elapsedRealtime());
		// Not reference-counted, so one release() frees the lock however many times it was
		// acquired.
		wakeLock.setReferenceCounted(false);
		wakeLock.acquire();

		Log.i(TAG, "AccountManager: Acquiring wakelock");

		if (scanThread == null) {
			// Captured so the thread releases the lock it started with, even after a later call
			// replaces the wakeLock field.
			final PowerManager.WakeLock scanLock = wakeLock;
			Runnable runnable = new Runnable(){
				@Override
				public void run() {
					try {
						if (canScan()) {
							scanAccountTable(force);
						}
						scanThread = null;
					} finally {
						scanning = false;

						Log.i(TAG, "AccountManager: Releasing wakelock");
						try {
							scanLock.release();
						} catch (Exception e) {
							Logger.error(TAG, "AccountManager wakelock is under-locked or has been removed");
						}

						// The finally block in scanAccountTable may already have scheduled and
						// cleared resetRequested. In that case this check depends only on
						// hasPendingAlarm().
						if (!scanScheduler.hasPendingAlarm() || resetRequested) {
							// Reset complete
							scanScheduler.scheduleNextScan();
							resetRequested = false;
						}
					}
				}
			};
			
			Log.i(TAG, "AccountManager: Starting thread");
			scanThread = new Thread(runnable);
			scanThread.setName("AccountManagerThread");
			scanThread.start();
		} else {
			Log.i(TAG, "AccountManager: Releasing wakelock");
			// A scan is already running with its own lock, so the lock just acquired is freed at
			// once and no second thread starts.
			wakeLock.release();
		}
	}

	/**
	 * When this returns false, the scan thread skips the account table but still releases its wake
	 * lock and may schedule the next alarm. For example, with is_ets set on API 23 and another app
	 * as default SMS app, the result is false.
	 */
	private boolean canScan() {
        // Scan is first allowed if the app is not running in ETS mode
        boolean shouldRun = !prefs.getBoolean("is_ets", false);

        if (!shouldRun) {
            // If the app is in ETS mode, allow the scan if the
            // EmailToSms app is the default app for SMS messages
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                String defaultApp = Telephony.Sms.getDefaultSmsPackage(context);
                shouldRun = !TextUtils.isEmpty(defaultApp) && defaultApp.equals(AppConstants.ETS_PACKAGE_NAME);
            } else {
                // No default SMS app can be queried below API 19
                shouldRun = true;
            }
            if (!shouldRun) {
                Logger.info(TAG, "Not scanning accounts: EmailToSms is not the default SMS app");
            }
        }

        return shouldRun;
    }

	private void scanAccountTable(boolean force) {
		ContentResolver cr = context.getContentResolver();
		Cursor cursor = null;
		try {
			// Only accounts with hidden=0 are read. All columns are fetched because each selected
			// row is copied whole into the thread's ContentValues.
			cursor = cr.query(MailProvider.accountUri, null, "hidden=0", null, null);
			if (cursor == null || cursor.getCount() == 0) {
				Log.i(TAG, "scanAccountTable(): No accounts to scan");
			} else {
				Log.i(TAG, "scanAccountTable(): " + cursor.getCount() + " accounts to scan");
				
				// An early return still runs the finally block, so the next alarm is scheduled and
				// the cursor is closed.
				if (AppHelper.isDoNotDisturbActive(prefs) && !force) {
					return;
				} 

				IapManager iapManager;
				while (cursor.moveToNext()) {
					int accountId = cursor.getInt(cursor.getColumnIndex("_id"));
					String accountName = cursor.getString(cursor.getColumnIndex("description"));
					int checkInterval = cursor.getInt(cursor.getColumnIndex("checkInterval"));
					long lastScanTime = cursor.getLong(cursor.getColumnIndex("lastScanTime"));
					// Accounts the monitor tracks with a non-cancelled thread are skipped; a
					// cancelled thread does not block a new one.
					if (monitor.isAccountScanning(accountId)) {
						Log.i(TAG, "already scanning: " + accountName);
					} else {
						boolean shouldScan = scanScheduler.shouldScan(accountName, checkInterval, lastScanTime);
						if (!shouldScan && !force) {
							Logger.debug(TAG, "not scan time: " + accountName);
						} else {
							ContentValues values = new ContentValues();
							DatabaseUtils.cursorRowToContentValues(cursor, values);
							// createAccountThread registers the thread with the monitor before
							// execute(), so later checks see it even if the pool rejects it.
							MailAccountThread thread = createAccountThread(values);
							thread.startAccount();
							pool.execute(thread);
							// Uses elapsedRealtime, the same clock AccountMonitor uses to judge
							// idle threads.
							ScanScheduler.updateLastScanTime(context, accountId, SystemClock.elapsedRealtime());
						}
					}
					iapManager = new IapManager(context);
					// When more than one visible account exists and isColorUnlocked(1) is false,
					// the loop stops after the first row. Only that account is considered for
					// scanning.
					if (cursor.getCount() > 1 && !iapManager.isColorUnlocked(1)) {
						Logger.info(TAG, "Scan of accounts complete: AP01");
						break;
					}
				}
			}
		} finally {
			try {
				// Runs before close(), because scheduleFromCursor reads the still-open cursor. Any
				// exception from scheduling is printed and swallowed so the cursor is still
				// closed.
				if (resetRequested || !scanScheduler.hasPendingAlarm()) {
					// Reset has been requested or no alarm is in progress --
					// schedule the next alarm
					scanScheduler.scheduleFromCursor(cursor);
					resetRequested = false;					
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (cursor != null) {
				cursor.close();
			}
		}
	}
		
	private MailAccountThread createAccountThread(ContentValues values) {
		// Falls back to profile 1 when active_profile_id has never been stored.
		int profileId = prefs.getInt("active_profile_id", 1);
		String profileName = MailProvider.Profile.getProfileName(context, Integer.toString(profileId));

		MailAccountThread.AccountListener listener = new MailAccountThread.AccountListener() {
			@Override
			public void onFinished(final MailAccountThread thread, final int accountId, final int reconnectResult) {
				// onFinished may arrive off the handler's thread. Posting moves the provider
				// writes, the notifications and the listener call onto it, and the thread is
				// removed from the monitor last.
				handler.post(new Runnable(){
					@Override
					public void run() {
						ContentValues values = loadAccountValues(Integer.toString(accountId));
						if (values == null) {
							Log.i(TAG, "connect values null -- account deleted?");
							return;
						}

						int disconnects = values.getAsInteger("disconnects");
						int shownDisconnects = values.getAsInteger("shownDisconnects");

						// A result of 1 counts one more disconnect. Any other value resets the
						// count to 0, cancels notification 64 (the id showDisconnectNotification
						// uses) and sets shownDisconnects back to 1.
						if (reconnectResult == 1) {
							Logger.warn(TAG, "disconnect event recorded");
							disconnects++;
						} else {
							disconnects = 0;
							NotificationManager notificationManager = 
									(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
							notificationManager.cancel(64);
							AppHelper.doNothing();
							shownDisconnects = 1;
						}

						values.clear();
						values.put("disconnects", disconnects);
						values.put("shownDisconnects", shownDisconnects);

						updateAccountValues(Integer.toString(accountId), values);
						if (prefs.getBoolean("show_disconnects", true)) {
							checkDisconnects(Integer.toString(accountId));
						}

						AccountManager2.this.listener.onAccountEvent(accountId);
						monitor.removeThread(thread);
					}
				});
			}

			@Override
			public void onProgress() {
				
			}
		};

		MailAccountThread thread = new MailAccountThread(
				context, values, profileId, profileName, handler, listener);
		monitor.addThread(thread);
		return thread;
	}

	/**
	 * Reloads the row written just before by onFinished, so the counters checked are the stored
	 * ones.
	 */
	private void checkDisconnects(String accountId) {
		ContentValues values = loadAccountValues(accountId);
		if (values == null) {
			return;
		}

		String description = values.getAsString("description");
		int disconnects = values.getAsInteger("disconnects");
		int shownDisconnects = values.getAsInteger("shownDisconnects");
		int internalId = values.getAsInteger("_id");

		// Example: with shownDisconnects 1, the third disconnect gives 3 >= 3. The user is
		// notified, shownDisconnects becomes 2 and disconnects resets to 0, so the next notice
		// needs 6 more (6 >= 6).
		if (disconnects >= 3 * shownDisconnects) {
			shownDisconnects ++;
			showDisconnectNotification(context, description);

			if (AppHelper.shouldShowPopup(context, false, true)) {
				String title = context.getString(R.string.disconnect_notification_title);
				String message = String.format(
						context.getString(R.string.disconnect_notification_text), description);
				String action = "";
				String link = "";
				AppHelper.showPopup(context, -1, title, link, action, message, internalId, "", 4);
			}
			Logger.info(TAG, "sent disconnect notification");
			
			// values still holds _id and description from loadAccountValues, and these are written
			// back unchanged with the counters.
			values.put("disconnects", 0);
			values.put("shownDisconnects", shownDisconnects);
			updateAccountValues(accountId, values);
		}
	}

	/**
	 * Returns null when the account row no longer exists, for example after the account was
	 * deleted. Only the four columns the disconnect logic needs are read.
	 */
	private ContentValues loadAccountValues(String accountId) {
		ContentResolver cr = context.getContentResolver();
		String[] PROJECTION = {"_id", "description", "disconnects", "shownDisconnects", };
		Cursor cursor = null;
		try {
			cursor = cr.query(MailProvider.accountUri, PROJECTION, "_id=?", new String[]{accountId}, null);
			if (cursor != null && cursor.getCount() != 0) {
				cursor.moveToFirst();

				ContentValues values = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(cursor, values);
				return values;
			}

			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	private void updateAccountValues(String accountId, ContentValues values) {
		ContentResolver cr = context.getContentResolver();
		int count = cr.update(MailProvider.accountUri, values, "_id=?", new String[]{accountId});
		// A count of 0 means no row matched the id, such as for a deleted account.
		if (count <= 0) {
			Log.w(TAG, "disconnect count not updated");
		}
	}

	private void showDisconnectNotification(Context context, String account) {
		String tickerText = 
				String.format(context.getString(R.string.disconnect_notification_ticker_text), account);
		
		String contentTitle = context.getString(R.string.disconnect_notification_title);
		String contentText	=
				String.format(context.getString(R.string.disconnect_notification_text_short), account);
		
		AppHelper.showNotification(context, 64, tickerText, contentTitle, contentText);
	}

	/**
	 * Cancels the tracked threads, resetting their last-scan time to 0, flags the monitor loop to
	 * end and interrupts the running pool workers. The old monitor thread is not interrupted; it
	 * leaves its loop after its current sleep.
	 */
	public void stop() {
		if (started) {
			monitor.stopAllThreads();
			monitor.stop();
		
			pool.shutdownNow();
		}
		started = false;
	}

	public boolean isStarted() {
		return started;
	}

	/**
	 * True while the monitor tracks any non-cancelled account thread, or while the scan thread has
	 * not finished.
	 */
	public boolean isScanning() {
		if (monitor.hasLiveThread()) {
			return true;
		}
		return scanning;
	}

	public void cancelAllScans() {
		monitor.stopAllThreads();
		// Makes the next scan end schedule a fresh alarm even if one is pending.
		resetRequested = true;
	}

	public void cancelPendingScans() {
		monitor.cancelSchedule();
		resetRequested = true;
	}

	public void clearScanSchedule() {
		scanScheduler.clearLastScanTime();
	}

	public void checkHealth() {
		monitor.checkHealth();
	}
	
	public void rescheduleAlarms() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Only needed for API 23 or greater
			scanScheduler.cancelAlarm();
			scanScheduler.scheduleNextScan();
		}
	}

	/**
	 * onReset is called from AccountMonitor.checkHealth while it holds the monitor's lock. Posting
	 * defers stop() and start() to the handler thread, and start() then builds a fresh pool and
	 * monitor.
	 */
	class ResetListener implements AccountMonitor.ResetCallback {
		@Override
		public void onReset() {
			handler.post(new Runnable(){
				@Override
				public void run() {
					Log.w(TAG, "reset(): account monitor has requested a reset");
					stop();
					start();
				}
			});
		}
	}
}
