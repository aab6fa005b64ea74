/*
 * Decides at activity startup which dialogs to show, using flags in the default SharedPreferences
 * and the package versionCode. checkStartupDialogs is the entry point. It may show a welcome
 * pager, and that pager's listener later offers account setup through showNoAccountsDialog when no
 * visible account exists. It may instead show release notes, a battery-optimization warning or a
 * toast, and DialogHelper.showPrompt. The welcome, upgrade and alert fields hold the tracked
 * dialogs, and each show method first calls dismissDialogs to close them. lastBatteryWarningTime
 * lives only in this instance.
 */
package com.pelvofen.mailapplib.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.obtetra.dialog.DialogHelper;
import com.obtetra.dialog.WelcomeDialog;
import com.obtetra.intent.IntentHelper;
import com.pelvofen.mailapplib.AppConstants;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.activity.AccountTypeActivity;
import com.pelvofen.mailapplib.dialog.ReleaseNotesDialog;
import com.pelvofen.mailapplib.logging.Logger;
import com.pelvofen.mailapplib.provider.MailProvider;

public class StartupDialogs {
    private final static String TAG = "StartupDialogs";

    /**
     * Held for WelcomeDialogListener.onClosed, which has no activity parameter; the public methods
     * use the activity they are passed instead.
     */
    private final Activity activity;
    /**
     * When false, checkStartupDialogs skips the welcome check and goes straight to the version
     * comparison.
     */
    private final boolean showWelcome;

    /**
     * One listener instance is handed to every welcome dialog this object creates.
     */
    private final WelcomeDialogListener welcomeListener = new WelcomeDialogListener();
    private WelcomeDialog welcomeDialog;
    private DialogFragment upgradeDialog = null;
    /**
     * Set only by showNoAccountsDialog, so dismissDialogs can close the no-accounts alert later.
     */
    private AlertDialog dialog;
    /**
     * Starts at 0, so the first toast check always clears the ten-minute gap.
     */
    private long lastBatteryWarningTime = 0;

    /**
    *   Defers the setting up of dialogs until user has reviewed the welcome
    *   dialog (hence the need for the activity)
    */
    public StartupDialogs(Activity activity, boolean showWelcome) {
        this.activity = activity;
        this.showWelcome = showWelcome;
    }


