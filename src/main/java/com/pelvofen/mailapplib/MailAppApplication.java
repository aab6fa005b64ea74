/*
 * Sets up app-wide state when the process starts. It stores the application context in a static
 * field and registers a preference listener. It starts a worker thread that builds the object
 * returned by getLicenseChecker and passes it to registered listeners. On first launch it runs
 * SetupTask, which writes default preferences off the main thread and then calls
 * MailProvider.setupDefaults. The "setup" flag it writes makes later launches skip it, and
 * setupTask is cleared when it finishes. PrefsChangeListener starts WearAppSendService whenever
 * "alerts_enabled" or "snooze" changes, and the single static appServices is initialized once per
 * process and started in onCreate.
 */
package com.pelvofen.mailapplib;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;

import com.pelvofen.mailapplib.androidnotification.AccessoryNotifier;
import com.pelvofen.mailapplib.logging.Logger;
import com.pelvofen.mailapplib.commands.CommandMapper.OverflowCommands;
import com.pelvofen.mailapplib.provider.MailProvider;
import com.pelvofen.mailapplib.contacts.AppServices;
import com.google.android.vending.licensing.a_2;
import com.google.android.vending.licensing.d;
import com.google.android.vending.licensing.l;

import java.util.ArrayList;
import java.util.Set;

/**
 * Base class for this application; holds app-wide references such as the
 * license checker and the app services for the app lifetime
 *
 */
public class MailAppApplication extends Application {

    private static final String TAG = "MailAppApplication";

    /**
     * Default shared preferences of the app, kept so the listener can be unregistered in
     * onTerminate.
     */
    private SharedPreferences prefs;

    /**
     * Held in a field because SharedPreferences keeps only a weak reference to registered
     * listeners, and the same instance must be passed to the unregister call.
     */
    private final PrefsChangeListener prefsListener = new PrefsChangeListener();

    /**
     * Static so it outlives a single Application instance. It holds the task returned by execute
     * and is set back to null in SetupTask.onPostExecute, so onCreate never starts a second setup
     * while one is running.
     */
    private static AsyncTask<Void, Void, Void> setupTask;

    @SuppressLint("StaticFieldLeak")
    public static final AppServices appServices = new AppServices();

    /**
     * Callback for code that needs the checker built in initLicensing.
     */
    public interface LicenseListener {
        public void onLicenseChecked(d checker);
    }

    /**
     * Set first thing in onCreate; SetupTask.doInBackground reads it to look up package info.
     */
    private static Context appContext;
    /**
     * Shared list changed only by the static synchronized methods below; addListener refuses
     * duplicates.
     */
    private static final ArrayList<LicenseListener> listeners = new ArrayList<>();
    /**
     * Null until the worker thread in initLicensing finishes, or for good when licensing is
     * disabled.
     */
    private static d licenseChecker;
    /**
     * Stops a second worker thread from starting while one is pending; the thread clears it as
     * soon as it runs.
     */
    private boolean licenseChecking;

    /* Called at application start */
    @Override
    public void onCreate() {
        super.onCreate();

        // save app context for static access
        appContext = getApplicationContext();

        // The builder has no detections enabled, so this installs a VM policy that replaces any
        // earlier one and flags nothing.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Registered before startSetup, so when SetupTask writes "alerts_enabled" on first launch
        // the listener fires and notifies the wear service.
        prefs.registerOnSharedPreferenceChangeListener(prefsListener);

        // disable SMS when not supported
        if (!AppConstants.Capabilities.ModuleFlags.smsModule)
            prefs.edit().putBoolean("sms", false).apply();

        initLicensing();

        // file and console logger
        Logger.init(getApplicationContext());
        Logger.info(TAG, "Application created");

        // Setup runs only when no task is pending and the "setup" flag is false. SetupTask sets
        // that flag, so normally this happens on first launch only.
        if (setupTask == null && !prefs.getBoolean("setup", false))
            startSetup();

        // Falls back to 0 when no profile has been stored.
        int nActiveProfile = prefs.getInt("active_profile_id", 0);
        Logger.info(TAG, "active profile ID: " + nActiveProfile);

        // Falls back to -1 when unset. On first launch, with SetupTask not yet applied, the check
        // below therefore clears the notification.
        int currentAccessory = prefs.getInt("current_accessory", -1);

        // Any stored accessory other than 3, including the unset value -1, clears the accessory
        // notification.
        if (currentAccessory != 3)
            AccessoryNotifier.clearPebbleNotification(getApplicationContext(),
                    -1);

        // appServices is static, so this guard keeps initialization to once per process, while
        // start is called on every onCreate.
        if (!appServices.isInitialized())
            appServices.initialize(getApplicationContext());
        appServices.start();

        AppHelper.sendStartBroadcast(getApplicationContext());
    }

