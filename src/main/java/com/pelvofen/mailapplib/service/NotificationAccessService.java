/*
 * Notification listener service used to read and change the device's interruption filter
 * (do-not-disturb). The system binds it as a listener, and the app binds it through LocalBinder to
 * reach the service object. Every filter access first passes canCheckAccess, which needs Lollipop
 * or later and a bound service. Without that, the getters return an empty or unknown value and
 * setInterruptionFilter does nothing. Filter changes reported by the system are passed on to one
 * optional listener.
 */
package com.pelvofen.mailapplib.service;

import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.pelvofen.mailapplib.logging.Logger;

public class NotificationAccessService extends NotificationListenerService {

	private final String TAG = this.getClass().getSimpleName();
	
	private Listener listener;
	
	public class LocalBinder extends Binder {
		public NotificationAccessService getService() {
			return NotificationAccessService.this;
		}
	}
	
	public interface Listener {
		void onInterruptionChanged();
	}
	
	private final LocalBinder binder = new LocalBinder();
	
	/**
	 * Set by any bind, whether by the system or the app, and cleared by any unbind; canCheckAccess
	 * depends on it.
	 */
	private boolean bound = false;
	
	public NotificationAccessService() {
		super();
	}
	
	/** Reports whether the app can check and control the interruption filter (do-not-disturb).
	 * Access is reported as missing when the app is not enabled under notification access,
	 * or when it is enabled but the current interruption filter is unknown.
	 * @return true if can check and control do-not-disturb.
	 */
	public boolean hasNotificationAccess() {
		if (!canCheckAccess()) return false;
		if (!isEnabledInSettings()) {
			Logger.warn(TAG, "The app not checked under 'Notification Access'");
			return false;
		}
		if (getCurrentInterruptionFilter() == INTERRUPTION_FILTER_UNKNOWN) {
			Logger.warn(TAG, "The app checked under 'Notification Access', but no access. Check and un-check manually to restore access (Android defect)");
			return false;
		}
		return true;
	}
	
	public boolean isEnabledInSettings() {
		try {
			String flat = Settings.Secure.getString( 
					getApplicationContext().getContentResolver(), "enabled_notification_listeners");
			String pkgName = getApplicationContext().getPackageName(); 
			// The setting holds the enabled listener components as one string, and a substring
			// match on the package name counts as enabled; a missing value or any exception counts
			// as not enabled.
			if (flat != null && flat.contains( pkgName )) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public IBinder onBind(Intent intent) {
		bound = true;
		String action = intent.getAction();
		Log.d(TAG, "onBind: " + action);
		
		// Only a bind with the listener action gets the platform's binder; any other bind gets
		// LocalBinder so the app can call getService.
		if (SERVICE_INTERFACE.equals(action)) {
			Log.d(TAG, "Bound by system");
			return super.onBind(intent);
		} else {
			Log.d(TAG, "Bound by application");
			return binder ;
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {
		bound = false;
		return super.onUnbind(intent);
	}

	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
		Log.d(TAG, "must override was virtual util recent SDKs");
	}


	@Override
	public void onNotificationPosted(StatusBarNotification sbn, RankingMap rankingMap) {
		Log.d(TAG, "must override was virtual util recent SDKs");
	}

	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
		Log.d(TAG, "must override was virtual util recent SDKs");
	}

	@Override
	public void onListenerConnected() {
		super.onListenerConnected();
		Log.i( TAG, "Notification Listener is connected");
		String currentFilter = describeInterruptionFilter();
		Log.i( TAG, "Current interruption filter: " + currentFilter);
	}
	
	//////API COMPAT STUFF
	
	public void setInterruptionFilter(int interruptionFilter) {
		// Without access the request is dropped without any error.
		if (!canCheckAccess()) return;
		requestInterruptionFilter(interruptionFilter);
	}
	
	public int getInterruptionFilter() {
		// Returns INTERRUPTION_FILTER_UNKNOWN, the value hasNotificationAccess treats as no
		// access, when the service cannot be queried.
		if (!canCheckAccess()) return INTERRUPTION_FILTER_UNKNOWN;
		return getCurrentInterruptionFilter();
	}
	
	public void setListener(Listener listener) {
	    this.listener = listener;
	}
	
	public void clearListener() {
	    this.listener = null;
	}

	@Override
    public void onInterruptionFilterChanged(int interruptionFilter) {
        Log.i(TAG, "onInterruptionFilterChanged: " + interruptionFilter);
        if (listener != null) {
            listener.onInterruptionChanged();
        }
    }
	
	public String describeInterruptionFilter() {
		if (!canCheckAccess()) return "";
		switch (getCurrentInterruptionFilter()) {
		case INTERRUPTION_FILTER_ALL:
			return "All";
		case INTERRUPTION_FILTER_ALARMS:
			return "Alarms Only";
		case INTERRUPTION_FILTER_NONE:
			return "None";
		case INTERRUPTION_FILTER_PRIORITY:
			return "Priority";
		}
		// Reached for any filter value not listed above, INTERRUPTION_FILTER_UNKNOWN included.
		return "Unknown: Notification Listener not connected?";
	}
	
	private boolean isSdkSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}
	
	private boolean isListenerBound() {
		if (!bound) {
			return false;
		}
		return true;
	}
	
	private boolean canCheckAccess() {
		if (!isSdkSupported()) {
			Log.d(TAG, "Old device cannot check notification access");
			return false;
		}
		if (!isListenerBound()) {
			Log.d(TAG, "Notification listener service not bound");
			return false;
		}
		return true;
	}
}
