/*
 * Records per-account last scan times in the mail provider's account table and keeps one wake-up
 * alarm that fires when the next scan may be due. scheduleNextScan reads the check interval of
 * every visible account and reduces them to one common interval. It then sets a repeating alarm
 * before API 23, or a one-shot exact alarm from API 23 on. Both alarms deliver the same scan
 * broadcast to MailAppServiceStarter. shouldScan then decides, per account, whether its own
 * interval has passed since the stored last scan time.
 */
package com.pelvofen.mailapplib.service.scheduling;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.pelvofen.mailapplib.AppConstants;
import com.pelvofen.mailapplib.logging.Logger;
import com.pelvofen.mailapplib.provider.MailProvider;
import com.pelvofen.mailapplib.service.MailAppServiceStarter;

/**
 * Responsible for maintaining the last scan time record for each account and also for setting a
 * single alarm to wake the app when the next scan is needed for any account.
 * DEVNOTE: The app only stores the time of the last scan.
 */

class ScanScheduler {
    private final static String TAG = "ScanScheduler";

    private final Context context;

    public ScanScheduler(Context context) {
        this.context = context;
    }

    /**
     * Compares against the boot-relative clock, so last must be an elapsedRealtime value in
     * milliseconds.
     */
    public boolean shouldScan(String email, int checkInterval, long last) {
        boolean scan = false;

        Long now = SystemClock.elapsedRealtime();
        long delta = now - last;
        Logger.info(TAG, email + ", now: " + now / 60000 + ", last: " + last / 60000 + ", diff: "
                + delta / 60000 + " mins, interval: " + checkInterval);

        // Allow a time window -> 10 seconds
        if (delta > checkInterval - 10000L) {
            // Opens 10 seconds early so a wake-up that arrives just before the interval still
            // scans: interval 900000 and delta 895000 gives 895000 > 890000, so scan.
            Logger.info(TAG, "Scan window open: " + email);
            scan = true;
        } else if (delta < 0) {
            // A negative delta, for example a time saved before a reboot reset the boot clock,
            // forces a scan instead of waiting.
            Logger.info(TAG, "Last scan in the future: " + email);
            scan = true;
        }
        return scan;
    }

    /**
     * Writes time into the account row whose _id matches accountId.
     */
    public static void updateLastScanTime(Context context, int accountId, long time) {
        final ContentResolver cr = context.getContentResolver();
        final ContentValues cv = new ContentValues();
        cv.put("lastScanTime", time);
        final int updates = cr.update(MailProvider.accountUri, cv, "_id=?", new String[]{
                Integer.toString(accountId)
        });
        // Anything other than exactly one changed row means the account id no longer matches a
        // row.
        if (updates != 1) {
            Logger.info(TAG, "Update of last scan time failed -> Account was deleted");
        }
    }

    public static void resetAllScanTimes(Context context) {
        Logger.info(TAG, "Reset all scan times");
        final ContentResolver cr = context.getContentResolver();

        Cursor cr1 = null;
        try {
            final String[] colNames = { "_id" };
            // Only accounts with hidden=0 are reset; clearLastScanTime below zeroes every row.
            cr1 = cr.query(MailProvider.accountUri, colNames, "hidden=0", null, null);
            while (cr1 != null && cr1.moveToNext()) {
                final int id = cr1.getInt(cr1.getColumnIndex("_id"));
                // A last time of 0 makes delta equal to the whole uptime, so the next shouldScan
                // check normally opens.
                updateLastScanTime(context, id, 0);
            }
        } finally {
            if (cr1 != null) {
                cr1.close();
            }
        }
    }

    public void scheduleNextScan() {
        final ContentResolver cr = context.getContentResolver();
        Cursor cr1 = null;
        try {
            final String[] colNames = { "checkInterval" };
            // Only checkInterval is needed, because scheduling works from intervals alone and not
            // from last scan times.
            cr1 = cr.query(MailProvider.accountUri, colNames, "hidden=0", null, null);
            scheduleFromCursor(cr1);
        } finally {
            if (cr1 != null) {
                cr1.close();
            }
        }
    }

