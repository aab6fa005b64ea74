/*
 * Tracks the account threads handed to the shared pool and checks their health every thirty
 * minutes on a daemon thread. The thread list is guarded by this object's lock; AccountManager2
 * adds each thread before executing it and removes it when it finishes. checkHealth() asks the
 * ResetCallback for a full restart when the pool is shut down or has far more active threads than
 * accounts; otherwise it cancels tracked threads that have been idle too long. Any reset or cancel
 * is announced with an ACTION_ACCOUNT_RESET broadcast.
 */
package com.pelvofen.mailapplib.service.scheduling;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.pelvofen.mailapplib.AppConstants;
import com.pelvofen.mailapplib.logging.Logger;
import com.pelvofen.mailapplib.provider.MailProvider;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;

class AccountMonitor implements Runnable {
	private final static String TAG = AccountMonitor.class.getName();

	interface ResetCallback {
		void onReset();
	}

	/**
	 * Guarded by this object's lock. Cancelled threads stay in the list until removeThread() or
	 * stopAllThreads() drops them.
	 */
	private final ArrayList<MailAccountThread>	threads = new ArrayList<MailAccountThread>();
	private final ResetCallback 		manager;
	private final ThreadPoolExecutor 	pool;
	private final Context				context;

	/**
	 * Read once per loop pass, so stop() takes effect only after the current sleep.
	 */
	private volatile boolean running = true;
	/**
	 * Cleared in run()'s finally block so that start() can launch a new thread once the loop has
	 * ended.
	 */
	private volatile Thread monitorThread;

	public AccountMonitor(Context context, ThreadPoolExecutor pool, ResetCallback manager) {
		this.context = context;
		this.pool = pool;
		this.manager = manager;
	}

	/**
	 * True only when a tracked thread exists for the id and is not cancelled.
	 */
	public boolean isAccountScanning(int accountId) {
		MailAccountThread thread = findThread(accountId);
		if (thread == null) {
			return false;
		} else if (thread.isCancelled()) {
			Log.i(TAG, "isScanning(): true");
			return false;
		}

        Log.i(TAG, "isScanning(): thread stopped; false");
		return true;
	}

	private synchronized MailAccountThread findThread(int accountId) {
		for (MailAccountThread thread : threads) {
			if (thread.getAccountId() == accountId) {
				return thread;
			}
		}
		return null;
	}
	
	/**
	 * Each account gets a last-scan time of 0 before its thread is cancelled. Clearing the list
	 * means later removeThread() calls from finishing threads find nothing to remove.
	 */
	public synchronized void stopAllThreads() {
		for (MailAccountThread thread : threads) {
			int accountId = thread.getAccountId();
			ScanScheduler.updateLastScanTime(context, accountId, 0);
			thread.cancelScan();
		}
		threads.clear();
	}

	public synchronized void cancelSchedule() {
		ScanScheduler.resetAllScanTimes(context);
	}

	public synchronized void addThread(MailAccountThread thread) {
		threads.add(thread);
	}

	public synchronized void removeThread(MailAccountThread thread) {
		threads.remove(thread);
	}

	public synchronized boolean hasLiveThread() {
		for (MailAccountThread thread : threads) {
			if (!thread.isCancelled()) {
				return true;
			}
		}
		return false;
	}
	
	public void start() {
		if (monitorThread != null) {
			Log.w(TAG, "monitor thread already running");
			return;
		}

		monitorThread = new Thread(this);
		// As a daemon, this thread does not keep the process's JVM running.
		monitorThread.setDaemon(true);
		monitorThread.start();
	}

	public void stop() {
		running = false;
	}