    /**
     * Closes the tracked dialogs, then builds an alert whose Yes button opens AccountTypeActivity
     * through an explicit component and whose No button only dismisses.
     */
    public void showNoAccountsDialog(final Activity activity) {
        dismissDialogs();

        dialog = new AlertDialog.Builder(activity).create();
        dialog.setTitle(R.string.no_accounts_title);
        dialog.setMessage(activity.getString(R.string.no_accounts_message));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(android.R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int which) {
                try {
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName(activity, AccountTypeActivity.class));
                    activity.startActivity(intent);
                    di.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(android.R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int which) {
                try {
                    di.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        dialog.show();
    }

    /**
     * Each field is nulled only after dismiss returns normally; if dismiss throws, the reference
     * is kept and the next call tries again.
     */
    private void dismissDialogs() {
        // Dismiss existing dialogs
        if (welcomeDialog != null) {
            try {
                welcomeDialog.dismiss();
                welcomeDialog = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (upgradeDialog != null) {
            try {
                upgradeDialog.dismiss();
                upgradeDialog = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (dialog != null) {
            try {
                dialog.dismiss();
                dialog = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each branch records its flag in preferences before or right after showing, so a dialog shown
     * once does not repeat on the next launch for the same state.
     */
    public void checkStartupDialogs(final Activity activity) {
        boolean showUpgrade = false;

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());

        // Startup dialogs
        PackageManager packageManager = activity.getPackageManager();
        // Stays null if the package lookup fails; the version comparison is then skipped and the
        // stored version is not updated.
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(activity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // On first launch show_welcome defaults to true and is cleared before the dialog opens.
        // The current versionCode is stored so the same version does not also trigger release
        // notes next time. The early return skips the battery and prompt checks. showUpgrade is
        // reused here to hold the welcome flag, so it is false whenever execution continues past
        // this block.
        if (showWelcome) {
            // Show welcome dialog
            showUpgrade = settings.getBoolean("show_welcome", true);
            if (showUpgrade) {
                // Stop it from showing again
                settings.edit().putBoolean("show_welcome", false).apply();
                showWelcomeDialog(activity);
                if (packageInfo != null) {
                    settings.edit().putInt("show_upgrade", packageInfo.versionCode).apply();
                }
                return;
            }
        }

        // Example: nothing stored gives 0, so a current versionCode of 42 triggers release notes
        // and stores 42; on the next launch 42 > 42 is false and nothing is shown.
        int lastInstalledVersionCode = settings.getInt("show_upgrade", 0);
        int currentVersionCode = 0;
        if (packageInfo != null) {
            currentVersionCode = packageInfo.versionCode;
            if (packageInfo.versionCode > lastInstalledVersionCode)
                showUpgrade = true;
        }

        if (showUpgrade) {
            // Stop it from showing next time
            settings.edit().putInt("show_upgrade", currentVersionCode).apply();

            // show upgrade dialog
            showUpgradeDialog(activity);
        }

        // The warning dialog is considered only on non-upgrade startups, on API 23 or newer, and
        // while the user has not chosen "don't show again".
        boolean showBatterySettingWarning = (!showUpgrade && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                settings.getBoolean("show_battery_optimizations_warning", true));

        if (showBatterySettingWarning) {
            PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            showBatterySettingWarning = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !powerManager.isIgnoringBatteryOptimizations(activity.getPackageName()));
            if (showBatterySettingWarning) {
                showBatteryWarning(activity, activity.getString(R.string.doze_dialog_title), activity.getString(R.string.warning_battery_optimizations_on));
            }
        }

        // Non-upgrade startups hand off to DialogHelper.showPrompt; these may follow a battery
        // warning dialog in the same call.
        if (!showUpgrade) {
            DialogHelper.showPrompt(activity, AppConstants.PROMPT_DELAY, AppConstants.PROMPT_COUNT, AppConstants.storeMarketUrl);
        } else {
            // On upgrade startups a toast replaces the warning dialog, throttled per instance by
            // 10 * 60000 = 600000 ms; for example, after a toast at t, a check at t + 5 minutes
            // shows nothing. The timestamp is updated only when the toast actually shows.
            long now = System.currentTimeMillis();
            if (now - lastBatteryWarningTime > 10 * 60000) {
                // show battery warning once in a while
                PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
                boolean showToast = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !powerManager.isIgnoringBatteryOptimizations(activity.getPackageName()));
                if (showToast) {
                    Logger.error(TAG, "Warned user: The app is optimised under battery settings: " + "[App is subject to network and run time restrictions]");
                    IntentHelper.showToast(activity, activity.getString(R.string.toast_battery_optimizations_on), Toast.LENGTH_LONG);
                    lastBatteryWarningTime = System.currentTimeMillis();
                }
            }
        }
    }

    /**
     * The alert is kept only in a local variable, not in the dialog field, so dismissDialogs does
     * not reach it.
     */
    private void showBatteryWarning(final Activity activity, String title, String message) {
        dismissDialogs();

        AlertDialog warningDialog = new AlertDialog.Builder(activity).create();
        warningDialog.setTitle(title);
        warningDialog.setMessage(message);
        warningDialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.settings), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int which) {
                try {
                    // If the power usage screen cannot be started, the catch block opens the
                    // general settings screen instead.
                    Intent intent = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
                    activity.startActivity(intent);
                    dialog = null;
                    di.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        Intent intent = new Intent(Settings.ACTION_SETTINGS);
                        activity.startActivity(intent);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
        warningDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.close), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int which) {
                dialog = null;
                di.dismiss();
            }
        });
        // Writes the flag that the check in checkStartupDialogs reads, so future startups skip the
        // warning dialog.
        warningDialog.setButton(DialogInterface.BUTTON_NEUTRAL, activity.getString(R.string.dont_show_again), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int which) {
                PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("show_battery_optimizations_warning", false).apply();
                dialog = null;
                di.dismiss();
            }
        });
        warningDialog.show();

    }

    /**
     * Uses the framework fragment manager. A failed show is only logged, and welcomeDialog still
     * refers to the new instance.
     */
    private void showWelcomeDialog(final Activity activity) {
        dismissDialogs();

        welcomeDialog = WelcomeDialog.newInstance(welcomeListener);
        try {
            welcomeDialog.show(activity.getFragmentManager(), "dialog_welcome_tag");
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    private void showUpgradeDialog(final Activity activity) {
        dismissDialogs();

        // The activity must be an AppCompatActivity; this cast sits outside the try, so any other
        // activity type throws here.
        FragmentTransaction ft = ((android.support.v7.app.AppCompatActivity) activity).getSupportFragmentManager().beginTransaction();
        upgradeDialog = ReleaseNotesDialog.newInstance();
        try {
            upgradeDialog.show(ft, "dialog_upgrade_tag");
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Callbacks from the welcome pager; they reach back into this instance's activity and
     * welcomeDialog.
     */
    private class WelcomeDialogListener implements WelcomeDialog.WelcomeDialogCallbacks {
        @Override
        public void onClosed() {
            final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
            boolean alreadyShown = settings.getBoolean("setup_accounts_shown", false);
            if (!alreadyShown) {
                ContentResolver cr = activity.getContentResolver();
                Cursor cursor = null;
                try {
                    cursor = cr.query(MailProvider.accountUri, null, "hidden=0", null, null);
                    if (cursor == null || cursor.getCount() <= 0) {
                        dismissDialogs();
                        showNoAccountsDialog(activity);
                        settings.edit().putBoolean("setup_accounts_shown", true).apply();
                    }
                } finally {
                    if (cursor != null)
                        cursor.close();
                }
            }
        }

        @Override
        public void onCreatePages(WelcomeDialog dialog) {
            // Only the first page gets a button, and only in lite builds; every other page passes
            // 0.
            int buttonResId = (AppConstants.liteVersion ? R.string.dlg_lite_button : 0);
            dialog.addPage(R.string.dlg_lite_title, R.string.dlg_lite_msg, buttonResId);
            dialog.addPage(R.string.dlg_getting_started_title, R.string.dlg_getting_started_msg, 0);
            dialog.addPage(R.string.dlg_tip_private_title, R.string.dlg_tip_private_msg, 0);
            dialog.addPage(R.string.dlg_tip_service_title, R.string.dlg_tip_service_msg, 0);
            dialog.addPage(R.string.dlg_enterprise_title, R.string.dlg_enterprise_msg, 0);
            dialog.addPage(R.string.dlg_tip_vibration_title, R.string.dlg_tip_vibration_msg, 0);
        }

        @Override
        public void onButtonClick(WelcomeDialog dialog, View view) {
            // Opens the store URL. The finally block dismisses the pager and clears welcomeDialog
            // whether or not the activity starts.
            final Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(AppConstants.storeMarketUrl));
            try {
                dialog.getContext().startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                dialog.dismiss();
                welcomeDialog = null;
            }

        }
    }
}
