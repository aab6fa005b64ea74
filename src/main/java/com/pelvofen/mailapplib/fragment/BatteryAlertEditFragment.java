/*
 * Edits one alert record held behind MailProvider.dataUri as a settings list whose rows are views
 * and adapters merged into one MergeAdapter. With an id argument, the record is loaded through a
 * CursorLoader and the list is built when the first cursor arrives; without one, built-in defaults
 * are used and the list is built at once. Row clicks are dispatched by view id to checkbox
 * toggles, the sound chooser activity or one of three dialogs, whose callbacks write into the
 * shared settings object and refresh the affected row text. Saving writes every setting as an
 * update or an insert and then closes the activity.
 */
package com.pelvofen.mailapplib.fragment;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obtetra.intent.IntentHelper;
import com.pelvofen.mailapplib.activity.BatteryActivity;
import com.pelvofen.mailapplib.activity.ChooseSoundActivity;
import com.pelvofen.mailapplib.AppConstants;
import com.pelvofen.mailapplib.AppHelper;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.adapter.NotificationRowAdapter;
import com.pelvofen.mailapplib.adapter.OverrideVolumeAdapter;
import com.pelvofen.mailapplib.dialog.BatteryLevelDialog;
import com.pelvofen.mailapplib.dialog.DataAlertTypeDialog;
import com.pelvofen.mailapplib.dialog.VolumeDialog;
import com.pelvofen.mailapplib.provider.MailProvider;

import java.util.ArrayList;

import junit.framework.Assert;

/**
 * All edited values live in one AlarmSettings instance that the row builders, click handlers,
 * dialog callbacks, state saving and save() read and write, so settings must be filled before
 * buildUi() runs, because each row copies its initial text or checkbox state from it.
 */