	@Override
	public void run() {
		try {
			while(running) {
				String msg = String.format(Locale.getDefault(), 
						"[monitor] [pool: %d, core pool: %d, max pool: %d] Active: %d, Completed: %d, Task: %d, isShutdown: %s, isTerminated: %s",
						pool.getPoolSize(),
						pool.getCorePoolSize(),
						pool.getMaximumPoolSize(),
						pool.getActiveCount(),
						pool.getCompletedTaskCount(),
						pool.getTaskCount(),
						pool.isShutdown(),
						pool.isTerminated()
						);
				Log.i(TAG, msg);
				
				checkHealth();

				try {
					// Check for a zombie monitor thread
					if (Looper.getMainLooper().getThread() == monitorThread) {
						Logger.error(TAG, "Error: Monitor thread is corrupt");
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// Sleeps thirty minutes. An interrupt throws InterruptedException, which the outer
				// catch handles, ending the loop.
				Thread.sleep(30 * 60 * 1000);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			monitorThread = null;
		}
		
		Log.i(TAG, "run complete");
	}
	
	/**
	 * Also called through AccountManager2.checkHealth() from other threads. The lock keeps the
	 * list stable while it is walked, and onReset() is called while the lock is held.
	 */
	public void checkHealth() {
		synchronized(this) {
			boolean isReset = false;
			if (!isPoolHealthy()) {
				Logger.warn(TAG, "Reset account service");
				Log.w(TAG, "Service not within normal parameters -- restarting it to clear any problems");
				manager.onReset();
				isReset = true;
			} else {
				synchronized(this){
					for (MailAccountThread thread : threads) {
						try {
							// true leaves the thread alone. false means it has been idle past its
							// timeout, so it is cancelled but stays in the list.
							if (isThreadStale(thread)) {
								// No problem - continue to next test
								continue;
							} else {
								Logger.info(TAG, "Reset account thread: " + thread.getAccountName());
								thread.cancelScan();
								isReset = true;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			// Broadcast that a reset took place
			if (isReset) {
				Intent intent = new Intent();
				intent.setAction(AppConstants.ACTION_ACCOUNT_RESET);
				context.sendBroadcast(intent);
			}
		}
	}

	/**
	 * Returns false only when the pool is shut down or terminated, or when active > count*5+1. For
	 * example, with 2 visible accounts, 11 active threads pass and 12 fail. If the account count
	 * query throws, count is set to active, so that check cannot fail.
	 */
	private boolean isPoolHealthy() {
		if (pool.isShutdown()) {
			Logger.warn(TAG, "pool shutdown");
			return false;
		} else if (pool.isTerminated()) {
			Log.w(TAG, "pool terminated");
			return false;
		} else {
			int active = pool.getActiveCount();
			long count;
			try {
				count = MailProvider.Accounts.countVisibleAccounts(context);
			} catch (Exception e) {
				Logger.error(TAG, "Problem validating thread pool: " + e.getMessage());
				count = active;
			}
			if (active > count) {
				Logger.info(TAG, "Active count, account count: (" + active + ", " + count + ")");
				// countAliveThreads() returns the number of tracked threads marked cancelled. The
				// result only chooses which message is logged.
				int deadCount = active - countAliveThreads();
				if (deadCount == count) {
					Logger.info(TAG, "Active count correct [A cancelled thread exists]");
				} else {
					Logger.debug(TAG, "Active count exceeds account count");
				}
				if (active > count * 5 + 1) {
					Logger.error(TAG, "Active thread count is high");
					return false;
				}
			} else if (active < count) {
				Logger.debug(TAG, "Account scans active: " + active);
			} else {
				Logger.debug(TAG, "All accounts running");
			}
			// A mismatch between the pool's count and the tracked list is only logged; every
			// branch here returns true.
			int trackedCount = threads.size();
			if (active > trackedCount) {
				Logger.debug(TAG, "005: pool active count is greater than the recorded active count: (" + active + ", " + trackedCount + ")");
				return true;
			} else if (active < trackedCount) {
				Log.e(TAG, "Tracked account not completed");
				Logger.debug(TAG, "004: pool active count is less than the recorded active count: (" + active + ", " + trackedCount + ")");
				return true;
			} else {
				Logger.debug(TAG, "Pool is consistent: (" + active + ", " + trackedCount + ")"); 
			}

			return true;
		}
	}

	/**
	 * Example: for a non-push account whose last activity was 150 s ago, 150000 > 120000 gives
	 * false and the thread is cancelled. Push accounts use the idle_timeout preference instead,
	 * which defaults to 300000 ms.
	 */
	private boolean isThreadStale(MailAccountThread thread) {
		String accountName = thread.getAccountName();
		if (thread.isFinished() || thread.isCancelled()) {
			Log.i(TAG, "account thread not alive: " + accountName);
			return true;
		}
		long lastActivityTime = thread.getLastActivityTime();
		int checkInterval = thread.getCheckInterval();
		long waitTime = (SystemClock.elapsedRealtime() - lastActivityTime);
		int idleTimeout = PreferenceManager.getDefaultSharedPreferences(context).getInt("idle_timeout", 5 * 60 * 1000);
		// Push accounts (check interval -1) use the idle timeout
		long timeout = checkInterval != -1? 2 * 60 * 1000: idleTimeout;
		if (waitTime > timeout) {
			if (checkInterval == -1) {
				Logger.debug(TAG, "Refreshing push account: " + accountName);
			} else {
				Logger.debug(TAG, "Refreshing account: " + accountName);
			}
			return false;
		}
		Log.i(TAG, "Account active and fresh: " + accountName);
		return true;
	}

	/**
	 * Counts tracked threads for which isCancelled() is true.
	 */
	private synchronized int countAliveThreads() {
		int count = 0;
		for (MailAccountThread thread : threads) {
			if (thread.isCancelled()) {
				count ++;
			}
		}
		return count;
	}

}
