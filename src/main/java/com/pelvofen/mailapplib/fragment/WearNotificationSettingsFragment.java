/*
 * Builds and runs a settings screen as one scrolling list: a MergeAdapter collects fixed rows plus
 * three small animated adapters, and each row's view id sends clicks through onListItemClick to a
 * toggle or launcher method. Most toggles flip their CompoundButton and write the matching key to
 * the static default SharedPreferences, and a registered change listener pushes later changes to
 * some keys back into the rows. Call order matters: onCreate creates prefs and the adapter,
 * onActivityCreated builds the rows once and starts the account-count loader, and onResume/onPause
 * bind and unbind the notification listener service whose binder feeds the notification-access
 * row. Two dialog fields track what is open, so a new dialog first closes the last one, and dialog
 * fragments restored after recreation get their listeners back.
 */
package com.pelvofen.mailapplib.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.support.v4.app.LoaderManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obtetra.intent.IntentHelper;
import com.pelvofen.mailapplib.AppHelper;
import com.pelvofen.mailapplib.AppHelper.RowViews;
import com.pelvofen.mailapplib.AppConstants;
import com.pelvofen.mailapplib.IapManager;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.activity.AccountActivity;
import com.pelvofen.mailapplib.activity.AdvancedActivity;
import com.pelvofen.mailapplib.activity.ConfigureAccessoriesActivity;
import com.pelvofen.mailapplib.activity.ConfigureNotificationsActivity;
import com.pelvofen.mailapplib.activity.LogActivity;
import com.pelvofen.mailapplib.activity.OldSmartwatchesActivity;
import com.pelvofen.mailapplib.activity.TransferActivity;
import com.pelvofen.mailapplib.adapter.AnimatedListAdapter;
import com.pelvofen.mailapplib.dialog.ClientListDialog;
import com.pelvofen.mailapplib.dialog.NoticeActionDialog;
import com.pelvofen.mailapplib.dialog.TimeRangeDialog;
import com.pelvofen.mailapplib.logging.Logger;
import com.pelvofen.mailapplib.provider.MailProvider;
import com.pelvofen.mailapplib.service.NotificationAccessService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * Implements the loader callbacks used for the email account count, plus the two interfaces nested
 * in com.google.android.gms.common.api.f; the methods named a and a_ near the end of the class are
 * those interface callbacks.
 */
