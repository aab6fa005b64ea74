/*
 * Edits one battery alert record as a list of settings rows and writes it back through the mail
 * content provider. An id in the fragment arguments selects an existing record, which a cursor
 * loader reads into the shared BatteryAlertState; with no arguments, fixed defaults are used
 * instead. That state feeds buildUi, which adds the rows once into a merge adapter. Row clicks,
 * the two dialog callbacks and the sound chooser result then update both the state and the
 * matching row views. The state survives recreation through the saved bundle, and the save menu
 * item inserts or updates the record and then finishes the activity.
 */
package com.pelvofen.mailapplib.fragment;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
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

import com.obtetra.intent.IntentHelper;
import com.pelvofen.mailapplib.AppConstants;
import com.pelvofen.mailapplib.AppHelper;
import com.pelvofen.mailapplib.AppHelper.RowViews;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.activity.BatteryActivity;
import com.pelvofen.mailapplib.activity.ChooseSoundActivity;
import com.pelvofen.mailapplib.adapter.NotificationRowAdapter;
import com.pelvofen.mailapplib.adapter.OverrideVolumeAdapter;
import com.pelvofen.mailapplib.dialog.BatteryLevelDialog;
import com.pelvofen.mailapplib.dialog.VolumeDialog;
import com.pelvofen.mailapplib.provider.MailProvider;

import java.util.ArrayList;

import junit.framework.Assert;