@SuppressLint("CommitTransaction")
public class BatteryAlertEditFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = BatteryActivity.class.getName();
    /**
     * The loader id comes from the class object's hash, so it is the same for every instance in a
     * process; it is registered with the activity's loader manager rather than the fragment's.
     */
    private static final int LOADER_ID = BatteryAlertEditFragment.class.hashCode();

    /**
     * Rows appear in the order they are added in buildUi(); views added without the enabled flag
     * (spacers) are not clickable and never reach onListItemClick.
     */
    private final com.commonsware.cwac.merge.MergeAdapter listAdapter = new com.commonsware.cwac.merge.MergeAdapter();
    private OverrideVolumeAdapter soundRowAdapter;
    private NotificationRowAdapter notificationAdapter;
    /**
     * Tracks at most one open dialog: each show method dismisses the current one before creating
     * another, and the dialog callbacks set this back to null.
     */
    private DialogFragment activeDialog;
    private final BatteryLevelCallback batteryLevelCallback = new BatteryLevelCallback();
    private final AlertTypeCallback alertTypeCallback = new AlertTypeCallback();
    private final VolumeCallback volumeCallback = new VolumeCallback();
    /**
     * Stays null until the first onLoadFinished, and acts as the flag that stops later cursor
     * deliveries from reloading settings or rebuilding rows.
     */
    private Cursor cursor;
    /**
     * Written into saved state so that a recreated fragment knows whether it can rebuild from the
     * bundle or must still start the normal load path.
     */
    private boolean uiBuilt = false;
    private SharedPreferences prefs;

    private final AlarmSettings settings = new AlarmSettings();
    /**
     * Mirrors the columns of one alert row; boolean columns are stored as integers where only 1
     * reads back as true.
     */
    private class AlarmSettings {
        private boolean enabled = true;
        /**
         * An id of -1 marks a new alert: onActivityCreated then skips the loader and uses
         * defaults, and save() inserts instead of updating, because it only updates when the id is
         * 0 or more.
         */
        private int id = -1;
        private int triggerLevel;
        private boolean overrideSilent;
        private int overrideVolume;
        private int soundType;
        private String soundDisplayName;
        private String soundPath;
        private String vibrateId;
        private int vibrateOnSound;
        private int triggerType;
        private boolean overrideNotifications;
        private boolean showSystemTray;
        private boolean showPopup;
        private boolean showAccessory;
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Read later for the "audio_stream" preference, which turns the stored override volume
        // into the percentage shown on the volume row.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        Bundle bundle = getArguments();
        // With no arguments bundle the id stays -1 and the new-alert path is taken.
        if(bundle != null)
            settings.id = bundle.getInt("id");
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView()");
        return inflater.inflate(R.layout.list, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Set title
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        assert actionBar != null;
        int titleResId = R.string.edit_data_alert;
        actionBar.setSubtitle(titleResId);

        // Remove list selector
        getListView().setSelector(android.R.color.transparent);

        // Add header space
        getListView().addHeaderView(AppHelper.RowViews.createSpaceRow(getActivity()), null, false);

        // Runs the full build path on a fresh start, and also when the saved bundle says the UI
        // was never built, for example when state was saved before the loader delivered; a bundle
        // without the key counts as built.
        if(savedInstanceState == null || !savedInstanceState.getBoolean("mUiBuilt", true)) {
            // Build UI
            if (settings.id != -1) {
                // Building waits for onLoadFinished, since the rows must show the loaded values.
                getActivity().getSupportLoaderManager().initLoader(LOADER_ID, null, this);
            } else {
                // Defaults must be in settings before buildUi() reads them.
                setDefaults();
                buildUi();
                getListView().setAdapter(listAdapter);
            }
        }
        else {
            // Set up dialogs
            restoreDialogs();

            // Restore activity state
            restoreState(savedInstanceState);

            // Build UI
            buildUi();

            // Don't need to query DB. Can safely set adapter
            getListView().setAdapter(listAdapter);
        }
    }

    /**
     * Reconnects this instance's callbacks to dialogs the fragment manager recreated, found by the
     * same tags the show methods used; if both tags are found, the alert type dialog becomes
     * activeDialog.
     */
    private void restoreDialogs() {
        final FragmentManager fm = getActivity().getSupportFragmentManager();

        DialogFragment prevDialog = (DialogFragment) fm.findFragmentByTag("dataDialog");
        if(prevDialog != null) {
            activeDialog = prevDialog;
            ((BatteryLevelDialog) activeDialog).setListener(batteryLevelCallback);
        }

        DialogFragment tempDlg = (DialogFragment) fm.findFragmentByTag("dataAlertType");
        if(tempDlg != null) {
            activeDialog = tempDlg;
            ((DataAlertTypeDialog) activeDialog).setListener(alertTypeCallback);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Any open dialog is dismissed before its state is written; the settings it would have
        // changed keep their current values.
        dismissDialog();
        saveState(outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Every key here must match the key read back in restoreState(); enabled is stored as 1 or 0
     * and restored by comparing with 1.
     */
    private void saveState(Bundle outState) {
        outState.putInt("mEnabled", settings.enabled ? 1:0);
        outState.putInt("mId", settings.id);
        outState.putBoolean("mUiBuilt", uiBuilt);
        outState.putInt("mTriggerLevel", settings.triggerLevel);
        outState.putBoolean("mOverrideSilent", settings.overrideSilent);
        outState.putInt("mOverrideVolume", settings.overrideVolume);
        outState.putInt("mSoundType", settings.soundType);
        outState.putString("mSoundDisplayName", settings.soundDisplayName);
        outState.putString("mSoundPath", settings.soundPath);
        outState.putInt("mType", settings.triggerType);
        outState.putString("mVibrateId", settings.vibrateId);
        outState.putInt("mVibrateOnSound", settings.vibrateOnSound);
        outState.putBoolean("mOverrideNotifications", settings.overrideNotifications);
        outState.putBoolean("mSystemTrayNotifications", settings.showSystemTray);
        outState.putBoolean("mPopupNotifications", settings.showPopup);
        outState.putBoolean("mAccessoryNotifications", settings.showAccessory);
    }

    /**
     * Repopulates settings from the bundle written by saveState(); the volume dialog's callback is
     * reconnected here, after restoreDialogs() has run, so an open volume dialog replaces any
     * other as activeDialog.
     */
    private void restoreState(Bundle savedState) {
        settings.enabled = savedState.getInt("mEnabled", 1) == 1;
        settings.id = savedState.getInt("mId", 0);
        settings.triggerLevel = savedState.getInt("mTriggerLevel", 0);
        settings.overrideSilent = savedState.getBoolean("mOverrideSilent", false);
        settings.overrideVolume = savedState.getInt("mOverrideVolume", 0);
        settings.soundType = savedState.getInt("mSoundType", 0);
        settings.soundDisplayName = savedState.getString("mSoundDisplayName");
        settings.soundPath = savedState.getString("mSoundPath");
        settings.triggerType = savedState.getInt("mType");
        settings.vibrateId = savedState.getString("mVibrateId");
        settings.vibrateOnSound = savedState.getInt("mVibrateOnSound");
        settings.overrideNotifications = savedState.getBoolean("mOverrideNotifications");
        settings.showSystemTray = savedState.getBoolean("mSystemTrayNotifications");
        settings.showPopup = savedState.getBoolean("mPopupNotifications");
        settings.showAccessory = savedState.getBoolean("mAccessoryNotifications");

        FragmentManager fm = getActivity().getSupportFragmentManager();
        DialogFragment prevDialog = (DialogFragment) fm.findFragmentByTag("volume_tag");
        if(prevDialog != null) {
            activeDialog = prevDialog;
            ((VolumeDialog) activeDialog).setListener(volumeCallback);
        }

    }

    @Override
    public void onDestroy() {
        dismissDialog();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the sound chooser result is handled; any other request code is just logged.
        switch(requestCode) {
            case BatteryAlertEditFragment.REQUEST_CODE_SOUND: {
                // A result without data leaves all sound settings and the sound row unchanged.
                if(data == null) {
                    Log.e(TAG, "data null");
                    break;
                }

                // Each sound-related setting is replaced from the result extras; missing extras
                // fall back to false, 0, -1 for the sound type, null for strings and 1 for
                // vibrate-on-sound.
                settings.overrideSilent = data.getBooleanExtra("override_silent", false);
                settings.overrideVolume = data.getIntExtra("override_volume", 0);
                settings.soundType = data.getIntExtra("type", -1);
                settings.soundDisplayName = data.getStringExtra("name");
                settings.soundPath = data.getStringExtra("path");
                settings.vibrateId = data.getStringExtra("vibrate_id");
                settings.vibrateOnSound = data.getIntExtra("vibrate_on_sound", 1);

                // The icon depends on both the sound type and the override-silent flag, so it is
                // recomputed here as well as the sound name.
                int resId = MailProvider.AlertFlagIcon.getFlagIconFor(settings.soundType, settings.overrideSilent);

                // The existing row is updated in place; the list is not rebuilt.
                View row = listAdapter.a(R.id.sound);
                ImageView imgIcon = row.findViewById(R.id.img_icon);
                imgIcon.setImageResource(resId);
                TextView sound = row.findViewById(R.id.txt2);
                sound.setText(settings.soundDisplayName);
                break;
            }
            default:
                Log.w(TAG,"Unrecognised request code: " + requestCode);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu){}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater){
        menuInflater.inflate(R.menu.fragment_battery_edit, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Home closes the activity without calling save(), so unsaved edits are dropped.
        if(itemId == android.R.id.home) {
            finishActivity();
            return true;
        } else if(itemId == R.id.menu_save) {
            save();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void finishActivity() {
        getActivity().finish();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.i(TAG, "onCreateLoader");
        return new CursorLoader(getActivity(), MailProvider.dataUri,
                null, "_id=?", new String[] {Integer.toString(settings.id)}, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Log.i(TAG, "onCreateLoader");

        // Only the first cursor fills settings and builds the list; later deliveries only replace
        // the reference, so changes made on screen are not overwritten by a reload.
        if(cursor == null) {
            loadSettings(data);
            buildUi();
            setListAdapter(listAdapter);
        }

        cursor = data;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Log.d(TAG, "onLoaderReset");
    }

    /**
     * Builds every row once, in this order: enabled, spacer, sound, alert type, trigger level,
     * spacer, override silent with its volume adapter, then the notification block (which starts
     * with its own spacer), and a closing spacer.
     */
    private void buildUi() {

        if(uiBuilt == false) {

            // Enabled row
            buildEnabledRow();

            // Spacer
            listAdapter.addView(AppHelper.RowViews.createSpaceRow(getActivity()));

            // Sound selection row
            buildSoundRow();

            // Alert type row
            buildAlertTypeRow();

            // Trigger Level row
            buildTriggerLevelRow();

            // Spacer
            listAdapter.addView(AppHelper.RowViews.createSpaceRow(getActivity()));

            // Override silent row
            buildOverrideSilentRow();

            // Notifications row
            buildNotificationsRow();

            // Spacer
            listAdapter.addView(AppHelper.RowViews.createSpaceRow(getActivity()));

            uiBuilt = true;
        }
        else {
            // A second call adds nothing and only logs, which keeps rows from being duplicated.
            Log.e(TAG, "build(): Cannot build UI twice");
        }
    }

    private void buildEnabledRow() {
        // Enabled row
        View toggleRow = AppHelper.RowViews.createToggleRow(getActivity(), R.string.enabled, R.string.hint_data_alert_enabled);
        // The id set on each row is what onListItemClick switches on, and is also used later to
        // find the row again for text updates.
        toggleRow.setId(R.id.enabled);
        CompoundButton chk = toggleRow.findViewById(R.id.chk);
        chk.setChecked(settings.enabled);
        // Added as enabled so clicks on the row reach onListItemClick.
        listAdapter.addView(toggleRow, true);
    }

    /**
     * Builds the override-silent checkbox row plus a separate adapter for the override volume row,
     * both added after the override silent row so the volume row appears directly below it.
     */
    private void buildOverrideSilentRow() {
        View row = getActivity().getLayoutInflater().inflate(R.layout.row_checkbox, null);
        row.setId(R.id.override_silent);
        TextView txt = row.findViewById(R.id.txt);
        txt.setText(R.string.override_silent);
        TextView hintTxt = row.findViewById(R.id.txt_hint);
        hintTxt.setVisibility(View.VISIBLE);
        hintTxt.setText(R.string.hint_override_silent);
        if(settings.overrideSilent) {
            row.findViewById(R.id.override_silent);
            CompoundButton chk = row.findViewById(R.id.chk);
            chk.setChecked(true);
        }
        soundRowAdapter = new OverrideVolumeAdapter(getActivity(), new ArrayList<>(1));
        // The volume adapter is configured from the current override flag; toggleOverrideSilent()
        // calls configure again with true as the second argument.
        soundRowAdapter.configure(settings.overrideSilent, false);
        // Falls back to stream 5 when the preference has never been set; the same default is used
        // in VolumeCallback so both show the same percentage.
        int stream = prefs.getInt("audio_stream", 5);
        soundRowAdapter.setVolumeText(AppHelper.getVolumePercent(getActivity(),
                stream, settings.overrideVolume));
        listAdapter.addView(row, true);
        listAdapter.addAdapter(soundRowAdapter);
    }

    private void buildSoundRow() {
        // The second line starts as the stored sound name, which onActivityResult later replaces;
        // the first line is overwritten with a fixed description.
        View row = AppHelper.RowViews.createIconTextRow(getActivity(), R.drawable.ic_list_alert, R.string.battery_alert_sound, settings.soundDisplayName);
        row.setId(R.id.sound);
        TextView desc = row.findViewById(R.id.txt1);
        desc.setText(R.string.data_alert_sound);
        listAdapter.addView(row, true);
    }

    private void buildAlertTypeRow() {
        View row = AppHelper.RowViews.createTextPreviewRow(getActivity(), R.string.alert_type, MailProvider.Usage.UsageText.getUsageText(getActivity(), settings.triggerType), R.string.hint_data_alert_type);
        row.setId(R.id.alert_type);
        listAdapter.addView(row, true);
    }

    /**
     * Trigger type 1 formats the level with the MB string, any other type with the percent string,
     * passing "%" as a separate argument; for level 20 the first gives the MB format filled with
     * 20 and the second the percent format filled with 20 and "%". The same choice is repeated in
     * AlertTypeCallback and BatteryLevelCallback and must stay consistent with this.
     */
    private void buildTriggerLevelRow() {
        String levelText;
        if(settings.triggerType == 1) {
            levelText = String.format(getString(R.string.format_mb_used), settings.triggerLevel);
        } else {
            String pctText = "%";
            levelText = String.format(getString(R.string.format_percent_plan_used), settings.triggerLevel, pctText);
        }

        View row = AppHelper.RowViews.createTextPreviewRow(getActivity(), R.string.trigger_level, levelText, R.string.hint_data_alert_trigger_level);
        row.setId(R.id.trigger_level);
        listAdapter.addView(row, true);
    }

    private void buildNotificationsRow() {
        // Spacer
        listAdapter.addView(AppHelper.RowViews.createSpaceRow(getActivity()));

        // Override notifications
        View row = AppHelper.RowViews.createToggleRow(getActivity(), R.string.override_notifications, R.string.hint_override);
        row.setId(R.id.override_notifications);
        CompoundButton chk = row.findViewById(R.id.chk);
        chk.setChecked(settings.overrideNotifications);
        listAdapter.addView(row, true);

        // Add notification settings
        notificationAdapter = new NotificationRowAdapter(getActivity(), new ArrayList<>(3), settings.showSystemTray, settings.showPopup, settings.showAccessory);
        notificationAdapter.configure(settings.overrideNotifications, false);
        listAdapter.addAdapter(notificationAdapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        long viewId = v.getId();

        if(viewId == R.id.enabled) {
            toggleEnabled(v);
        }
        else if(viewId == R.id.override_silent) {
            toggleOverrideSilent();
        }
        else if(viewId == R.id.override_volume) {
            showVolumeDialog();
        }
        else if(viewId == R.id.sound) {
            chooseSound();
        }
        else if(viewId == R.id.alert_type) {
            showAlertTypeDialogFromRow();
        }
        else if(viewId == R.id.trigger_level) {
            showTriggerLevelDialogFromRow();
        }
        else if(viewId == R.id.override_notifications) {
            toggleOverrideNotifications(v);
        }
        else if(viewId == R.id.system_tray_notifications) {
            toggleSystemTray(v);
        }
        else if(viewId == R.id.popup_notifications) {
            togglePopup(v);
        }
        else if(viewId == R.id.accessory) {
            toggleAccessory(v);
        }
        else {
            Assert.assertTrue(false);
        }
    }

    /**
     * The clicked checkbox is the source of truth: its state is flipped, then copied into
     * settings.
     */
    private void toggleEnabled(View v) {
        CompoundButton chkEnabled = v.findViewById(R.id.chk);
        boolean checked = !chkEnabled.isChecked();
        chkEnabled.setChecked(checked);
        settings.enabled = checked;
    }

    private void toggleOverrideSilent() {
        View orRow = listAdapter.a(R.id.override_silent);
        CompoundButton chkOverrideSilent = orRow.findViewById(R.id.chk);
        // The flag is computed from the checkbox before the checkbox itself is updated, and the
        // volume adapter is reconfigured with the new flag in between.
        settings.overrideSilent = !chkOverrideSilent.isChecked();
        soundRowAdapter.configure(settings.overrideSilent, true);
        chkOverrideSilent.setChecked(settings.overrideSilent);
    }

    private void showVolumeDialog() {
        showVolumeDialog(settings.overrideVolume, volumeCallback);
    }

    /**
     * Flips the override checkbox and reconfigures the notification rows to match before recording
     * the new value.
     */
    private void toggleOverrideNotifications(View v) {
        CompoundButton chkOverrideNotifications = v.findViewById(R.id.chk);
        boolean checked = !chkOverrideNotifications.isChecked();
        chkOverrideNotifications.setChecked(checked);
        notificationAdapter.configure(checked, true);
        settings.overrideNotifications = checked;
    }

    /**
     * The new state is applied through the adapter, not by setting the checkbox directly, so the
     * adapter's own copy of the flag stays in step.
     */
    private void toggleSystemTray(View v) {
        CompoundButton chk = v.findViewById(R.id.chk);
        boolean checked = !chk.isChecked();
        notificationAdapter.setSystemTrayChecked(checked);
        settings.showSystemTray = checked;
    }

    private void togglePopup(View v) {
        // While popups are locked, a toast is shown and showPopup keeps its loaded value.
        if(AppConstants.POPUP_LOCKED) {
            IntentHelper.showToast(getActivity(), getString(R.string.cannot_change), Toast.LENGTH_SHORT);
            return;
        }

        CompoundButton chk = v.findViewById(R.id.chk);
        boolean checked = !chk.isChecked();
        notificationAdapter.setPopupChecked(checked);
        settings.showPopup = checked;
    }

    private void toggleAccessory(View v) {
        CompoundButton chk = v.findViewById(R.id.chk);
        boolean checked = !chk.isChecked();
        notificationAdapter.setAccessoryChecked(checked);
        settings.showAccessory = checked;
    }

    /**
     * Must match the case in onActivityResult that reads the chooser's result.
     */
    private static final int REQUEST_CODE_SOUND = 2;
    /**
     * Passes the current sound settings to the chooser; the result comes back under the same extra
     * names (override_silent, override_volume, type, name, path, vibrate_id, vibrate_on_sound) and
     * is read in onActivityResult.
     */
    private void chooseSound() {
        Bundle args = new Bundle();
        args.putString("id", "");
        args.putInt("alert_type", 3);
        args.putString("name", settings.soundDisplayName);
        args.putInt("type", settings.soundType);
        args.putString("path", settings.soundPath);
        args.putBoolean("override_silent", settings.overrideSilent);
        args.putInt("override_volume", settings.overrideVolume);
        args.putBoolean("offer_override_silent", true);
        args.putString("vibrate_id", settings.vibrateId);
        args.putInt("vibrate_on_sound", settings.vibrateOnSound);
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(getActivity(), ChooseSoundActivity.class));
        intent.putExtras(args);
        startActivityForResult(intent, REQUEST_CODE_SOUND);
    }

    /**
     * Changing the type refreshes both the alert type row and the trigger level row, because the
     * level's unit depends on the type; the numeric level itself is kept. For example, level 20
     * under type 1 shows in MB, and after switching to another type shows 20 as a percentage.
     */
    private class AlertTypeCallback implements DataAlertTypeDialog.DataAlertTypeListener {

        @Override
        public void onTypeSelected(DialogFragment dialog, int type) {
            settings.triggerType = type;

            // Update trigger level as type and units will have changed
            View row = listAdapter.a(R.id.alert_type);
            TextView txt = row.findViewById(R.id.txt_preview);
            txt.setText(MailProvider.Usage.UsageText.getUsageText(getActivity(), type));

            row = listAdapter.a(R.id.trigger_level);
            txt = row.findViewById(R.id.txt_preview);
            txt.setText(settings.triggerType == 1 ?
                    String.format(getString(R.string.format_mb_used), settings.triggerLevel) :
                            String.format(getString(R.string.format_percent_plan_used), settings.triggerLevel, "%"));

            // Dismissing and clearing activeDialog here means dismissDialog() will not try to
            // close this dialog again.
            dialog.dismiss();
            activeDialog = null;
        }

        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            activeDialog = null;
        }

    }

    private void showTriggerLevelDialogFromRow() {
        showBatteryLevelDialog();
    }

    /**
     * Passes the current level and, for any type other than 1, a percent flag along with the
     * percent title. The "dataDialog" tag is the one restoreDialogs() searches for after
     * recreation.
     */
    private void showBatteryLevelDialog() {
        String title;
        dismissDialog();
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        activeDialog = BatteryLevelDialog.newInstance(batteryLevelCallback);
        try {
            Bundle args = new Bundle();
            args.putInt("level", settings.triggerLevel);
            if(settings.triggerType == 1) {
                title = getString(R.string.trigger_mb_used);
            }
            else {
                title = getString(R.string.trigger_percent_plan_used);
                args.putBoolean("percent", true);
            }
            args.putString("title", title);
            args.putString("hint", getString(R.string.dialog_hint_data_level));
            activeDialog.setArguments(args);
            // Exceptions while showing are logged only; activeDialog still points to the new
            // instance in that case.
            activeDialog.show(ft, "dataDialog");
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    private void showAlertTypeDialogFromRow() {
        showAlertTypeDialog();
    }

    private void showAlertTypeDialog() {
        dismissDialog();
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        activeDialog = DataAlertTypeDialog.newInstance(alertTypeCallback);
        try {
            Bundle args = new Bundle();
            args.putInt("level", settings.triggerLevel);
            activeDialog.setArguments(args);
            // Shown under "dataAlertType", the tag restoreDialogs() uses to reconnect
            // alertTypeCallback.
            activeDialog.show(ft, "dataAlertType");
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Leaves activeDialog set after dismissing; only the dialog callbacks clear it. Exceptions
     * from dismiss() are printed and ignored.
     */
    private void dismissDialog() {
        if(activeDialog != null) {
            try {
                activeDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A null or empty cursor leaves settings as they are: the id from the arguments and the field
     * defaults (enabled true, numbers 0, strings null), not the values from setDefaults().
     */
    private void loadSettings(Cursor data) {

        if(data == null || data.getCount() == 0)
            return;

        // Only the first row is read; the query matches by _id, so at most one row is expected.
        data.moveToFirst();

        settings.enabled = data.getInt(data.getColumnIndex("enabled")) == 1;
        settings.id = data.getInt(data.getColumnIndex("_id"));
        settings.triggerLevel = data.getInt(data.getColumnIndex("triggerLevel"));
        settings.overrideSilent = data.getInt(data.getColumnIndex("overrideSilent")) == 1;
        settings.overrideVolume = data.getInt(data.getColumnIndex("overrideVolume"));
        settings.soundType = data.getInt(data.getColumnIndex("soundType"));
        settings.soundDisplayName = data.getString(data.getColumnIndex("displayName"));
        settings.soundPath = data.getString(data.getColumnIndex("soundFile"));
        settings.triggerType = data.getInt(data.getColumnIndex("triggerType"));
        settings.vibrateId = data.getString(data.getColumnIndex("vibrateId"));
        settings.vibrateOnSound = data.getInt(data.getColumnIndex("vibrateOnSound"));
        settings.overrideNotifications = data.getInt(data.getColumnIndex("overrideNotifications")) == 1;
        settings.showSystemTray = data.getInt(data.getColumnIndex("showSystemTray")) == 1;
        settings.showPopup = data.getInt(data.getColumnIndex("showPopup")) == 1;
        settings.showAccessory = data.getInt(data.getColumnIndex("showAccessory")) == 1;
    }

    /**
     * Used only for new alerts, and leaves id at -1 so save() inserts.
     */
    private void setDefaults() {
        settings.enabled = true;
        settings.triggerLevel = 20;
        settings.overrideSilent = false;
        settings.overrideVolume = 4;
        settings.soundType = 8;
        settings.soundDisplayName = AppConstants.defaultAlertSoundName;
        settings.soundPath = AppConstants.defaultAlertSoundPath;
        settings.triggerType = 1;
        settings.vibrateId = "1";
        settings.vibrateOnSound = 1;
        settings.overrideNotifications = false;
        settings.showSystemTray = false;
        settings.showPopup = false;
        settings.showAccessory = false;
    }

    /**
     * Builds one ContentValues from every setting and writes it to MailProvider.dataUri;
     * "triggered" is written as 0 on every save, both update and insert.
     */
    private void save() {
        ContentResolver resolver = getActivity().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("enabled", settings.enabled);
        values.put("overrideSilent", settings.overrideSilent);
        values.put("overrideVolume", settings.overrideVolume);
        values.put("displayName", settings.soundDisplayName);
        values.put("soundFile", settings.soundPath);
        values.put("soundType", settings.soundType);
        values.put("triggerLevel", settings.triggerLevel);
        values.put("triggerType", settings.triggerType);
        values.put("triggered", 0);
        values.put("vibrateId", settings.vibrateId);
        values.put("vibrateOnSound", settings.vibrateOnSound);
        values.put("overrideNotifications", settings.overrideNotifications);
        values.put("showSystemTray", settings.showSystemTray);
        values.put("showPopup", settings.showPopup);
        values.put("showAccessory", settings.showAccessory);

        // An existing id updates that row; otherwise a new row is inserted.
        if(settings.id >= 0) {
            int rows = resolver.update(MailProvider.dataUri, values, "_id=?",
                    new String[]{Integer.toString(settings.id)});

            // Success requires exactly one updated row; zero or several show the generic error.
            if (rows == 1) {
                Log.i(TAG, "handleSave(): Data alarm updated");
                IntentHelper.showToast(getActivity(), getString(R.string.saved), Toast.LENGTH_SHORT);
            } else {
                Log.e(TAG, "handleSave(): Data alarm update failed: " + settings.id);
                IntentHelper.showGenericError(getActivity());
            }
        }
        else {
            Uri uri = resolver.insert(MailProvider.dataUri, values);
            if(uri != null) {
                Log.i(TAG, "handleSave(): Data alarm created");
                IntentHelper.showToast(getActivity(), getString(R.string.saved), Toast.LENGTH_SHORT);
            }
            else {
                Log.e(TAG, "handleSave(): Data alarm create failed: ");
                IntentHelper.showGenericError(getActivity());
            }
        }
        // The activity closes whether or not the write succeeded, after the toast or error has
        // been shown.
        getActivity().finish();
    }

    @SuppressLint("CommitTransaction")
    private void showVolumeDialog(int volume, VolumeDialog.VolumeListener listener) {
        dismissDialog();
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        activeDialog = VolumeDialog.newInstance(listener);
        try {
            Bundle args = new Bundle();
            args.putInt("volume", volume);
            activeDialog.setArguments(args);
            activeDialog.show(ft, "volume_tag");
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Receives the new trigger level, stores it, rewrites the trigger level preview with the unit
     * chosen by triggerType, and then dismisses the dialog.
     */
    private class BatteryLevelCallback implements BatteryLevelDialog.BatteryLevelDialogListener {

        @Override
        public void onLevelSet(DialogFragment dialog, int battery_level) {
            Log.i(TAG, "BatteryLevelDialogCallback(): battery level set to: " + battery_level);

            settings.triggerLevel = battery_level;

            // Update list
            View batteryRow = listAdapter.a(R.id.trigger_level);
            TextView txtValue = batteryRow.findViewById(R.id.txt_preview);
            txtValue.setText(settings.triggerType == 1 ?
                    String.format(getString(R.string.format_mb_used), settings.triggerLevel) :
                            String.format(getString(R.string.format_percent_plan_used),
                                    settings.triggerLevel, "%"));
            try{
                dialog.dismiss();
                activeDialog = null;
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            Log.i(TAG, "BatteryLevelDialogCallback(): cancelled");
        }

        @Override
        public void onCancel(DialogFragment dialog) {
            try{
                dialog.dismiss();
                activeDialog = null;
            }
            catch(Exception e) {
                e.printStackTrace();
            }
            Log.i(TAG, "BatteryLevelDialogCallback(): cancelled");
        }
    }

    /**
     * Stores the chosen override volume and refreshes the volume row, converting the amount to a
     * percentage for the preferred audio stream (default 5) before dismissing.
     */
    private class VolumeCallback implements VolumeDialog.VolumeListener {
        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            activeDialog = null;
        }

        @Override
        public void onVolumeSelected(DialogFragment dialog, int amount) {
            settings.overrideVolume = amount;
            int stream = prefs.getInt("audio_stream", 5);
            soundRowAdapter.setVolumeText(AppHelper.getVolumePercent(getActivity(), stream, amount));
            dialog.dismiss();
            activeDialog = null;
        }
    }
}