public class WearNotificationSettingsFragment extends android.support.v4.app.ListFragment

        implements LoaderManager.LoaderCallbacks<Cursor>, com.google.android.gms.common.api.f.b,
        com.google.android.gms.common.api.f.c {

    protected static final String TAG = "WearNotificationSettingsFragment";
    /**
     * Derived from the class hash, so every instance uses the same id; the id is passed to
     * initLoader and is checked again in onCreateLoader and onLoadFinished before a cursor is
     * used.
     */
    private static final int loaderId = WearNotificationSettingsFragment.class.hashCode();

    private android.support.v7.app.ActionBar actionBar;
    protected com.commonsware.cwac.merge.MergeAdapter adapter;
    private com.google.android.gms.common.api.f apiClient;

    /**
     * Set when onCreateOptionsMenu runs before onActivityCreated has fetched the action bar, so
     * that the subtitle is applied once the bar is available.
     */
    private boolean pendingMenuTitle;

    /**
     * Holds the one DialogFragment currently shown by this screen, so dismissDialogs and onDestroy
     * can close it; plain AlertDialogs are tracked separately in alertDialog.
     */
    protected android.support.v4.app.DialogFragment dialog;
    /**
     * Guards buildRows: the adapter lives as long as the fragment, not the view, so
     * onActivityCreated running again on the same instance would otherwise append every row a
     * second time.
     */
    protected boolean rowsBuilt;
    /**
     * Static, so it is shared by every instance and is readable from the static showWarningDialog
     * and from the inner adapters; each onCreate reassigns it.
     */
    protected static SharedPreferences prefs;

    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;

    /**
     * Row views are kept in fields because the toggle methods, the preference listener and the
     * loader callback update their checkboxes or preview text after the rows are built.
     */
    private View alertsRow;
    private View noticeActionRow;
    private View systemTrayRow;
    private View popupRow;
    private View emailAccountsRow;
    private View smsRow;
    private View notificationAccessRow;
    private View wakeupRow;
    private View dndRow;

    private View stackOfCardsRow;
    private View wearOnlyRow;
    private View enableWatchAppRow;

    /**
     * Starts as null and is set in buildDndAdapterRow; setDndChecked and DndTimeListener.onSave
     * use it, so rows must be built before those run.
     */
    private DndAdapter dndAdapter = null;
    private AccessRowAdapter accessAdapter;
    private MissedMessagesAdapter missedMessagesAdapter;
    private AlertDialog alertDialog;

    // listeners
    private final NoticeActionListener noticeActionListener = new NoticeActionListener();
    private final DndTimeListener dndTimeListener = new DndTimeListener();
    /**
     * Requested as one group when the SMS toggle is switched on and any of them is missing; the
     * request code 128 routes the answer to onSmsPermissionDenied.
     */
    private final String[] permissions = { Manifest.permission.RECEIVE_SMS,
            Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_MMS,
            Manifest.permission.READ_CONTACTS };
    /**
     * After a permission result only RECEIVE_SMS is checked again, so that single grant decides
     * whether SMS stays on.
     */
    private final String[] smsPermissions = { Manifest.permission.RECEIVE_SMS };

    private final SmsAppPickerListener clientListener = new SmsAppPickerListener();

    /**
     * Null until the bound service connects and again after it disconnects;
     * refreshNotificationAccess and notificationAccessLabel test for null before calling it.
     */
    private NotificationAccessService notificationService;
    /**
     * Receives the binder from the bind in onResume; only a NotificationAccessService.LocalBinder
     * gives access to the service, and any other binder is ignored.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(TAG, "NotificationListenerConn: onServiceConnected");
            if (service instanceof NotificationAccessService.LocalBinder) {
                NotificationAccessService.LocalBinder localBinder = (NotificationAccessService.LocalBinder) service;
                notificationService = localBinder.getService();
                // The access row may already have been drawn with the default "no" preview before
                // the service existed, so it is refreshed as soon as the service is known.
                refreshNotificationAccess();
                if (notificationService.getInterruptionFilter() ==
                        NotificationListenerService.INTERRUPTION_FILTER_PRIORITY) {
                    // Shows the priority-mode warning at most once per six hours: with a last
                    // warning at time T the threshold is T + 21,600,000 ms; when no warning has
                    // been stored the default 0 gives a threshold of 21,600,000, which the current
                    // clock time is above, so the first connection warns.
                    long threshold = prefs.getLong("interrupt_priority_last_warned", 0) +
                            6 * 60 * 60 * 1000; // per 6 hours
                    long clockTime = System.currentTimeMillis();
                    if (clockTime > threshold) {
                        AppHelper.createInfoDialog(getActivity(), getString(R.string.warning),
                                getString(R.string.warning_priority_mode));
                        // The current time is stored only when the warning is actually shown, so
                        // the six-hour window counts from the last warning, not the last
                        // connection.
                        prefs.edit().putLong("interrupt_priority_last_warned", clockTime).apply();
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing the reference makes later refresh calls return early instead of calling a
            // service that is gone.
            notificationService = null;
        }
    };

    public static WearNotificationSettingsFragment newInstance() {
        return new WearNotificationSettingsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Dialog fragments are recreated by the fragment manager, but their listeners were fields
        // of the old instance, so they are reattached only when restoring from saved state.
        if (savedInstanceState != null) {
            restoreDialogs();
        }

        // Registers this fragment as both listener interfaces the builder accepts;
        // sendWatchNotification later uses this client and only sends when apiClient.d() returns
        // true.
        apiClient = new com.google.android.gms.common.api.f.a(getActivity())
                .a(com.google.android.gms.wearable.r.f)
                .a((com.google.android.gms.common.api.f.b) this)
                .a((com.google.android.gms.common.api.f.c) this)
                .b();

        apiClient.b();

        // Uses the application context; the same preferences object is later read by static and
        // inner-class code through the static field.
        prefs = PreferenceManager.getDefaultSharedPreferences(
                getActivity().getApplicationContext());

        prefsListener = new PreferenceChangeListener();
        // Registered here and unregistered in onDestroy, so changes stop reaching rows of a
        // destroyed fragment.
        prefs.registerOnSharedPreferenceChangeListener(prefsListener);
        // Created in onCreate rather than with the view so that it and rowsBuilt survive view
        // recreation together.
        adapter = new com.commonsware.cwac.merge.MergeAdapter();
        setHasOptionsMenu(true);

        // Sends a broadcast with a fixed action string every time the fragment is created,
        // including recreation after a configuration change.
        getActivity().sendBroadcast(new Intent("migration.hermes.com.myapplication.SHOW_NOTIFICATION"));
    }

    /**
     * Looks up each dialog by the same tag used when it was shown and hands it this instance's
     * listener; if several are found, the dialog field ends up pointing at the last one checked,
     * the client list dialog.
     */
    protected void restoreDialogs() {
        android.support.v4.app.FragmentManager fm = getActivity().getSupportFragmentManager();
        android.support.v4.app.Fragment frag = fm.findFragmentByTag("tag_notice_action_dialog");
        if (frag != null) {
            // The cast to the concrete dialog type relies on only that class ever being shown
            // under this tag.
            dialog = (android.support.v4.app.DialogFragment) frag;
            ((NoticeActionDialog) dialog).setListener(noticeActionListener);
        }
        frag = fm.findFragmentByTag("timeDialog");
        if (frag != null) {
            dialog = (android.support.v4.app.DialogFragment) frag;
            ((TimeRangeDialog) dialog).setListener(dndTimeListener);
        }
        frag = fm.findFragmentByTag("client_dialog_tag");
        if (frag != null) {
            dialog = (android.support.v4.app.DialogFragment) frag;
            ((ClientListDialog) dialog).setListener(clientListener);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView()");
        return inflater.inflate(R.layout.list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast assumes the host is an AppCompatActivity; the action bar may be null, which is
        // why onCreateOptionsMenu checks it.
        actionBar = ((android.support.v7.app.AppCompatActivity)getActivity()).getSupportActionBar();
        // Completes a subtitle update that onCreateOptionsMenu had to postpone because the action
        // bar was not fetched yet.
        if (pendingMenuTitle){
            assert actionBar != null;
            actionBar.setSubtitle(R.string.settings);
            pendingMenuTitle = false;
        }
        // A transparent selector keeps the whole row from showing a highlight when its toggle or
        // preview is clicked.
        getListView().setSelector(android.R.color.transparent);
        // Rows must exist before the adapter is set and before the loader can report, because
        // onLoadFinished writes into emailAccountsRow.
        buildRows();
        setListAdapter(adapter);
        getListView().forceLayout();
        // initLoader reuses an existing loader with this id, so recreation delivers the last
        // cursor again instead of querying from scratch.
        getActivity().getSupportLoaderManager().initLoader(loaderId, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The notification listener service is bound only on Lollipop and later; on older versions
        // notificationService stays null and the access row keeps its default "no".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent serviceIntent = new Intent(getActivity(), NotificationAccessService.class);
            // BIND_AUTO_CREATE starts the service if needed; serviceConnection then gets the
            // binder asynchronously.
            getActivity().bindService(serviceIntent, serviceConnection,
                    Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onPause() {
        // On versions where onResume never bound the service, unbindService throws for an
        // unregistered connection, so the exception is caught and only printed.
        try {
            getActivity().unbindService(serviceConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The dismiss is wrapped because the fragment manager may already be saving or tearing
        // down state when the fragment is destroyed.
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
        super.onDestroy();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            Log.i(TAG, "settings fragment visible");
        }
    }

    /**
     * Fixes the top-to-bottom order of the list: global settings and accounts, device
     * notifications, wear options, the accessory row, priority downtime with its footer, and
     * diagnostics, separated by space and header rows.
     */
    protected void buildRows() {
        if (rowsBuilt) return;
        rowsBuilt = true;
        adapter.addView(AppHelper.RowViews.createSpaceRow(getActivity()));
        buildGlobalSettingsRows();
        buildAccountRows();
        adapter.addView(AppHelper.RowViews.createSpaceRow(getActivity()));
        adapter.addView(AppHelper.RowViews.createHeaderView(
                getActivity(), R.string.device_notifications));
        buildDeviceRows();
        adapter.addView(AppHelper.RowViews.createSpaceRow(getActivity()));
        adapter.addView(AppHelper.RowViews.createHeaderView(
                getActivity(), R.string.advanced_wear_notifications));
        buildWearRows();
        adapter.addView(AppHelper.RowViews.createSpaceRow(getActivity()));
        adapter.addView(AppHelper.RowViews.createHeaderView(
                getActivity(), R.string.first_generation_smartwatches));
        buildOldSmartwatchesRow();

        adapter.addView(AppHelper.RowViews.createSpaceRow(getActivity()));
        adapter.addView(AppHelper.RowViews.createHeaderView(
                getActivity(), R.string.miscellaneous));
        buildPriorityDowntimeRow();

        adapter.addView(AppHelper.RowViews.createSpaceRow(getActivity()));
        adapter.addView(AppHelper.RowViews.createFooterView(getActivity(),
                R.string.downtime_footer));
        adapter.addView(AppHelper.RowViews.createSpaceRow(getActivity()));
        buildDiagnosticsRows();
        adapter.addView(AppHelper.RowViews.createSpaceRow(getActivity()));
    }

    /**
     * The DND toggle must be built before its adapter row so that the time row appears directly
     * under it in the merged list.
     */
    private void buildGlobalSettingsRows() {
        adapter.addView(AppHelper.RowViews.createHeaderView(getActivity(), R.string.global_settings));
        buildAlertsRow();
        buildVolumeRow();
        buildVibrateRow();
        buildDisconnectsRow();
        buildDndRow();
        buildDndAdapterRow();
    }

    protected void buildDeviceRows() {
        buildNoticeActionRow();
        buildSystemTrayRow();
        buildPopupRow();
        buildWakeupRow();
        buildConfigureRow();
    }

    private void buildWearRows() {
        buildStackOfCardsRow();
        buildWearOnlyRow();
        buildPersonalizeRow();
    }

    protected void buildStackOfCardsRow() {
        // Card stacking defaults to on when the key has never been written.
        int hint = R.string.hint_wear_stack_of_cards;
        stackOfCardsRow = RowViews.createToggleRow(getActivity(), R.string.wear_stack_of_cards, hint);
        stackOfCardsRow.setId(R.id.wear_stack_of_cards);
        adapter.addView(stackOfCardsRow,true);
        CompoundButton chk = (CompoundButton) stackOfCardsRow.findViewById(R.id.chk);
        // The stored key is wear_use_group; toggleWearStack writes the same key.
        chk.setChecked(prefs.getBoolean("wear_use_group", true));
    }

    protected void buildWearOnlyRow() {
        int hint = R.string.hint_wear_only;
        wearOnlyRow = RowViews.createToggleRow(getActivity(),
                R.string.wear_only, hint);
        wearOnlyRow.setId(R.id.wear_only);
        adapter.addView(wearOnlyRow,true);
        CompoundButton chk = (CompoundButton) wearOnlyRow.findViewById(R.id.chk);
        // This row reads and writes the master_switch key, which defaults to off.
        chk.setChecked(prefs.getBoolean("master_switch", false));
    }

    protected void buildPersonalizeRow() {
        int hint = R.string.hint_personalize_cards;
        View view = RowViews.createTextRow(getActivity(), R.string.personalize_cards, hint);
        view.setId(R.id.personalize_cards);
        adapter.addView(view,true);
    }

    /**
     * Static so it needs only an Activity; the neutral button writes show_popup_lite_warning
     * false, which togglePopup checks before showing this warning again.
     */
    private static AlertDialog showWarningDialog(Activity activity, String title, String message) {

        // The positive button has an empty listener, so pressing it only closes the dialog.
        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                activity.getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                });
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
                activity.getString(R.string.dont_show_again),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean("show_popup_lite_warning", false).apply();
                    }
                });

        alertDialog.show();
        return alertDialog;
    }

    /**
     * The alerts row is made non-focusable and non-clickable itself; the missed-messages adapter
     * is added right after it only when the capability flag is set.
     */
    protected void buildAlertsRow() {
        int hint = R.string.hint_alerts_enabled;
        alertsRow = AppHelper.RowViews.createToggleRow(getActivity(),
                R.string.alerts_enabled, hint);
        alertsRow.setId(R.id.alerts_enabled);
        adapter.addView(alertsRow,true);
        CompoundButton chk = (CompoundButton) alertsRow.findViewById(R.id.chk);
        boolean checked = prefs.getBoolean("alerts_enabled", true);
        chk.setChecked(checked);
        alertsRow.setFocusableInTouchMode(false);
        alertsRow.setFocusable(false);
        alertsRow.setClickable(false);
        if (AppConstants.Features.Capabilities.showAlertsMessaging) {
            missedMessagesAdapter = new MissedMessagesAdapter(getActivity(), new ArrayList<>());
            // The missed-messages adapter is filled with the inverse of the alerts toggle, and
            // false as the second argument during the initial build; toggleAlerts passes true
            // there.
            missedMessagesAdapter.refill(!checked, false);
            adapter.addAdapter(missedMessagesAdapter);
        }
    }

    /**
     * Inflated by hand rather than through RowViews because this row needs an icon; its id routes
     * clicks to openSoundSettings.
     */
    private void buildVolumeRow() {
        int hint = R.string.hint_volume;
        int icon = R.drawable.ic_volume;
        View view = ((LayoutInflater) getActivity().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_text_icon,
                    getListView(), false);
        view.setId(R.id.volume);
        adapter.addView(view,true);
        TextView text = (TextView) view
                .findViewById(R.id.txt);
        text.setText(R.string.volume);
        TextView hintText = (TextView) view
                .findViewById(R.id.txt_hint);
        try {
            // Any exception from setting the hint text is printed and the row is still shown.
            hintText.setText(hint);
        } catch (Exception e) {
            e.printStackTrace();
        }

        hintText.setVisibility(View.VISIBLE);
        ImageView img = (ImageView) view.findViewById(R.id.img_icon);
        img.setImageResource(icon);
        img.setVisibility(View.VISIBLE);
    }

    private void buildNoticeActionRow() {
        int hint = R.string.hint_action;
        // An unset notice_action reads as 0, which actionLabel turns into the "none" label.
        int action = prefs.getInt("notice_action", 0);
        String preview = getString(actionLabel(action));
        noticeActionRow = RowViews.createTextPreviewRow(getActivity(), R.string.notice_action,
                preview, hint);
        noticeActionRow.setId(R.id.notice_action);
        adapter.addView(noticeActionRow,true);
    }

    protected void buildSystemTrayRow() {
        int hint = R.string.hint_system_tray;
        systemTrayRow = RowViews.createToggleRow(getActivity(), R.string.system_tray, hint);
        systemTrayRow.setId(R.id.system_tray_notifications);
        adapter.addView(systemTrayRow,true);
        ((CompoundButton) systemTrayRow.findViewById(R.id.chk)).setChecked(
                prefs.getBoolean("show_system_tray_notifications", true));
    }

    /**
     * The access adapter is refilled with the same stored flag that checks the toggle, so the
     * notification-access row follows the priority-downtime switch.
     */
    private void buildPriorityDowntimeRow() {
        int title = R.string.alert_priority_downtime;
        int hint = R.string.hint_alert_priority_downtime;
        View priorityDowntimeRow = RowViews.createToggleRow(getActivity(), title, hint);
        priorityDowntimeRow.setId(R.id.alert_priority_downtime);
        boolean checked = prefs.getBoolean("app_notifications_priority",false);
        ((CompoundButton) priorityDowntimeRow.findViewById(R.id.chk)).setChecked(checked);
        adapter.addView(priorityDowntimeRow, true);
        // buildAccessRow stores its view in notificationAccessRow, so the service connection can
        // later refresh that row's preview.
        accessAdapter = new AccessRowAdapter(getActivity(), new ArrayList<>());
        accessAdapter.refill(checked, false);
        adapter.addAdapter(accessAdapter);
    }

    private void buildPopupRow() {
        int hint = R.string.hint_popup;
        popupRow = RowViews.createToggleRow(getActivity(), R.string.popup_notifications, hint);
        popupRow.setId(R.id.popup_notifications);
        adapter.addView(popupRow,true);
        ((CompoundButton) popupRow.findViewById(R.id.chk)).setChecked(
                prefs.getBoolean("show_popup_nofications", true));
    }

    protected void buildConfigureRow() {
        int hint = R.string.hint_configure_notifications;
        View view = RowViews.createTextRow(getActivity(), R.string.configure, hint);
        view.setId(R.id.configure_notifications);
        adapter.addView(view,true);
    }

    private void buildOldSmartwatchesRow() {
        int hint = R.string.hint_accessories;
        View view = RowViews.createTextRow(getActivity(), R.string.smartwatch_or_accessory, hint);
        view.setId(R.id.old_smartwatches);
        adapter.addView(view,true);
    }

    private void buildVibrateRow() {
        int hint = R.string.hint_vibrate_on_silent;
        View vibrateRow = RowViews.createToggleRow(getActivity(), R.string.vibrate_on_silent, hint);
        vibrateRow.setId(R.id.vibrate_on_silent);
        adapter.addView(vibrateRow,true);
        ((CompoundButton) vibrateRow.findViewById(R.id.chk)).setChecked(
                prefs.getBoolean("vibrate_on_silent", true));
    }

    private void buildDisconnectsRow() {
        int hint = R.string.hint_show_disconnects;
        View disconnectsRow = RowViews.createToggleRow(getActivity(), R.string.show_disconnects, hint);
        disconnectsRow.setId(R.id.show_disconnects);
        adapter.addView(disconnectsRow,true);
        ((CompoundButton) disconnectsRow.findViewById(R.id.chk)).setChecked(
                prefs.getBoolean("show_disconnects", true));

    }

    /**
     * The toggle's checked state defaults to on when enable_do_not_disturb has never been written.
     */
    private View buildDndRow() {
        int hint = R.string.hint_enable_do_not_disturb;
        dndRow = RowViews.createToggleRow(getActivity(), R.string.enable_do_not_disturb, hint);
        ((CompoundButton) dndRow.findViewById(R.id.chk)).setChecked(
                prefs.getBoolean("enable_do_not_disturb", true));
        dndRow.setId(R.id.enable_do_not_disturb);
        adapter.addView(dndRow,true);
        return dndRow;
    }

    private void buildDndAdapterRow() {
        // This read uses false as its default when choosing how to fill the time-range adapter.
        boolean enabled = prefs.getBoolean("enable_do_not_disturb", false);
        try {
            // The adapter starts from an empty backing list; refill decides its contents from the
            // boolean it is given.
            dndAdapter = new DndAdapter(getActivity(), new Vector<>(1));
            if (enabled)
                dndAdapter.refill(true, false);
            else
                dndAdapter.refill(false, false);
            adapter.addAdapter(dndAdapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Leads with a space row only; the accounts block has no header of its own.
     */
    private void buildAccountRows() {
        adapter.addView(AppHelper.RowViews.createSpaceRow(getActivity()));
        buildEmailAccountsRow();
        buildSmsRows();
        buildTransferRow();
    }

    protected void buildEmailAccountsRow() {
        int hint = R.string.hint_email_accounts;
        // The preview starts empty and is filled with the plural account count by onLoadFinished
        // once the loader delivers its cursor.
        emailAccountsRow = RowViews.createTextPreviewRow(getActivity(),
                R.string.email_accounts, "", hint);
        emailAccountsRow.setId(R.id.email_accounts);
        adapter.addView(emailAccountsRow,true);
    }

    /**
     * Builds two rows: the SMS toggle, defaulting to off, and the SMS app row whose preview comes
     * from smsAppLabel for the stored package name.
     */
    private void buildSmsRows() {
        int hint = R.string.hint_sms;
        smsRow = RowViews.createToggleRow(getActivity(), R.string.sms, hint);
        smsRow.setId(R.id.sms);
        adapter.addView(smsRow,true);
        CompoundButton chk = (CompoundButton) smsRow.findViewById(R.id.chk);
        chk.setChecked(prefs.getBoolean("sms", false));
        hint = R.string.hint_sms_app;
        String pkg = prefs.getString("sms_package_name", "");
        String preview = smsAppLabel(pkg);
        View view = RowViews.createTextPreviewRow(getActivity(), R.string.sms_app, preview, hint);
        view.setId(R.id.sms_app);
        adapter.addView(view,true);
    }

    private void buildTransferRow() {
        int hint = R.string.hint_transfer_settings_and_data;
        View view = RowViews.createTextRow(getActivity(),
                R.string.transfer_settings_and_data, hint);
        view.setId(R.id.transfer_settings_and_data);
        adapter.addView(view,true);
    }

    private void buildDiagnosticsRows() {
        adapter.addView(AppHelper.RowViews.createHeaderView(getActivity(), R.string.diagnostics));
        buildAdvancedRow();
        buildViewLogRow();
    }

    protected void buildAdvancedRow() {
        int hint = R.string.hint_advanced_settings;
        View view = RowViews.createTextRow(getActivity(),
                R.string.advanced_settings, hint);
        view.setId(R.id.advanced_settings);
        adapter.addView(view,true);
    }

    private void buildWakeupRow() {
        int hint = R.string.hint_wakeup_screen;
        wakeupRow = RowViews.createToggleRow(getActivity(), R.string.wakeup_screen, hint);
        wakeupRow.setId(R.id.wakeup_screen);
        adapter.addView(wakeupRow,true);
        ((CompoundButton) wakeupRow.findViewById(R.id.chk)).setChecked(
                prefs.getBoolean("wakeup_screen", false));
    }

    protected void buildViewLogRow() {
        int hint = R.string.hint_view_log;
        View view = RowViews.createTextRow(getActivity(), R.string.view_log, hint);
        view.setId(R.id.view_log);
        adapter.addView(view,true);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        setUserVisibleHint(true);
    }

    /**
     * Closes any open dialog first so only one is tracked; the tag matches the lookup in
     * restoreDialogs so the listener can be reattached after recreation.
     */
    @SuppressLint("CommitTransaction")
    private void showNoticeActionDialog() {
        dismissDialogs();
        android.support.v4.app.FragmentManager fm = getActivity().getSupportFragmentManager();
        android.support.v4.app.FragmentTransaction ft = fm.beginTransaction();
        dialog = NoticeActionDialog.newInstance(noticeActionListener);
        try {
            dialog.show(ft, "tag_notice_action_dialog");
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Maps stored action codes to labels: 1 gives the app label, 2 the mail/SMS label, and 0 or
     * any other value such as 5 falls back to "none".
     */
    private int actionLabel(int action) {
        switch (action) {
            case 0:
                return R.string.none;
            case 1:
                return R.string.app;
            case 2:
                return R.string.mail_sms;
            default:
                return R.string.none;
        }
    }

    /**
     * Reads the stored range into the dialog's arguments so it opens on the current values; each
     * missing time part defaults to 0 and the days value defaults to 0x7f.
     */
    @SuppressLint("CommitTransaction")
    private void showTimeDialog() {
        dismissDialogs();
        android.support.v4.app.FragmentManager fm = getActivity().getSupportFragmentManager();
        android.support.v4.app.FragmentTransaction ft = fm.beginTransaction();
        dialog = TimeRangeDialog.newInstance(dndTimeListener);
        try {
            int defHour = 0;
            int startHour = prefs.getInt("do_not_disturb_start_hour", defHour);
            int startMin = prefs.getInt("do_not_disturb_start_min", defHour);
            int endHour = prefs.getInt("do_not_disturb_end_hour", defHour);
            int endMin = prefs.getInt("do_not_disturb_end_min", defHour);
            int days = prefs.getInt("do_not_disturb_days", 0x7f);
            Bundle args = new Bundle();
            args.putInt("start_hour", startHour);
            args.putInt("start_min", startMin);
            args.putInt("end_hour", endHour);
            args.putInt("end_min", endMin);
            args.putInt("days", days);
            dialog.setArguments(args);
            // Shown under the tag restoreDialogs looks up, so a recreated dialog gets
            // dndTimeListener back.
            dialog.show(ft, "timeDialog");
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Options-menu creation can happen before onActivityCreated has set actionBar, so the subtitle
     * is either set now or left to the pendingMenuTitle flag.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (actionBar != null){
            actionBar.setSubtitle(R.string.settings);
        } else {
            pendingMenuTitle = true;
        }
    }

    /**
     * Dispatches on the id each row builder or adapter assigned with setId, including ids from
     * adapter rows such as show_missed_messages, time and notification_access; a click on an id
     * not listed is only logged.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        long viewId = v.getId();
        if (viewId == R.id.alerts_enabled)
            toggleAlerts(v);
        else if (viewId == R.id.show_missed_messages)
            toggleMissedMessages(v);
        else if (viewId == R.id.volume)
            openSoundSettings();
        else if (viewId == R.id.vibrate_on_silent)
            toggleVibrate(v);
        else if (viewId == R.id.show_disconnects)
            toggleDisconnects(v);
        else if (viewId == R.id.alert_priority_downtime)
            togglePriorityDowntime(v);
        else if (viewId == R.id.notification_access)
            onNotificationAccessClick();
        else if (viewId == R.id.enable_do_not_disturb)
            toggleDnd(v);
        else if (viewId == R.id.time)
            onTimeClick();
        else if (viewId == R.id.notice_action)
            onNoticeActionClick();
        else if (viewId == R.id.system_tray_notifications)
            toggleSystemTray();
        else if (viewId == R.id.popup_notifications)
            togglePopup(v);
        else if (viewId == R.id.configure_notifications)
            openNotificationSettings();
        else if (viewId == R.id.old_smartwatches)
            openOldSmartwatches();
        else if (viewId == R.id.wear_stack_of_cards)
            toggleWearStack();
        else if (viewId == R.id.wear_only)
            toggleWearOnly();
        else if (viewId == R.id.personalize_cards)
            openAccessories();
        else if (viewId == R.id.enable_watch_app)
            toggleWatchApp();
        else if (viewId == R.id.download_watch_app)
            downloadWatchApp();
        else if (viewId == R.id.email_accounts)
            openAccounts();
        else if (viewId == R.id.sms)
            toggleSms();
        else if (viewId == R.id.sms_app)
            showSmsAppPicker();
        else if (viewId == R.id.transfer_settings_and_data)
            openTransfer();
        else if (viewId == R.id.contacts_only)
            toggleContactsOnly(v);
        else if (viewId == R.id.starred_contacts_only)
            toggleStarredOnly(v);
        else if (viewId == R.id.advanced_settings)
            openAdvanced();
        else if (viewId == R.id.wakeup_screen)
            toggleWakeup();
        else if (viewId == R.id.view_log)
            openLog();
        else Logger.info(TAG, "Unknown Option" + viewId);
    }

    /**
     * Sends a sample card to the watch before checking anything, so every click on the alerts row
     * sends one, even if the toggle change is later skipped.
     */
    private void toggleAlerts(View v) {
        // sends a sample card to the watch
        sendWatchNotification("John Smith", "Hello", "/watch-only");

        if (isAlertsBlocked())
            return;
        CompoundButton chk = (CompoundButton) v.findViewById(R.id.chk);
        // The new state is the inverse of what the checkbox currently shows; the preference is
        // written before the UI so that the change listener and the refresh broadcast see the new
        // value.
        boolean checked = !chk.isChecked();
        prefs.edit().putBoolean("alerts_enabled", checked).apply();
        setAlertsChecked(checked);
        // The adapter is null when the alerts-messaging capability flag is off, because
        // buildAlertsRow only creates it under that flag.
        if (missedMessagesAdapter != null)
            missedMessagesAdapter.refill(!checked, true);
        AppHelper.sendRefreshBroadcast(getActivity().getApplicationContext());
    }

    /**
     * Reads and writes the row's own checkbox, because this row comes from MissedMessagesAdapter
     * and has no field of its own.
     */
    private void toggleMissedMessages(View v) {
        CompoundButton chk = (CompoundButton) v.findViewById(R.id.chk);
        boolean checked = !chk.isChecked();
        prefs.edit().putBoolean("alerts_disabled_show_missed_messages", checked).apply();
        chk.setChecked(checked);
    }

    private void setAlertsChecked(boolean checked) {
        ((CompoundButton) alertsRow.findViewById(R.id.chk))
                .setChecked(checked);
    }

    /**
     * Some devices have no sound-settings screen, so the missing activity is caught and the
     * general settings screen is opened instead.
     */
    private void openSoundSettings() {
        try {
            startActivityForResult(new Intent(Settings.ACTION_SOUND_SETTINGS), 0);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Settings.ACTION_SETTINGS));
        }
    }

    /**
     * When turning popups off in the lite build, a warning is shown unless the user chose "don't
     * show again"; the preference is still written in every case.
     */
    private void togglePopup(View v) {
        CompoundButton chk = (CompoundButton) v.findViewById(R.id.chk);
        boolean checked = !chk.isChecked();
        if (AppConstants.liteVersion && !checked) {
            if (prefs.getBoolean("show_popup_lite_warning", true)) {
                dismissDialogs();
                alertDialog = showWarningDialog(getActivity(),
                        getString(R.string.warning), getString(R.string.lite_popup_disabled));
            }
        }
        // Records the time of the change in elapsedRealtime, which counts from boot and is not
        // affected by clock changes, alongside the new popup state.
        prefs.edit().putLong("show_popup_nofications_time",
                SystemClock.elapsedRealtime()).apply();
        prefs.edit().putBoolean("show_popup_nofications", checked).apply();
        chk.setChecked(checked);

    }

    private void toggleSystemTray() {
        CompoundButton chk = (CompoundButton) systemTrayRow.findViewById(R.id.chk);
        boolean checked = !chk.isChecked();
        prefs.edit().putBoolean("show_system_tray_notifications", checked).apply();
        chk.setChecked(checked);
    }

    private void toggleVibrate(View v) {
        CompoundButton chk = (CompoundButton) v.findViewById(R.id.chk);
        boolean checked = !chk.isChecked();
        prefs.edit().putBoolean("vibrate_on_silent", checked).apply();
        chk.setChecked(checked);
    }

    private void toggleDisconnects(View v) {
        CompoundButton chk = (CompoundButton) v.findViewById(R.id.chk);
        boolean checked = !chk.isChecked();
        prefs.edit().putBoolean("show_disconnects", checked).apply();
        chk.setChecked(checked);
    }

    /**
     * After writing the flag, the access adapter is refilled with the new state and true as the
     * second argument, so the notification-access row follows the switch.
     */
    private void togglePriorityDowntime(View v) {
        CompoundButton chk = (CompoundButton) v.findViewById(R.id.chk);
        boolean checked = !chk.isChecked();
        prefs.edit().putBoolean("app_notifications_priority", checked).apply();
        chk.setChecked(checked);
        accessAdapter.refill(checked, true);
    }

    /**
     * Uses the state last set by notificationAccessLabel; each state opens a message dialog whose
     * "open" button leads to the notification listener settings.
     */
    private void onNotificationAccessClick() {
        switch (notificationAccessState) {
            case 0:
                String info = getString(R.string.information);
                String message = getString(R.string.notification_access_no);
                showMessageDialog(info, message);
                break;
            case 1:
                String txt = getString(R.string.success);
                message = getString(R.string.notification_access_yes);
                showMessageDialog(txt, message);
                break;
            case 2:
                txt = getString(R.string.information);
                message = getString(R.string.notification_access_toggle);
                showMessageDialog(txt, message);
                break;
            default:
                break;
        }
    }

    /**
     * Stored in the alertDialog field so that dismissDialogs closes it when another dialog opens.
     */
    private void showMessageDialog(String title, String message) {
        dismissDialogs();
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.close),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // do nothing
                    }
                });
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.open),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Opens the system screen where notification listener access is granted.
                        startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
                    }
                });
        alertDialog.show();
        this.alertDialog = alertDialog;
    }

    /**
     * Enabling shows a warning first; the same value is written to both wakeup_screen and
     * remove_screen_lock, so the two keys always change together from this row.
     */
    private void toggleWakeup() {
        CompoundButton chk = (CompoundButton) wakeupRow.findViewById(R.id.chk);
        boolean checked = !chk.isChecked();
        if (checked) {
            String info = getString(R.string.warning);
            String message = getString(R.string.wakeup_warning);
            AppHelper.createInfoDialog(getActivity(), info, message);
        }
        prefs.edit().putBoolean("wakeup_screen", checked).apply();
        prefs.edit().putBoolean("remove_screen_lock", checked).apply();
        chk.setChecked(checked);
    }

    private void onNoticeActionClick() {
        showNoticeActionDialog();
    }

    /**
     * Writing enable_do_not_disturb also triggers the preference listener, which calls
     * setDndChecked again and sends the refresh broadcast.
     */
    private void toggleDnd(View v) {
        CompoundButton chk = (CompoundButton) v.findViewById(R.id.chk);
        boolean checked = !chk.isChecked();
        prefs.edit().putBoolean("enable_do_not_disturb", checked).apply();
        setDndChecked(checked);
    }

    /**
     * On true the adapter is refilled with true for both arguments; on false both are false.
     */
    private void setDndChecked(boolean checked) {
        ((CompoundButton) dndRow.findViewById(R.id.chk)).setChecked(checked);
        if (checked)
            dndAdapter.refill(true, true);
        else
            dndAdapter.refill(false, false);
    }

    private void onTimeClick() {
        showTimeDialog();
    }

    private void openAccounts() {
        IntentHelper.startActivity(getActivity(), AccountActivity.class);
    }

    /**
     * Returns true below Android M, and also when the context or array is null; otherwise it
     * returns false at the first permission not granted, for example when READ_CONTACTS is missing
     * even though the three SMS permissions are granted.
     */
    private static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null
                && permissions != null) {
            for (String permission : permissions) {
                if (android.support.v4.app.ActivityCompat.checkSelfPermission(context, permission) !=
                        PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * With the module flag off, only a notice is shown. Otherwise the new state is written first;
     * switching on with permissions missing starts a request, whose answer onSmsPermissionDenied
     * handles.
     */
    private void toggleSms() {
        if (!AppConstants.Capabilities.ModuleFlags.smsModule) {
            String title = getString(R.string.sorry);
            String message = getString(R.string.sms_removed);
            AppHelper.createInfoDialog(getActivity(), title, message);
            return;
        }
        CompoundButton chk = (CompoundButton) smsRow.findViewById(R.id.chk);
        boolean checked = !chk.isChecked();
        prefs.edit().putBoolean("sms", checked).apply();
        if (checked) {
            if (!hasPermissions(getActivity(), permissions)) {
                requestPermissions(permissions, 128);
            } else {
                // When every permission is already granted, the warning dialog is kept in
                // alertDialog and revertSmsToggle flips the checkbox, which has not been changed
                // yet, to the new state.
                alertDialog = AppHelper.createInfoDialog(getActivity(),
                        getString(R.string.sms_warning_title),
                        getString(R.string.sms_warning_message));
                revertSmsToggle();
            }
        } else
            revertSmsToggle();
    }

    /**
     * Flips whatever state the checkbox currently shows; callers rely on it not having been
     * changed yet in the same click.
     */
    private void revertSmsToggle() {
        CompoundButton chk = (CompoundButton) smsRow.findViewById(R.id.chk);
        chk.setChecked(!chk.isChecked());
    }

    /**
     * Shows the same unavailability notice as toggleSms when the SMS module flag is off; otherwise
     * it opens the client list with type 1, under the tag restoreDialogs looks for.
     */
    private void showSmsAppPicker() {
        if (!AppConstants.Capabilities.ModuleFlags.smsModule) {
            String title = getString(R.string.sorry);
            String message = getString(R.string.sms_removed);
            AppHelper.createInfoDialog(getActivity(), title, message);
            return;
        }
        dismissDialogs();
        android.support.v4.app.FragmentManager fm = getActivity().getSupportFragmentManager();
        android.support.v4.app.FragmentTransaction ft = fm.beginTransaction();
        dialog = ClientListDialog.newInstance(clientListener);
        try {
            Bundle args = new Bundle();
            args.putInt("type", 1);
            dialog.setArguments(args);
            dialog.show(ft, "client_dialog_tag");
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    private void openNotificationSettings() {
        IntentHelper.startActivity(getActivity(), ConfigureNotificationsActivity.class);
    }

    private void openAdvanced() {
        IntentHelper.startActivity(getActivity(), AdvancedActivity.class);
    }

    /**
     * The checkbox is taken from the stored row field rather than the clicked view; both refer to
     * the same row.
     */
    private void toggleWearStack() {
        CompoundButton chk = (CompoundButton) stackOfCardsRow.findViewById(R.id.chk);
        boolean checked = !chk.isChecked();
        prefs.edit().putBoolean("wear_use_group", checked).apply();
        chk.setChecked(checked);
    }

    /**
     * Writes the fixed value 7 to current_accessory before opening the accessory screen; that
     * write also fires the preference listener's current_accessory case.
     */
    private void openAccessories() {
        prefs.edit().putInt("current_accessory", 7).apply();
        IntentHelper.startActivity(getActivity(), ConfigureAccessoriesActivity.class);
    }

    /**
     * Gated by the IapManager check with argument 2; when it fails, the purchase dialog for the
     * watch-only item is shown instead. When unlocked, the toggle still requires enable_watch_app,
     * which defaults to true.
     */
    private void toggleWearOnly() {
        IapManager iapManager = new IapManager(getActivity().getApplicationContext());
        if (iapManager.isColorUnlocked(2)) {
            if (!prefs.getBoolean("enable_watch_app", true)) {
                String message = "Requires watch app";
                IntentHelper.showToast(getActivity(), message, Toast.LENGTH_SHORT);
            } else {
                CompoundButton chk = (CompoundButton) wearOnlyRow.findViewById(R.id.chk);
                boolean checked = !chk.isChecked();
                prefs.edit().putBoolean("master_switch", checked).apply();
                chk.setChecked(checked);

            }
        } else {
            iapManager.showPurchaseDialog(getActivity(), AppConstants.skuWatchOnly);
        }
    }

    /**
     * Writes the new state, shows the matching enable or disable notice, and on disable also
     * forces master_switch off and unchecks the wear-only row if it was built.
     */
    private void toggleWatchApp() {
        CompoundButton chk = (CompoundButton) enableWatchAppRow.findViewById(R.id.chk);
        boolean checked = !chk.isChecked();
        prefs.edit().putBoolean("enable_watch_app", checked).apply();
        chk.setChecked(checked);
        if (!checked) {
            showWatchAppDialog(false);
        } else {
            showWatchAppDialog(true);
        }
        if (!checked) {
            prefs.edit().putBoolean("master_switch", false).apply();
            if (wearOnlyRow != null) {
                ((CompoundButton) wearOnlyRow.findViewById(R.id.chk)).setChecked(false);
            }
        }
    }

    /**
     * Both branches build a single-button dialog that only closes itself; they differ only in
     * title and message.
     */
    private void showWatchAppDialog(boolean enable) {
        if (enable) {
            AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
            dialog.setTitle(R.string.title_enable_watch_app);
            dialog.setMessage(getString(R.string.message_enable_watch_app));
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            dialog.show();
        } else {
            AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
            dialog.setTitle(R.string.title_disable_watch_app);
            dialog.setMessage(getString(R.string.message_disable_watch_app));
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            dialog.show();
        }
    }

    /**
     * Opens a fixed download address through openUrl.
     */
    private void downloadWatchApp() {
        String url = "https://downloads.example/wearMailWearApp-2.25.apk";
        openUrl(url);
    }

    /**
     * Starts a plain view intent, so the system picks whatever app handles the address.
     */
    private void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    private void openOldSmartwatches() {
        IntentHelper.startActivity(getActivity(), OldSmartwatchesActivity.class);
    }

    private void openTransfer() {
        IntentHelper.startActivity(getActivity(), TransferActivity.class);
    }

    private void openLog() {
        IntentHelper.startActivity(getActivity(), LogActivity.class);
    }

    /**
     * Formats the stored range as two-digit times, for example start 22:5 and end 7:0 give "22:05
     * - 07:00"; unset parts read as 0, giving "00:00 - 00:00".
     */
    @SuppressLint("DefaultLocale")
    private String formatDndTime() {
        int defHour = 0;
        int startHour = prefs.getInt("do_not_disturb_start_hour", defHour);
        int startMin = prefs.getInt("do_not_disturb_start_min", defHour);
        int endHour = prefs.getInt("do_not_disturb_end_hour", defHour);
        int endMin = prefs.getInt("do_not_disturb_end_min", defHour);
        return String.format(Locale.getDefault(), "%02d:%02d - %02d:%02d",
                startHour, startMin, endHour, endMin);
    }

    /**
     * Each field is cleared only after its dismiss call returns; if dismiss throws, the exception
     * is printed and the field keeps its dialog.
     */
    protected void dismissDialogs() {
        if (dialog != null) {
            try {
                dialog.dismiss();
                dialog = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (alertDialog != null) {
            try {
                alertDialog.dismiss();
                alertDialog = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Keeps row widgets in step with stored values, whether the change came from this screen or
     * elsewhere; any failure in the update is caught and printed so it cannot escape the
     * preference callback.
     */
    private class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            try {
                // Handled apart from the switch below; the stored popup key is written with that
                // spelling in togglePopup.
                if (key.equals("show_popup_nofications")) {
                    boolean checked = sharedPreferences.getBoolean("show_popup_nofications", false);
                    ((CompoundButton) popupRow.findViewById(R.id.chk))
                            .setChecked(checked);
                }
                switch (key) {
                    case "show_system_tray_notifications": {
                        boolean checked = sharedPreferences.getBoolean("show_system_tray_notifications", false);
                        ((CompoundButton) systemTrayRow.findViewById(R.id.chk))
                                .setChecked(checked);
                    }
                    break;
                    // Updates the SMS app preview in the view returned by adapter.a for
                    // R.id.sms_app; an empty package name shows the prompt_me text through
                    // smsAppLabel.
                    case "sms_package_name": {
                        String pkg = sharedPreferences.getString(key, "");
                        TextView preview = (TextView) adapter.a(R.id.sms_app)
                                .findViewById(R.id.txt_preview);
                        preview.setText(smsAppLabel(pkg));
                    }
                    break;
                    case "enable_do_not_disturb":
                        // Re-applies the toggle and the adapter fill, then sends a refresh
                        // broadcast, so a change made elsewhere also updates the time row.
                        boolean checked = sharedPreferences.getBoolean(key, false);
                        setDndChecked(checked);
                        AppHelper.sendRefreshBroadcast(getActivity().getApplicationContext());
                        break;
                    // Mirrors the new alerts value into the alerts checkbox and sends another
                    // refresh broadcast; toggleAlerts also sends one itself.
                    case "alerts_enabled": {
                        checked = sharedPreferences.getBoolean(key, false);
                        setAlertsChecked(checked);
                        AppHelper.sendRefreshBroadcast(getActivity().getApplicationContext());
                    }
                    break;
                    case "current_accessory": {
                        TextView preview = (TextView) adapter.a(R.id.configure_accessories)
                                .findViewById(R.id.txt_preview);
                        // A missing value reads as -1 and gives an empty label; any other id is
                        // turned into a device-name string resource through the MailProvider
                        // helper.
                        int deviceId = sharedPreferences.getInt("current_accessory", -1);
                        String label = deviceId != -1 ? getString(MailProvider.WearableDevices.WearableDeviceNames.getDeviceName(deviceId)) : "";
                        preview.setText(label);
                    }
                    break;
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Supplies the do-not-disturb time-range row shown under the DND toggle; its content depends
     * on how refill is called from setDndChecked and buildDndAdapterRow.
     */
    protected class DndAdapter extends AnimatedListAdapter<Integer> {

        public DndAdapter(Context context, List<Integer> objects) {
            super(context, objects, 1);
        }

        /**
         * Builds a new row on every call and ignores the recycled view, reading the stored days
         * and times each time, so notifyDataSetChanged is enough to show new values.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            int days = prefs.getInt("do_not_disturb_days", 0x7f);
            String daysText = MailProvider.Schedule.ScheduleText.getDaysText(getContext(), days);
            int descriptionId = R.string.hint_time;
            String preview1 = getString(descriptionId);
            String preview2 = formatDndTime();
            View view1 = RowViews.createTwoPreviewRow(getActivity(),
                    R.string.time, preview1, preview2, daysText);
            view1.setId(R.id.time);
            // The base class is given the freshly built row; the view it returns is not used.
            super.getView(position,view1,parent);
            return view1;
        }
    }

    /**
     * Supplies the notification-access row under the priority-downtime toggle, filled from the
     * same boolean as that toggle.
     */
    class AccessRowAdapter extends AnimatedListAdapter<Integer> {

        public AccessRowAdapter(Context context, List<Integer> objects) {
            super(context, objects, 1);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A new row is built on each call and the recycled view is ignored, so the latest
            // access state is shown whenever the list redraws.
            view = buildAccessRow();
            super.getView(position, view, parent);
            return view;
        }

        /**
         * Starts with a "no" preview, stores the view so the service connection can update it,
         * then refreshes at once in case the service is already bound.
         */
        View buildAccessRow() {
            String preview = getString(R.string.no);
            View view = RowViews.createTextPreviewRow(getActivity(),
                    R.string.notification_access, preview);
            view.setId(R.id.notification_access);
            TextView txtHint = (TextView) view.findViewById(R.id.txt_hint);
            txtHint.setVisibility(View.VISIBLE);
            txtHint.setText(R.string.hint_notification_access);
            notificationAccessRow = view;
            refreshNotificationAccess();
            return notificationAccessRow;
        }
    }

    /**
     * Supplies the "show missed messages" toggle row placed under the alerts row; clicks on it go
     * to toggleMissedMessages through its id.
     */
    protected class MissedMessagesAdapter extends AnimatedListAdapter<Integer> {

        public MissedMessagesAdapter(Context context, List<Integer> objects) {
            super(context, objects, 1);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Log.i(TAG, "count = " + getCount());
            // The checked state is read from preferences on each call, so a rebuilt row always
            // shows the stored value.
            boolean checked = prefs.getBoolean("alerts_disabled_show_missed_messages", false);
            View view = RowViews.createToggleRow(getActivity(), R.string.show_missed_messages,
                    R.string.hint_show_missed_messages);
            CompoundButton toggle = (CompoundButton) view.findViewById(R.id.chk);
            view.setId(R.id.show_missed_messages);
            toggle.setChecked(checked);
            super.getView(position, view, parent);
            return view;
        }
    }

    /**
     * Closes the dialog through the fragment's own field rather than the parameter and then clears
     * that field.
     */
    protected class SmsAppPickerListener implements ClientListDialog.Listener {

        @Override
        public void onCancel(android.support.v4.app.DialogFragment dialog) {
            WearNotificationSettingsFragment.this.dialog.dismiss();
            WearNotificationSettingsFragment.this.dialog = null;
        }

        @Override
        public void onSelect(android.support.v4.app.DialogFragment dialog, String packageName) {
            WearNotificationSettingsFragment.this.dialog.dismiss();
            WearNotificationSettingsFragment.this.dialog = null;
            // Saving the package fires the preference listener, which sets the same preview text
            // set just below.
            prefs.edit().putString("sms_package_name", packageName).apply();
            TextView preview = (TextView) adapter.a(R.id.sms_app)
                    .findViewById(R.id.txt_preview);
            preview.setText(smsAppLabel(packageName));
        }
    }

    /**
     * Stores the chosen action code, updates the notice-action preview through actionLabel, and
     * clears the tracked dialog so dismissDialogs will not close it again.
     */
    protected class NoticeActionListener implements NoticeActionDialog.NoticeActionCallback {

        @Override
        public void onActionSelected(android.support.v4.app.DialogFragment dialog, int selected) {
            prefs.edit().putInt("notice_action", selected).apply();
            TextView view = (TextView) noticeActionRow.findViewById(R.id.txt_preview);
            int label = actionLabel(selected);
            view.setText(getString(label));
            dialog.dismiss();
            WearNotificationSettingsFragment.this.dialog = null;
        }

        @Override
        public void onCancel(android.support.v4.app.DialogFragment dialog) {
            dialog.dismiss();
            WearNotificationSettingsFragment.this.dialog = null;
        }
    }

    /**
     * Saves all five values in one editor apply; none of these keys is handled by the preference
     * listener, so the time row is redrawn by hand.
     */
    protected class DndTimeListener implements TimeRangeDialog.Listener {

        @Override
        public void onSave(android.support.v4.app.DialogFragment dialog, int startHour, int startMin,
                           int endHour, int endMin, int days) {
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("do_not_disturb_start_hour", startHour);
            editor.putInt("do_not_disturb_start_min", startMin);
            editor.putInt("do_not_disturb_end_hour", endHour);
            editor.putInt("do_not_disturb_end_min", endMin);
            editor.putInt("do_not_disturb_days", days);
            editor.apply();
            // Makes the DND adapter rebuild its row, which re-reads the values just applied in
            // memory.
            dndAdapter.notifyDataSetChanged();
            dialog.dismiss();
        }

        @Override
        public void onCancel(android.support.v4.app.DialogFragment dialog) {
            dialog.dismiss();
        }
    }

    private boolean isAlertsBlocked() {
        return false;
    }

    /**
     * Falls back to the prompt_me string whenever AppHelper returns an empty or null label, so the
     * preview is never blank.
     */
    private String smsAppLabel(String pkg) {
        String label = AppHelper.getAppLabel(getActivity(), pkg);
        return TextUtils.isEmpty(label) ? getString(R.string.prompt_me) : label;
    }

    /**
     * Queries only the _id column of accounts whose hidden column is 0, since only the row count
     * is used; for any other id it logs and returns null.
     */
    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.i(TAG, "onCreateLoader: Loading");
        android.support.v4.content.CursorLoader curLoader = null;
        if (id == loaderId) {
            curLoader = new android.support.v4.content.CursorLoader(getActivity(),
                    MailProvider.accountUri, new String[]{
                    "_id"
            }, "hidden=0", null, null);
        } else {
            Log.e(TAG, "error no loader support");
        }
        return curLoader;
    }

    /**
     * Ignores null cursors and other loader ids; otherwise it writes the plural account summary
     * into the email accounts preview.
     */
    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor data) {
        Log.i(TAG, "onLoadFinished(): Finishing");
        int loaderId = loader.getId();
        if ((data != null) && (loaderId == WearNotificationSettingsFragment.loaderId)) {
            TextView accountsView = (TextView) emailAccountsRow.findViewById(R.id.txt_preview);
            if (accountsView != null) {
                int count = data.getCount();
                String preview = accountsSummary(count);
                accountsView.setText(preview);
            }
        }
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
        // The cursor is only counted in onLoadFinished and not kept, so a reset needs only a log
        // entry.
        Log.i(TAG, "onLoadFinished(): reset");
    }

    /**
     * Picks the plural form for the count and passes the count again as the format argument, for
     * example 1 selects the singular form and 3 the plural; it returns an empty string once the
     * fragment has no activity.
     */
    protected String accountsSummary(int count) {
        Activity activity = getActivity();
        return (activity != null) ?
                activity.getResources().getQuantityString(
                        R.plurals.accounts,
                        count,
                        count)
                : "";
    }

    /**
     * Starts as NO_ACCESS and changes only when notificationAccessLabel runs, so
     * onNotificationAccessClick acts on the last computed state.
     */
    private int notificationAccessState = NO_ACCESS;

    private static final int NO_ACCESS = 0;
    private static final int ACCESS_ENABLED = 1;
    private static final int SERVICE_ENABLED = 2;

    /**
     * Does nothing until the service is bound or before the access row exists; either side
     * becoming ready calls it again, from onServiceConnected or buildAccessRow.
     */
    private void refreshNotificationAccess() {
        if (notificationService == null) {
            Log.d(TAG, "notification listener service null");
            return;
        }
        View view = notificationAccessRow;
        if (view != null) {
            String preview = notificationAccessLabel();
            ((TextView) view.findViewById(R.id.txt_preview)).setText(preview);
        }
    }

    /**
     * Both checks true gives "yes" and ACCESS_ENABLED; listener enabled but the interruption
     * filter unknown gives the toggle label and SERVICE_ENABLED; otherwise "no" and NO_ACCESS.
     */
    private String notificationAccessLabel() {
        if (notificationService == null) return getString(R.string.no);
        boolean servicesEnabled = notificationService.isEnabledInSettings();
        // An unknown interruption filter is taken as access not being effective even though the
        // listener is enabled in settings.
        boolean accessEnabled = notificationService.getInterruptionFilter()
                != NotificationListenerService.INTERRUPTION_FILTER_UNKNOWN;
        String notificationAccess;
        if (servicesEnabled && accessEnabled) {
            notificationAccess = getString(R.string.yes);
            notificationAccessState = ACCESS_ENABLED;
        } else if (servicesEnabled) {
            notificationAccess = getString(R.string.toggle);
            notificationAccessState = SERVICE_ENABLED;
        } else {
            notificationAccess = getString(R.string.no);
            notificationAccessState = NO_ACCESS;
        }
        return notificationAccess;
    }

    /**
     * Any answer to request 128 goes to the same handler, which ignores grantResults and checks
     * RECEIVE_SMS itself.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 128) {
            onSmsPermissionDenied();
        }
    }

    /**
     * If RECEIVE_SMS is now granted, the checkbox is flipped to the stored on state and the SMS
     * warning shown; otherwise sms is written back to false and a "disabled" toast is shown,
     * leaving the unchanged checkbox off.
     */
    private void onSmsPermissionDenied() {
        if (hasPermissions(getActivity(), smsPermissions)) {
            revertSmsToggle();
            alertDialog = AppHelper.createInfoDialog(getActivity(),
                    getString(R.string.sms_warning_title),
                    getString(R.string.sms_warning_message));
        } else {
            prefs.edit().putBoolean("sms", false).apply();
            IntentHelper.showToast(getActivity(),
                    getString(R.string.disabled),
                    Toast.LENGTH_SHORT);
        }
    }

    /**
     * Sends a data item under the given path only when apiClient.d() is true; otherwise it logs an
     * error. The title value is the sender followed by the current milliseconds, so each call
     * writes a different value.
     */
    private void sendWatchNotification(String sender, String message, String path)
    {
        Log.i("","");
        if (apiClient.d()) {
            com.google.android.gms.wearable.p putDataMapRequest = com.google.android.gms.wearable.p.a(path);
            putDataMapRequest.a().a("content", message);
            putDataMapRequest.a().a("title", sender + System.currentTimeMillis());
            com.google.android.gms.wearable.q putDataRequest = putDataMapRequest.b();
            putDataRequest.e();
            // The result callback only logs the outcome; nothing on the screen changes either way.
            com.google.android.gms.wearable.r.a.a(apiClient, putDataRequest)
                    .a(new com.google.android.gms.common.api.j<com.google.android.gms.wearable.e.a>() {
                        @Override
                        public void a(com.google.android.gms.wearable.e.a dataItemResult) {
                            if (!dataItemResult.a().c()) {
                                Log.e(TAG, "buildWatchOnlyNotification(): Failed to set the data, "
                                        + "status: " + dataItemResult.a().d());
                            } else {
                                Log.d(TAG, "success");
                            }
                        }
                    });
        } else {
            Log.e(TAG, "buildWearableOnlyNotification(): no Google API Client connection");
        }
    }

    /**
     * Logs a fixed failure message; the connection result itself is not inspected.
     */
    @Override
    public void a(com.google.android.gms.common.b connectionResult) {
        Log.e(TAG, "Failed to connect to Google API Client");
    }

    protected void buildDeliveryRows() {
        adapter.addView(AppHelper.RowViews.createHeaderView(getActivity(), R.string.delivery));
        buildContactsOnlyRow();
        buildStarredContactsOnlyRow();
    }

    protected void buildContactsOnlyRow() {
        View view = RowViews.createToggleRow(getActivity(), R.string.contacts_only, R.string.hint_contacts_only);
        view.setId(R.id.contacts_only);
        adapter.addView(view, true);
        ((CompoundButton) view.findViewById(R.id.chk)).setChecked(
                prefs.getBoolean("contacts_only", false));
    }

    protected void buildStarredContactsOnlyRow() {
        View view = RowViews.createToggleRow(getActivity(), R.string.starred_contacts_only,
                R.string.hint_starred_contacts_only);
        view.setId(R.id.starred_contacts_only);
        adapter.addView(view, true);
        ((CompoundButton) view.findViewById(R.id.chk)).setChecked(
                prefs.getBoolean("starred_contacts_only", false));
    }

    /**
     * Gated by the IapManager check with argument 4; when it fails, the purchase dialog for the
     * contacts item is shown and the stored value is left unchanged.
     */
    private void toggleContactsOnly(View v) {
        IapManager iapManager = new IapManager(getActivity().getApplicationContext());
        if (iapManager.isColorUnlocked(4)) {
            CompoundButton chk = (CompoundButton) v.findViewById(R.id.chk);
            boolean checked = !chk.isChecked();
            prefs.edit().putBoolean("contacts_only", checked).apply();
            chk.setChecked(checked);
        } else {
            iapManager.showPurchaseDialog(getActivity(), AppConstants.skuContacts);
        }
    }

    /**
     * Uses the same unlock check and purchase item as toggleContactsOnly, but writes
     * starred_contacts_only.
     */
    private void toggleStarredOnly(View v) {
        IapManager iapManager = new IapManager(getActivity().getApplicationContext());
        if (iapManager.isColorUnlocked(4)) {
            CompoundButton chk = (CompoundButton) v.findViewById(R.id.chk);
            boolean checked = !chk.isChecked();
            prefs.edit().putBoolean("starred_contacts_only", checked).apply();
            chk.setChecked(checked);
        } else {
            iapManager.showPurchaseDialog(getActivity(), AppConstants.skuContacts);
        }
    }

    /**
     * Empty, so this callback changes no state in the fragment.
     */
    @Override
    public void a(Bundle connectionHint) {
    }

    /**
     * Empty; the cause value is ignored.
     */
    @Override
    public void a_(int cause) {
    }
}