public class BatteryAlertFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private final static String TAG = BatteryActivity.class.getName();
    /**
     * Derived from the class hash code; the loader is started on the activity's loader manager, so
     * this id is shared at activity scope.
     */
    private final static int LOADER_ID = BatteryAlertFragment.class.hashCode();

    private SharedPreferences preferences;
    /**
     * The one dialog this fragment has open, either trigger level or volume; each show method
     * dismisses the previous one first, and the callbacks clear this field after dismissing.
     */
    private DialogFragment dialog;

    /**
     * Concatenates the single-row views and the two sub-adapters in the order buildUi adds them;
     * rows are added only once per fragment instance.
     */
    private final com.commonsware.cwac.merge.MergeAdapter adapter = new com.commonsware.cwac.merge.MergeAdapter();
    private OverrideVolumeAdapter volumeRow;
    private NotificationRowAdapter notificationOptions;
    /**
     * Last cursor delivered by the loader; while it is null, the first delivery builds the UI, and
     * later deliveries only replace this reference, so reloads never overwrite the user's edits.
     */
    private Cursor cursor;

    /**
     * Guards buildUi against adding rows twice, and is saved so that recreation can tell whether
     * the bundle holds fully loaded state.
     */
    private boolean uiBuilt = false;
    private final BatteryAlertState state = new BatteryAlertState();
    private final BatteryLevelDialog.BatteryLevelDialogListener batteryCallback = new BatteryLevelCallback();
    private final VolumeDialog.VolumeListener volumeCallback = new VolumeCallback();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Fetched before super.onCreate; read later only for the "audio_stream" used to format
        // volume text.
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        if (args != null) {
            // Bundle.getInt returns 0 when the key is absent, so arguments without "id" give id 0
            // and take the load/update path; only missing arguments leave the -1 that marks a new
            // alert.
            state.id = args.getInt("id");
        }
        setHasOptionsMenu(true);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView()");
        return inflater.inflate(R.layout.list, null);
	}

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
        final ActionBar bar = ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar();
        assert bar != null;
        bar.setSubtitle(R.string.edit_battery_alert);
        getListView().setSelector(android.R.color.transparent);
        // The header spacer is not selectable, and it shifts list positions, which is why
        // onListItemClick dispatches on view ids rather than positions.
        getListView().addHeaderView(RowViews.createSpaceRow(getActivity()), null, false);

        // Loads afresh on a first start, or when the saved bundle says the UI was never built; a
        // bundle lacking "mUiBuilt" counts as built and is restored.
        if (savedState == null || !savedState.getBoolean("mUiBuilt", true)) {
            // Existing alert: the UI is built in onLoadFinished once the row arrives. New alert
            // (-1): build immediately from defaults.
            if (state.id != -1) {
                getActivity().getSupportLoaderManager().initLoader(LOADER_ID, null, this);
            } else {
                setDefaults();
                buildUi();
                getListView().setAdapter(adapter);
            }
        } else {
            restoreState(savedState);
            buildUi();
            getListView().setAdapter(adapter);
        }

        //	Reattach the listener to a battery level dialog that is still showing
        final Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("batteryDialog");
        // The tag matches the one used in showBatteryLevelDialog.
        if (fragment != null) {
            dialog = (DialogFragment) fragment;
            ((BatteryLevelDialog) dialog).setListener(batteryCallback);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Any open dialog is dismissed before the state is written.
        dismissDialog();
        saveState(outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Every key written here must match the key read back in restoreState; enabled is stored as 1
     * or 0 rather than a boolean.
     */
    private void saveState(Bundle outState) {
        outState.putInt("mId", state.id);
        outState.putBoolean("mUiBuilt", uiBuilt);
        outState.putInt("mEnabled", state.enabled ? 1 : 0);
        outState.putInt("mTriggerLevel", state.triggerLevel);
        outState.putBoolean("mOverrideSilent", state.overrideSilent);
        outState.putInt("mOverrideVolume", state.overrideVolume);
        outState.putInt("mSoundType", state.soundType);
        outState.putString("mSoundDisplayName", state.soundDisplayName);
        outState.putString("mSoundPath", state.soundPath);
        outState.putString("mVibrateId", state.vibrateId);
        outState.putInt("mVibrateOnSound", state.vibrateOnSound);
        outState.putBoolean("mOverrideNotifications", state.overrideNotifications);
        outState.putBoolean("mSystemTrayNotifications", state.systemTrayNotifications);
        outState.putBoolean("mPopupNotifications", state.popupNotifications);
        outState.putBoolean("mAccessory", state.accessory);
    }

    /**
     * Missing keys fall back to the defaults given here, e.g. "mEnabled" defaults to 1, so enabled
     * becomes true. uiBuilt is not restored, because buildUi runs right after on this instance's
     * empty adapter.
     */
    private void restoreState(Bundle savedState) {
        state.id = savedState.getInt("mId", 0);
        state.enabled = savedState.getInt("mEnabled", 1) == 1;
        state.triggerLevel = savedState.getInt("mTriggerLevel", 0);
        state.overrideSilent = savedState.getBoolean("mOverrideSilent", false);
        state.overrideVolume = savedState.getInt("mOverrideVolume", 0);
        state.soundType = savedState.getInt("mSoundType", 0);
        state.soundDisplayName = savedState.getString("mSoundDisplayName");
        state.soundPath = savedState.getString("mSoundPath");
        state.vibrateId = savedState.getString("mVibrateId");
        state.vibrateOnSound = savedState.getInt("mVibrateOnSound");
        state.overrideNotifications = savedState.getBoolean("mOverrideNotifications", false);
        state.systemTrayNotifications = savedState.getBoolean("mSystemTrayNotifications", false);
        state.popupNotifications = savedState.getBoolean("mPopupNotifications", false);
        state.accessory = savedState.getBoolean("mAccessory", false);

        //	Reattach the listener to a volume dialog that is still showing
        final Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("volume_tag");
        if (fragment != null) {
            dialog = (DialogFragment) fragment;
            ((VolumeDialog) dialog).setListener(volumeCallback);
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
        // Request code 2 is the one used when starting ChooseSoundActivity from the sound row.
        if (requestCode == 2) {
            if (data == null) {
                Log.e(TAG, "data null");
            } else {
                // The keys mirror the extras sent to the chooser; absent values default to type -1
                // and vibrate_on_sound 1.
                state.overrideSilent = data.getBooleanExtra("override_silent", false);
                state.overrideVolume = data.getIntExtra("override_volume", 0);
                state.soundType =  data.getIntExtra("type", -1);
                state.soundDisplayName = data.getStringExtra("name");
                state.soundPath = data.getStringExtra("path");
                state.vibrateId = data.getStringExtra("vibrate_id");
                state.vibrateOnSound = data.getIntExtra("vibrate_on_sound", 1);

                final MailProvider.AlertFlagIcon flagIconMap = null;
                final int iconResource = flagIconMap.getFlagIconFor(state.soundType, state.overrideSilent);

                // Refreshes the sound row (id set in buildSoundRow) in place with the new icon and
                // name instead of rebuilding the list.
                final View row = adapter.a(R.id.sound);
                ((ImageView) row.findViewById(R.id.img_icon)).setImageResource(iconResource);
                ((TextView) row.findViewById(R.id.txt2)).setText(state.soundDisplayName);
            }
        } else {
            Log.w(TAG, "Unrecognised request code: " + requestCode);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_battery_edit, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes without saving; save finishes the activity itself after writing.
        final int id = item.getItemId();
        if (id == android.R.id.home) {
            closeActivity();
            return true;
        } else if (id == R.id.menu_save) {
            save();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void closeActivity() {
        getActivity().finish();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.i(TAG, "onCreateLoader");
        // Selects just the row whose _id equals state.id, passed as a selection argument.
        return new CursorLoader(getActivity(), MailProvider.batteryAlertUri,
                null,
                "_id=?",
                new String[]{Integer.toString(state.id)}, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Log.i(TAG, "onCreateLoader");

        // Only the first delivery fills the state and builds the list.
        if (cursor == null) {
            loadFromCursor(data);
            buildUi();
            setListAdapter(adapter);
        }

        cursor = data;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Log.d(TAG, "onLoaderReset");
    }

    /**
     * Row order: enabled, spacer, sound, trigger level, spacer, override silent plus the volume
     * sub-adapter, then override notifications (with its own leading spacer) plus the notification
     * sub-adapter, then a final spacer. Each row reads state, so state must be filled beforehand.
     */
    private void buildUi() {
        if (!uiBuilt) {
            buildEnabledRow();
            adapter.addView(RowViews.createSpaceRow(getActivity()));
            buildSoundRow();
            buildTriggerLevelRow();
            adapter.addView(RowViews.createSpaceRow(getActivity()));
            buildOverrideSilentRow();
            buildOverrideNotificationsRow();
            adapter.addView(RowViews.createSpaceRow(getActivity()));
            uiBuilt = true;
        } else {
            // A second call adds nothing and only logs.
            Log.e(TAG, "build(): Cannot build UI twice");
        }
    }

    private void buildEnabledRow() {
        final View row = RowViews.createToggleRow(getActivity(), R.string.enabled,
                R.string.hint_battery_alert_enabled);
        // Each row's id is what onListItemClick switches on, so ids set here must match the cases
        // there.
        row.setId(R.id.enabled);

        ((CompoundButton) row.findViewById(R.id.chk)).setChecked(state.enabled);
        // The true flag makes the row enabled in the merge adapter, so clicks on it reach
        // onListItemClick.
        adapter.addView(row, true);
    }

    private void buildOverrideSilentRow() {
        final View row = getActivity().getLayoutInflater().inflate(R.layout.row_checkbox, null);
        row.setId(R.id.override_silent);

        final TextView hint = (TextView) row.findViewById(R.id.txt_hint);
        hint.setVisibility(View.VISIBLE);
        hint.setText(R.string.hint_override_silent);

        final TextView txt = (TextView) row.findViewById(R.id.txt);
        txt.setText(R.string.override_silent);

        if (state.overrideSilent) {
            row.findViewById(R.id.override_silent);
            ((CompoundButton) row.findViewById(R.id.chk)).setChecked(true);
        }
        // Sub-adapter holding the volume row; it is configured from the current override-silent
        // flag.
        volumeRow = new OverrideVolumeAdapter(getActivity(), new ArrayList<>(1));
        volumeRow.configure(state.overrideSilent, false);
        // The same stream lookup, defaulting to STREAM_NOTIFICATION, is repeated in VolumeCallback
        // so the text stays consistent.
        final int stream = preferences.getInt("audio_stream", AudioManager.STREAM_NOTIFICATION);
        volumeRow.setVolumeText(AppHelper.getVolumePercent(getActivity(), stream, state.overrideVolume));
        adapter.addView(row, true);
        adapter.addAdapter(volumeRow);
    }

    private void buildOverrideNotificationsRow() {
        adapter.addView(RowViews.createSpaceRow(getActivity()));
        final View row = RowViews.createToggleRow(getActivity(), R.string.override_notifications,
                R.string.hint_override);
        row.setId(R.id.override_notifications);

        final CompoundButton chk = (CompoundButton) row.findViewById(R.id.chk);
        chk.setChecked(state.overrideNotifications);
        adapter.addView(row, true);
        // Sub-adapter for the three per-channel options, seeded from the current flags and the
        // override-notifications toggle.
        notificationOptions = new NotificationRowAdapter(getActivity(), new ArrayList<>(3),
                state.systemTrayNotifications, state.popupNotifications, state.accessory);
        notificationOptions.configure(state.overrideNotifications, false);
        adapter.addAdapter(notificationOptions);
    }

    private void buildSoundRow() {
        // Shows state.soundDisplayName, so the state must already be loaded or defaulted.
        final View row = RowViews.createIconTextRow(getActivity(), R.drawable.ic_list_alert,
                R.string.battery_alert_sound, state.soundDisplayName);
        row.setId(R.id.sound);
        adapter.addView(row, true);
    }

    private void buildTriggerLevelRow() {
        final View row = RowViews.createTextPreviewRow(getActivity(), R.string.trigger_level,
                state.triggerLevel + "%", R.string.hint_battery_alert_trigger_level);
        row.setId(R.id.trigger_level);
        adapter.addView(row, true);
    }

    @Override
    public void onListItemClick(ListView l, View clickedRow, int position, long id) {
        super.onListItemClick(l, clickedRow, position, id);

        // Rows from the sub-adapters (volume, popup, system tray, accessory) carry ids set outside
        // this fragment; all other ids are set in the build methods.
        final long rowId = clickedRow.getId();
        if (rowId == R.id.enabled) {
            toggleEnabled(clickedRow);
        } else if (rowId == R.id.override_silent) {
            toggleOverrideSilent();
        } else if (rowId == R.id.override_volume) {
            onVolumeRowClicked();
        } else if (rowId == R.id.sound) {
            // Sends the current sound settings to the chooser; it returns the same keys, which
            // onActivityResult reads.
            final Bundle bundle = new Bundle();
            bundle.putString("id", "");
            bundle.putInt("alert_type", 2);
            bundle.putString("name", state.soundDisplayName);
            bundle.putInt("type", state.soundType);
            bundle.putString("path", state.soundPath);
            bundle.putBoolean("override_silent", state.overrideSilent);
            bundle.putInt("override_volume", state.overrideVolume);
            bundle.putBoolean("offer_override_silent", true);
            bundle.putString("vibrate_id", state.vibrateId);
            bundle.putInt("vibrate_on_sound", state.vibrateOnSound);
            final Intent intent = new Intent();
            intent.setComponent(new ComponentName(getActivity(), ChooseSoundActivity.class));
            intent.putExtras(bundle);
            startActivityForResult(intent, 2);
        } else if (rowId == R.id.trigger_level) {
            showBatteryLevelDialog();
        } else if (rowId == R.id.override_notifications) {
            toggleOverrideNotifications(clickedRow);
        } else if (rowId == R.id.popup_notifications) {
            togglePopupNotifications(clickedRow);
        } else if (rowId == R.id.system_tray_notifications) {
            toggleSystemTray(clickedRow);
        } else if (rowId == R.id.accessory) {
            toggleAccessory(clickedRow);
        } else {
            // Any click on a row with an unknown id fails this assertion.
            Assert.assertTrue(false);
        }
    }

    private void toggleEnabled(View row) {
        final CompoundButton chk = (CompoundButton) row.findViewById(R.id.chk);
        // The new value comes from flipping the checkbox, not the state, so the view and the state
        // stay aligned.
        final boolean newValue = !chk.isChecked();
        chk.setChecked(newValue);
        state.enabled = newValue;
    }

    private void toggleOverrideSilent() {
        // Looked up through the adapter rather than from the clicked view; the state is updated
        // before the volume sub-adapter is reconfigured.
        final View row = adapter.a(R.id.override_silent);
        final CompoundButton chk = (CompoundButton) row.findViewById(R.id.chk);
        final boolean newValue = !chk.isChecked();
        state.overrideSilent = newValue;
        volumeRow.configure(state.overrideSilent, true);
        chk.setChecked(state.overrideSilent);
    }

    private void onVolumeRowClicked() {
        showVolumeDialog(state.overrideVolume, volumeCallback);
    }

    private void toggleOverrideNotifications(View row) {
        final CompoundButton chk = (CompoundButton) row.findViewById(R.id.chk);
        final boolean newValue = !chk.isChecked();
        chk.setChecked(newValue);
        notificationOptions.configure(newValue, true);
        state.overrideNotifications = newValue;
    }

    private void toggleSystemTray(View row) {
        final CompoundButton chk = (CompoundButton) row.findViewById(R.id.chk);
        final boolean newValue = !chk.isChecked();
        // The notification sub-adapter owns this checkbox, so the flipped value is handed to it
        // instead of being set here.
        notificationOptions.setSystemTrayChecked(newValue);
        state.systemTrayNotifications = newValue;
    }

    private void togglePopupNotifications(View row) {
        // When popups are locked, a toast is shown and both state and checkbox stay unchanged.
        if (AppConstants.POPUP_LOCKED) {
            IntentHelper.showToast(getActivity(), getString(R.string.cannot_change), 0);
            return;
        }
        final CompoundButton chk = (CompoundButton) row.findViewById(R.id.chk);
        final boolean newValue = !chk.isChecked();
        notificationOptions.setPopupChecked(newValue);
        state.popupNotifications = newValue;
    }

    private void toggleAccessory(View row) {
        final CompoundButton chk = (CompoundButton) row.findViewById(R.id.chk);
        final boolean newValue = !chk.isChecked();
        notificationOptions.setAccessoryChecked(newValue);
        state.accessory = newValue;
    }

    @SuppressLint("CommitTransaction")
    private void showBatteryLevelDialog() {
        // Dismissing the previous dialog first means at most one dialog is open at a time.
        dismissDialog();
        final FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
        dialog = BatteryLevelDialog.newInstance(batteryCallback);
        try {
            final Bundle bundle = new Bundle();
            bundle.putInt("level", state.triggerLevel);
            dialog.setArguments(bundle);
            dialog.show(trans, "batteryDialog");
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    private void dismissDialog() {
        // Null when no dialog is open; exceptions from dismiss are printed and ignored.
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void loadFromCursor(Cursor c) {
        // A null or empty cursor leaves the state as it is, so the UI is built from the field
        // initializers plus any id from the arguments.
        if ((c == null) || (c.getCount() == 0)) {
            return;
        }
        // Only the first row is read, and integer flags equal to 1 map to true.
        c.moveToFirst();
        state.id = c.getInt(c.getColumnIndex("_id"));
        state.enabled = c.getInt(c.getColumnIndex("enabled")) == 1;
        state.triggerLevel = c.getInt(c.getColumnIndex("triggerLevel"));
        state.overrideSilent = c.getInt(c.getColumnIndex("overrideSilent")) == 1;
        state.overrideVolume = c.getInt(c.getColumnIndex("overrideVolume"));
        state.soundType =  c.getInt(c.getColumnIndex("soundType"));
        state.soundDisplayName = c.getString(c.getColumnIndex("displayName"));
        state.soundPath = c.getString(c.getColumnIndex("soundFile"));
        state.vibrateId = c.getString(c.getColumnIndex("vibrateId"));
        state.vibrateOnSound = c.getInt(c.getColumnIndex("vibrateOnSound"));
        state.overrideNotifications = c.getInt(c.getColumnIndex("overrideNotifications")) == 1;
        state.systemTrayNotifications = c.getInt(c.getColumnIndex("showSystemTray")) == 1;
        state.popupNotifications = c.getInt(c.getColumnIndex("showPopup")) == 1;
        state.accessory = c.getInt(c.getColumnIndex("showAccessory")) == 1;
    }

    private void setDefaults() {
        // New alerts start with a 20% trigger level and every override switched off.
        state.triggerLevel = 20;
        state.overrideSilent = false;
        state.overrideVolume = 4;
        state.soundType = 8;
        state.soundDisplayName = AppConstants.defaultAlertSoundName;
        state.soundPath = AppConstants.defaultAlertSoundPath;
        state.vibrateId = "1";
        state.vibrateOnSound = 1;
        state.overrideNotifications = false;
        state.systemTrayNotifications = false;
        state.popupNotifications = false;
        state.accessory = false;
    }

    /**
     * Column names mirror those read in loadFromCursor.
     */
    private void save() {
        final ContentResolver cr = getActivity().getContentResolver();
        final ContentValues v = new ContentValues();
        v.put("enabled", state.enabled);
        v.put("overrideSilent", state.overrideSilent);
        v.put("overrideVolume", state.overrideVolume);
        v.put("displayName", state.soundDisplayName);
        v.put("soundFile", state.soundPath);
        v.put("soundType", state.soundType);
        v.put("triggerLevel", state.triggerLevel);
        v.put("vibrateId", state.vibrateId);
        v.put("vibrateOnSound", state.vibrateOnSound);
        v.put("overrideNotifications", state.overrideNotifications);
        v.put("showSystemTray", state.systemTrayNotifications);
        v.put("showPopup", state.popupNotifications);
        v.put("showAccessory", state.accessory);
        // id 0 or above updates the existing row; -1 inserts a new one.
        if (state.id >= 0) {
            final int result = cr.update(MailProvider.batteryAlertUri, v, "_id=?",
                    new String[]{Integer.toString(state.id)});
            // Success means exactly one row changed; any other count shows the generic error.
            if (result == 1) {
                Log.i(TAG, "handleSave(): Battery alarm updated");
                IntentHelper.showToast(getActivity(), getString(R.string.saved), 0);
            } else {
                Log.e(TAG, "handleSave(): Battery alarm update failed: " + state.id);
                IntentHelper.showGenericError(getActivity());
            }
        } else {
            final Uri result = cr.insert(MailProvider.batteryAlertUri, v);
            if (result != null) {
                Log.i(TAG, "handleSave(): Battery alarm created");
                IntentHelper.showToast(getActivity(), getString(R.string.saved), 0);
            } else {
                Log.e(TAG, "handleSave(): Battery alarm create failed: ");
                IntentHelper.showGenericError(getActivity());
            }
        }
        // The activity finishes whether the write succeeded or failed.
        getActivity().finish();
    }

    @SuppressLint("CommitTransaction")
    private void showVolumeDialog(int volume, VolumeDialog.VolumeListener callback) {
        dismissDialog();
        final FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
        dialog = VolumeDialog.newInstance(callback);
        try {
            final Bundle bundle = new Bundle();
            bundle.putInt("volume", volume);
            dialog.setArguments(bundle);
            dialog.show(trans, "volume_tag");
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    public class BatteryLevelCallback implements BatteryLevelDialog.BatteryLevelDialogListener {
        @Override
        public void onLevelSet(DialogFragment dialog, int level) {
            // Only levels 1 to 100 inclusive are accepted; for example 0 or 101 shows a toast and
            // keeps the dialog open with the state unchanged.
            if ((level < 1) || (level > 100)) {
                IntentHelper.showToast(getActivity(), getString(R.string.battery_level_invalid), 1);
                return;
            }
            Log.i(TAG, "BatteryLevelDialogCallback(): battery level set to: " + level);
            state.triggerLevel = level;
            // For example, a level of 35 becomes the label "35%" in the trigger row's preview.
            final String label = Integer.toString(level) + "%";

            final View row = adapter.a(R.id.trigger_level);
            final TextView txt2 = (TextView) row.findViewById(R.id.txt_preview);
            txt2.setText(label);
            try {
                dialog.dismiss();
                // Clearing the field keeps dismissDialog from dismissing this dialog a second
                // time.
                BatteryAlertFragment.this.dialog = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            Log.i(TAG, "BatteryLevelDialogCallback(): cancelled");
        }

        @Override
        public void onCancel(DialogFragment dialog) {
            try {
                dialog.dismiss();
                BatteryAlertFragment.this.dialog = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            Log.i(TAG, "BatteryLevelDialogCallback(): cancelled");
        }
    }

    private class VolumeCallback implements VolumeDialog.VolumeListener {
        @Override
        public void onVolumeSelected(DialogFragment dialog, int volume) {
            // Stores the raw volume, and the row shows it as a percentage of the stream chosen in
            // preferences.
            state.overrideVolume = volume;
            final int stream = preferences.getInt("audio_stream", AudioManager.STREAM_NOTIFICATION);
            volumeRow.setVolumeText(AppHelper.getVolumePercent(getActivity(), stream, volume));
            dialog.dismiss();
            BatteryAlertFragment.this.dialog = null;
        }

        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            BatteryAlertFragment.this.dialog = null;
        }
    }

    /**
     * Mutable holder for every editable field of one alert; it is filled by defaults, the cursor,
     * the saved bundle or the chooser result, and read by buildUi, saveState and save.
     */
    private class BatteryAlertState {
        private boolean enabled = true;
        private int triggerLevel;
        private boolean overrideSilent;
        private int overrideVolume;
        private int soundType;
        private String soundDisplayName;
        private String soundPath;
        private String vibrateId;
        private int vibrateOnSound;
        private boolean overrideNotifications;
        private boolean systemTrayNotifications;
        private boolean popupNotifications;
        private boolean accessory;
        /**
         * -1 marks an alert that has not been stored yet, which makes save insert instead of
         * update.
         */
        private int id = -1;
    }
}