    @Override
    public void onTerminate() {
        // The logger is shut down first, so the closing message below goes through
        // android.util.Log.
        Logger.shutdown();

        // cancel(false) does not interrupt a doInBackground that is already running; it only stops
        // a task that has not started, and any failure is printed and ignored.
        if (setupTask != null && !setupTask.isCancelled())
            try { setupTask.cancel(false); } catch(Exception e) { e.printStackTrace(); }
        Log.d(TAG, "onTerminate(): The application closed");
        appServices.stop();
        prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
        super.onTerminate();
    }

    @Override
    public void onLowMemory() {
        Logger.info(TAG, "Overall device is low on memory");
        super.onLowMemory();
    }

    private void startSetup() {
        // execute returns the task itself, which is stored so onCreate and onTerminate can check
        // it.
        setupTask = new SetupTask(getApplicationContext()).execute();
        // The broadcast below goes out right away, not after SetupTask completes.
        Log.i(TAG, "issuing account change to server");
        // no server broadcasts without a server
        if (AppConstants.partnerIntegration) {
            Intent i = new Intent();
            i.setAction(AppConstants.actionAccountChange);
            sendBroadcast(i);
        }
    }

    private void initLicensing() {
        // A build starts only when licensing is enabled, no checker exists yet, and no build is
        // already pending.
        if (AppConstants.LICENSING_ENABLED && licenseChecker == null && !licenseChecking) {
            licenseChecking = true;
            // build the license checker off the main thread, then notify listeners
            Runnable r = new Runnable() {
                @Override
            	public void run() {
                    licenseChecking = false;
                    String deviceId = AppHelper.getDeviceFingerprint( getApplicationContext());
                    // Built on the worker thread from the device fingerprint, the package name and
                    // the constants in AppConstants.
                    licenseChecker = new d( getApplicationContext(),
                            new l( getApplicationContext(), 
                            		new a_2(
                            			AppConstants.LICENSE_SALT,
                                		getPackageName(),
                                		deviceId)
                            , AppConstants.billingPublicKey,
                            1,
                            2 ));
                    // Listener callbacks run on this worker thread, not the main thread.
                    synchronized (MailAppApplication.this) {
                        for (LicenseListener listener : listeners)
                           listener.onLicenseChecked(licenseChecker);
                    }
                   }
            };

            new Thread(r).start();

        }
    }
    
    /**
     * Adds the listener once. If the checker already exists, every registered listener is called
     * again, not only the new one. A listener added before the build finishes is instead called
     * from the worker thread.
     */
    public static synchronized void addListener(LicenseListener listener) {
        if (!listeners.contains(listener))
            listeners.add(listener);
        if (licenseChecker != null) {
            for (LicenseListener c : listeners)
                c.onLicenseChecked(licenseChecker);
        }

    }

    public static synchronized void removeListener(LicenseListener listener) {
        if (listeners.contains(listener))
            listeners.remove(listener);
     }

    /**
     * Callers must handle null while the build is pending or when licensing is off.
     */
    public static d getLicenseChecker()
    {
        return licenseChecker;
    }

    /**
     * Writes first-run default preferences in doInBackground, then clears the static setupTask on
     * the main thread.
     */
    public static class SetupTask extends AsyncTask<Void, Void, Void> {

        private final SharedPreferences prefs;
        private final Context context;