    public void scheduleFromCursor(Cursor cr) {
        final int interval = computeInterval(cr);

        // The first wake-up comes one common interval from now, not at any single account's due
        // time.
        final long triggerTime = SystemClock.elapsedRealtime() + interval;

        // Below API 23 one repeating alarm keeps firing. From API 23 the exact alarm fires once,
        // so each wake-up needs a new scheduling call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            setRepeatingAlarm(triggerTime, interval);
        } else {
            setExactAlarm(triggerTime);
        }
    }

    /*
    Greatest common divisor of all account check intervals
     */
    private int computeInterval(Cursor cr) {
        // Starting from 30 minutes means the result always divides 30 minutes. A null cursor or no
        // rows returns 30 minutes unchanged.
        int interval = 1800000;
        if (cr == null) {
            return 1800000;
        }
        // Rewinds first, so a cursor that has already been read can still be passed in.
        cr.moveToPosition(-1);
        while (cr.moveToNext()) {
            final int checkInterval = cr.getInt(cr.getColumnIndex("checkInterval"));
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            final int checkIntervalValue;
            // An account without its own interval uses the idle_retry preference, which defaults
            // to 5 minutes.
            if (checkInterval == -1) {
                // No interval -> use idle retry timeout
                checkIntervalValue = prefs.getInt("idle_retry", 300000);
            } else {
                checkIntervalValue = checkInterval;
            }
            // For intervals 900000 and 600000: gcd(1800000, 900000) = 900000, then gcd(900000,
            // 600000) = 300000, so the wake-up is every 5 minutes.
            interval = gcd(interval, checkIntervalValue);
        }
        Logger.info(TAG, "Requesting app wake-up: " + interval / 60000 + " minutes");
        return interval;
    }

    private int gcd(int a, int b) {
        // A zero interval leaves the running result unchanged, because gcd(a, 0) = a.
        if (b == 0) return a;
        return gcd(b, a % b);
    }

    /*
    Indirect call to wake up the app
    API < 23
     */
    private void setRepeatingAlarm(long triggerTime, int interval) {
        // Clearing first leaves only one repeating alarm active.
        cancelAlarm();
        Logger.debug(TAG, "Setting repeating alarm: " + interval / 60000 + " mins");
        final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            final PendingIntent pi = getPendingIntent(false);
            try {
                // Any exception from the alarm service is caught and logged, so scheduling never
                // throws here.
                am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, interval, pi);
            } catch (Exception exc) {
                exc.printStackTrace();
                Logger.error(TAG, "Cannot schedule alarm on device with defective software: Example Samsung 'After Hours'");
            }
        }
    }

    /*
    Create an exact time alarm
    API >= 23
     */
    private void setExactAlarm(long triggerTime) {
        final Intent intent = buildServiceIntent();
        final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            // The same request code and intent match getPendingIntent's PendingIntent, so this
            // replaces any earlier alarm instead of adding a second one.
            final PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            try {
                am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, pi);
            } catch (SecurityException e) {
                e.printStackTrace();
                Logger.error(TAG, "Cannot schedule alarm on device with defective software");
            }

        }
    }

    public boolean hasPendingAlarm() {
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so this reports true
        // only until cancelAlarm cancels it.
        final PendingIntent pi = getPendingIntent(true);
        return pi != null;
    }

    private Intent buildServiceIntent() {
        final Intent intent = new Intent(AppConstants.actionServiceScan);
        // The explicit component ensures only MailAppServiceStarter receives the scan action.
        intent.setComponent(new ComponentName(context, MailAppServiceStarter.class));
        return intent;
    }

    /*
    If created, returns alarm pending intent, otherwise null
     */
    private PendingIntent getPendingIntent(boolean noCreate) {
        final PendingIntent pi;
        if (noCreate) {
            pi = PendingIntent.getBroadcast(context, 0, buildServiceIntent(), PendingIntent.FLAG_NO_CREATE);
        } else {
            pi = PendingIntent.getBroadcast(context, 0, buildServiceIntent(), PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return pi;
    }

    public void cancelAlarm() {
        Logger.debug(TAG, "Clearing alarm state");
        // Gets or creates the shared PendingIntent so both the intent itself and any alarm holding
        // it can be cancelled.
        final PendingIntent pi = getPendingIntent(false);
        if (pi != null) {
            pi.cancel();
        }
        final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            am.cancel(pi);
        }
    }

    public void clearLastScanTime() {
        final ContentResolver cr = context.getContentResolver();
        final ContentValues cv = new ContentValues();
        cv.put("lastScanTime", 0);
        // No selection, so every account row, hidden or not, is zeroed.
        final int updated = cr.update(MailProvider.accountUri, cv, null, null);
        if (updated <= 0) {
            Logger.error(TAG, "Update failed: clearLast");
        }
    }
}