        public SetupTask(Context context) {
            this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Most defaults go into this one editor and are applied together further down.
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putBoolean("setup",true);

            // set SherLOCK version in prefs
            try {
                // Reads the installed version code. If the lookup throws, the exception is printed
                // and "sherlock_version" is left unwritten.
                int sherlockVersionCode = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionCode;
                prefsEditor.putInt("sherlock_version", sherlockVersionCode);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // set install date
            prefsEditor.putLong("install_date", System.currentTimeMillis());

            prefsEditor.putBoolean("cacheAlerts", true);
            // set default canned reply names and text
            prefsEditor.putString("accessory_action1_name", context.getString(R.string.canned_reply_name1));
            prefsEditor.putString("accessory_action2_name", context.getString(R.string.canned_reply_name2));
            prefsEditor.putString("accessory_action3_name", context.getString(R.string.canned_reply_name3));
            prefsEditor.putString("accessory_action4_name", context.getString(R.string.canned_reply_name4));
            prefsEditor.putString("accessory_action5_name", context.getString(R.string.canned_reply_name5));
            prefsEditor.putString("accessory_action1_data", context.getString(R.string.canned_reply_default_1));
            prefsEditor.putString("accessory_action2_data", context.getString(R.string.canned_reply_default_2));
            prefsEditor.putString("accessory_action3_data", context.getString(R.string.canned_reply_default_3));
            prefsEditor.putString("accessory_action4_data", context.getString(R.string.canned_reply_default_4));
            prefsEditor.putString("accessory_action5_data", context.getString(R.string.canned_reply_default_5));

            // use default status icon
            prefsEditor.putInt("not_icon_id", 0);
            prefsEditor.putInt("number_of_notifications", 1);
            prefsEditor.putBoolean("notification_summary", true);

            // if wearable detected, set accessory to wearable, else set the fallback accessory
            int currentAccessory = AppHelper.getWearableType(context);
            // -1 means no wearable was found. In that case "current_accessory" is set to 7 and the
            // "command1".."command3" slots are not written.
            if (currentAccessory != -1) {
                prefsEditor.putBoolean("show_accessory",true);
                prefsEditor.putInt("current_accessory", currentAccessory);
                prefsEditor.putInt("command" +"1", 0);
                prefsEditor.putInt("command" +"2", 9);
                prefsEditor.putInt("command" +"3", 2);

            } else
                prefsEditor.putInt("current_accessory", 7);

            prefsEditor.putInt("notification_priority", 1);

            // status notification actions mapping
            prefsEditor.putInt("status_command1", 0);
            prefsEditor.putInt("status_command2", 9);
            prefsEditor.putInt("status_command3", 8);

            // popup notification actions mapping
            prefsEditor.putInt("popup_command1", 8);
            prefsEditor.putInt("popup_command2", 10);
            prefsEditor.putInt("popup_command3", 0);

            Set<String> overflowCommands = OverflowCommands.defaultOverflow;
            prefsEditor.putStringSet("popup_overflow_commands", overflowCommands);

            // do other misc popup notification config
            prefsEditor.putBoolean("popup_show_email_body", true);
            prefsEditor.putBoolean("popup_close_after_reply", true);

            // apply updates the in-memory values at once and writes to disk later, so the reads of
            // prefs below already see these values.
            prefsEditor.apply();

            // Called for its side effect; the returned directory is ignored.
            AppHelper.StorageDirs.getUserSoundDir(context);

            // init encryption
            prefs.edit().putInt("simple_crypto_enryption",
                    1).apply();

            // insure settings are only init when setup starts for first time
            if (!prefs.getBoolean("settings_init", false)) {
                try {
                    initSettings();
                } catch (Exception e) {
                    Logger.error(TAG, "Error: failure during init prefs");
                }
            }

            /* short pause before setting up the defaults */
            try {
                // Waits 250 ms; an interrupt is printed and setup continues.
                Thread.sleep(250);
            } catch(InterruptedException e) { e.printStackTrace(); }

            MailProvider.setupDefaults(context);
            // send broadcast that setup completed
            if (AppConstants.partnerIntegration)
                context.sendBroadcast(new Intent(AppConstants.BROADCAST_SETUP_CHANGED));
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs on the main thread after doInBackground returns. Clearing the field lets a
            // later onCreate start setup again if the "setup" flag is false.
            MailAppApplication.setupTask = null;
        }

        /**
         * User-facing defaults that are written only when "settings_init" is still false.
         */
        private void initSettings() {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            // alerts enabled and popup notificaitons setup
            prefsEditor.putBoolean("alerts_enabled", true);
            // Popup notifications start enabled only when partnerIntegration is off.
            prefsEditor.putBoolean("show_popup_nofications", !AppConstants.partnerIntegration);

            // always vibrate on silent (user discretion to change in pref)
            prefsEditor.putBoolean("vibrate_on_silent", true);
            prefsEditor.putBoolean("show_disconnects", false);

            prefsEditor.putInt("notice_action", 2);

            // avoid log file by default (user must enable in settings)
            prefsEditor.putBoolean("log_file", false);
            prefsEditor.putBoolean("settings_init", true);

            // Stores quiet hours of 22:00 to 06:00, but "enable_do_not_disturb" keeps them off
            // until the user enables it.
            prefsEditor.putInt("do_not_disturb_start_hour", 22); // 10pm
            prefsEditor.putInt("do_not_disturb_start_min", 0);
            prefsEditor.putInt("do_not_disturb_end_hour", 6); // 6am
            prefsEditor.putInt("do_not_disturb_end_min", 0);
            prefsEditor.putBoolean("enable_do_not_disturb", false);

            prefsEditor.apply();
        }
    }

    /**
     * Inner (non-static) class, so it uses the enclosing application's context.
     */
    private class PrefsChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
            onPrefChanged(key);
        }

        private void onPrefChanged(String key) {
            // Changes to any other key are ignored. A null key compares false against both names.
            if ("alerts_enabled".equals(key) || "snooze".equals(key)) {
                notifyWearAlertSettings();
            }
        }

        private void notifyWearAlertSettings() {
            Context context = getApplicationContext();
            // The explicit component sends this intent only to WearAppSendService, with "op" set
            // to 5.
            Intent intent = new Intent("intent.action.watch_app_cmd");
            intent.setComponent(new ComponentName(context, com.pelvofen.mailapplib.androidnotification.WearAppSendService.class));
            intent.putExtra("op", 5);
            context.startService(intent);
        }
    }
}
