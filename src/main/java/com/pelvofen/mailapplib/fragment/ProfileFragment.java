/*
 * Shows one scrolling list that merges the profile list, the active profile's email alerts, its
 * SMS alerts when the SMS module flag is on, and rows for battery and cellular data alerts, each
 * filled by a CursorLoader over MailProvider. The active profile id, kept in default shared
 * preferences under "active_profile_id", is the state everything shares: choosing or deleting a
 * profile writes it, one preference listener then restarts the alert loaders, and another
 * broadcasts the change while the fragment is resumed. Taps and options-menu items open a chain of
 * dialog fragments whose listeners create, rename, copy, reorder or bulk-add profiles and alerts,
 * with triggerMode carrying the chosen trigger from one dialog to the next. Long presses collect
 * ids into the adapters' checked sets for a contextual action mode that deletes them, and after
 * recreation every dialog listener is reattached by its fragment tag.
 */
package com.pelvofen.mailapplib.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.obtetra.intent.IntentHelper;
import com.pelvofen.mailapplib.AppConstants;
import com.pelvofen.mailapplib.AppHelper;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.activity.AlertEditActivity;
import com.pelvofen.mailapplib.activity.AlertOrderActivity;
import com.pelvofen.mailapplib.activity.BatteryActivity;
import com.pelvofen.mailapplib.activity.DataActivity;
import com.pelvofen.mailapplib.adapter.AlertListAdapter;
import com.pelvofen.mailapplib.adapter.RowState;
import com.pelvofen.mailapplib.base.BaseActivity;
import com.pelvofen.mailapplib.customviews.ProfileRow;
import com.pelvofen.mailapplib.dialog.AccountDialog2;
import com.pelvofen.mailapplib.dialog.AlertTypeDialog;
import com.pelvofen.mailapplib.dialog.BulkAlertDialog;
import com.pelvofen.mailapplib.dialog.EmailPickerDialog;
import com.pelvofen.mailapplib.dialog.PhoneNumberDialog;
import com.pelvofen.mailapplib.dialog.SenderDialog;
import com.pelvofen.mailapplib.dialog.TextDialog;
import com.pelvofen.mailapplib.dialog.TriggerDialog;
import com.pelvofen.mailapplib.dialog.TriggerDialog2;
import com.pelvofen.mailapplib.logging.Logger;
import com.pelvofen.mailapplib.provider.MailProvider;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import junit.framework.Assert;

/**
 * Acts as the LoaderCallbacks for every loader it starts, telling them apart only by the id
 * constants below, and as the list's click handler, dispatching on the RowState tag each enabled
 * row carries.
 */
public class ProfileFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = "ProfileFragment";

    /**
     * Loader ids are class hash codes plus small offsets; onCreateLoader, onLoadFinished and
     * onLoaderReset compare against these constants, so each must stay different from the others
     * and from any other loader on the activity's LoaderManager, which initLoaders and
     * restartLoaders use instead of the fragment's own.
     */
    private static final int PROFILE_LOADER = ProfileFragment.class.hashCode();
    private static final int EMAIL_ALERTS_LOADER = ProfileFragment.class.hashCode() + 1;
    private static final int SMS_ALERTS_LOADER = ProfileFragment.class.hashCode() + 2;
    private static final int BATTERY_LOADER = WearNotificationSettingsFragment.class.hashCode() + 3;
    private static final int DATA_LOADER = WearNotificationSettingsFragment.class.hashCode() + 4;

    /**
     * Only _id and name are read from profile rows, in ProfileAdapter.bindView and the click and
     * delete paths.
     */
    private static final String[] PROFILE_PROJECTION =
            {"_id", "name"};

    /**
     * Default shared preferences; its "active_profile_id" entry is read by
     * ProfileAdapter.bindView, rename, copy, delete and bulk add, and its changes drive both
     * preference listeners.
     */
    private SharedPreferences prefs;

    /**
     * Last cursor delivered by the battery and data loaders, kept only for their row counts; null
     * before the first load and after a reset, in which case the row preview is built empty.
     */
    private Cursor batteryCursor;
    private Cursor dataCursor;
    /**
     * Only the row count of these queries is used, so a single column is enough.
     */
    private static final String[] BATTERY_PROJECTION =
            {"_id"};
    private static final String[] DATA_PROJECTION =
            {"_id"};

    /**
     * True when the pending contact pick came from the email sender path, false when it came from
     * the SMS sender path; onResume uses it to choose between the email-address and the
     * phone-number dialog, and it is saved across recreation as "mEmailContact".
     */
    private boolean emailContact;
    /**
     * Contact _ID read from the picker result in readContactId and held until onResume can show a
     * dialog for it; any value not above zero, such as the initial -1, means no pick is waiting.
     */
    private int pendingContactId = -1;
    /**
     * Static, so it survives a recreated fragment in the same process; set when the email or phone
     * dialog for a picked contact is shown and cleared when its listener creates the alert, so
     * each such dialog creates at most one alert.
     */
    private static boolean contactPickPending;

    /**
     * Trigger option chosen in the last trigger dialog, read later by the text, account and sender
     * listeners as the alert's regex type; saved as "mTrigger" so a text dialog restored after
     * rotation still creates the same kind of alert.
     */
    private int triggerMode;
    /**
     * Profile whose alerts the email and SMS loaders select; read from preferences in onCreate
     * with default 1 and updated by switchActiveProfile and PrefsChangeListener before the alert
     * loaders restart.
     */
    private int activeProfileId;

    /**
     * Created in buildList; smsAlertAdapter stays null when the SMS module flag is off, which is
     * why the SMS paths test the flag or the reference before using it.
     */
    private AlertListAdapter emailAlertAdapter;
    private AlertListAdapter smsAlertAdapter;
    private ProfileAdapter profileAdapter;

    /**
     * Non-null while the contextual delete mode is showing; each long-press handler starts it once
     * and then only retitles it, and onDestroyActionMode clears it.
     */
    private ActionMode actionMode;
    /**
     * The Bundle passed to onCreate; null only on a fresh start, which setUserVisibleHint uses so
     * the profiles hint is offered once rather than after every rotation.
     */
    private Bundle savedState;
    private AlertDialog alertDialog;
    /**
     * Last dialog fragment shown or reattached; every show method dismisses it before showing a
     * new one, and listeners set it back to null after dismissing their dialog.
     */
    private DialogFragment currentDialog;

    private ActionBar actionBar;
    /**
     * Set when onCreateOptionsMenu runs before onActivityCreated has stored the action bar, so the
     * subtitle is applied there instead.
     */
    private boolean pendingTitle;

    /**
     * Holds every row of the screen in order (spacers, headers, footers, the three cursor adapters
     * and the fixed rows), all added once by buildList.
     */
    private com.commonsware.cwac.merge.MergeAdapter sectionAdapter = new com.commonsware.cwac.merge.MergeAdapter();
    /**
     * Nothing in this class sets it to true, so the battery and data rows are built with hint id
     * -1.
     */
    private boolean showHints = false;

    /**
     * Registered from onCreate to onDestroy, unlike sharedPrefListener which is active only
     * between onResume and onPause.
     */
    private final PrefsChangeListener prefsHandler = new PrefsChangeListener();

    public static ProfileFragment newInstance() {
        return new ProfileFragment();
    }

    /**
     * Reattaches dialog listeners first, then registers the long-lived preference listener,
     * creates the profile adapter with no cursor and reads the active profile, defaulting to 1.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        if (savedState != null) {
            // Dialog fragments restored by the FragmentManager after recreation need their
            // listeners set again before they can report back to this fragment.
            restoreDialogCallbacks(savedState);
        }
        this.savedState = savedState;

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        prefs.registerOnSharedPreferenceChangeListener(prefsHandler);

        setHasOptionsMenu(true);

        profileAdapter = new ProfileAdapter(getActivity());

        activeProfileId = prefs.getInt("active_profile_id", 1);
    }

    /**
     * Looks up each tag used by the show methods and casts the fragment found to the class shown
     * under that tag, so giving an existing tag to another dialog class would fail here with a
     * ClassCastException. triggerMode and emailContact are read back first because the reattached
     * listeners use them. When several tagged dialogs exist, currentDialog ends on the last one
     * checked.
     */
    private void restoreDialogCallbacks(Bundle savedState) {
        emailContact = savedState.getBoolean("mEmailContact");
        triggerMode = savedState.getInt("mTrigger");
        FragmentManager fm = getActivity().getSupportFragmentManager();
        Fragment frag = fm.findFragmentByTag("dialog_add");

        if (frag != null) {
            currentDialog = (DialogFragment) frag;
            ((TextDialog) currentDialog).setListener(addProfileCallback);
        }
        frag = fm.findFragmentByTag("dialog_profile");
        if (frag != null) {
            currentDialog = (DialogFragment) frag;
            ((AlertTypeDialog) currentDialog).setListener(profileChoiceCallback);
        }
        frag = fm.findFragmentByTag("dialog_reorder");
        if (frag != null) {
            currentDialog = (DialogFragment) frag;
            ((AlertTypeDialog) currentDialog).setListener(reorderCallback);
        }
        frag = fm.findFragmentByTag("dialog_rename");
        if (frag != null) {
            currentDialog = (DialogFragment) frag;
            ((TextDialog) currentDialog).setListener(renameProfileCallback);
        }
        frag = fm.findFragmentByTag("dialog_copy_profile");
        if (frag != null) {
            currentDialog = (DialogFragment) frag;
            ((TextDialog) currentDialog).setListener(copyProfileCallback);
        }

        frag = fm.findFragmentByTag("account_dialog_tag");
        if (frag != null) {
            currentDialog = (DialogFragment) frag;
            ((AccountDialog2) currentDialog).setListener(accountCallback);
        }

        frag = fm.findFragmentByTag("trigger_dialog_tag");
        if (frag != null) {
            currentDialog = (DialogFragment) frag;
            ((TriggerDialog2) currentDialog).setListener(triggerCallback);
        }

        frag = fm.findFragmentByTag("sender_dialog_tag");
        if (frag != null) {
            currentDialog = (DialogFragment) frag;
            ((SenderDialog) currentDialog).setListener(senderEmailCallback);
        }

        frag = fm.findFragmentByTag("sms_trigger_dialog_tag");
        if (frag != null) {
            currentDialog = (DialogFragment) frag;
            ((TriggerDialog) currentDialog).setListener(smsTriggerCallback);
        }

        frag = fm.findFragmentByTag("bulk_add_dialog_tag");
        if (frag != null) {
            currentDialog = (DialogFragment) frag;
            ((BulkAlertDialog) currentDialog).setListener(bulkAddCallback);
        }
        frag = fm.findFragmentByTag("tag_phone_number");
        if (frag != null) {
            currentDialog = (DialogFragment) frag;
            ((PhoneNumberDialog) currentDialog).setListener(phoneNumberCallback);
        }
        // "TEXT" is the tag of showTitledTextDialog, whose only caller passes smsTextCallback;
        // "sms_text_tag" below belongs to showTextDialogWithListener, paired with
        // alertTextCallback.
        frag = fm.findFragmentByTag("TEXT");
        if (frag != null) {
            currentDialog = (DialogFragment) frag;
            ((TextDialog) currentDialog).setListener(smsTextCallback);
        }
        frag = fm.findFragmentByTag("email_address_dialog_tag");
        if (frag != null) {
            currentDialog = (DialogFragment) frag;
            ((EmailPickerDialog) currentDialog).setListener(emailAddressCallback);
        }
        frag = fm.findFragmentByTag("sms_text_tag");
        if (frag != null) {
            currentDialog = (DialogFragment) frag;
            ((TextDialog) currentDialog).setListener(alertTextCallback);
        }
        frag = fm.findFragmentByTag("sender_sms_dialog_tag");
        if (frag != null) {
            currentDialog = (DialogFragment) frag;
            ((SenderDialog) currentDialog).setListener(senderSmsCallback);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.i(TAG, "onCreateView()");
        View view = inflater.inflate(R.layout.fragment_profile, null, false);
        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The subtitle may have been requested by onCreateOptionsMenu before the action bar was
        // known; pendingTitle carries that request here.
        actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if ((pendingTitle) && (actionBar != null)) {
            actionBar.setSubtitle(((R.string.alerts)));
            pendingTitle = false;
        }

        // Rows and adapters must exist before setListAdapter and before the loaders start, since
        // onLoadFinished swaps cursors into the adapters buildList creates.
        buildList();
        getListView().setSelector(android.R.color.transparent);
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                // Rows reaching this listener are expected to carry a RowState tag; state 0 marks
                // an item row and 1 an "add" row, so only item rows start a selection. Battery and
                // data rows are state 0 but match none of the ids tested below and return false.
                RowState state = (RowState)view.getTag();
                if (state.state != 0) {
                    return false;
                }
                if (state.profileId == R.id.email_alerts) {
                    return startEmailAlertSelection(state);
                }
                if (state.profileId == R.id.sms_alerts) {
                    return startSmsAlertSelection(state);
                }
                if (state.profileId == R.id.profile) {
                    return onProfileLongClick(state);
                }
                return false;
            }
        });
        setListAdapter(sectionAdapter);

        initLoaders();
    }

    /**
     * Toggles the long-pressed profile in profileAdapter's checked set and titles the action mode
     * with the number of checked profiles. It refuses with a toast once all but one profile are
     * checked, so a delete can never include every profile: with 3 profiles and 2 already checked,
     * the next long press only shows the toast.
     */
    private boolean onProfileLongClick(RowState state) {

        Cursor cursor = (Cursor)profileAdapter.getItem(state.position);
        if ((cursor == null) || (cursor.getCount() == 0)) return false;

        cursor.moveToPosition(state.position);
        if (profileAdapter.checkedIds.keySet().size() == cursor.getCount() - 1) {
            IntentHelper.showToast(getActivity(), getString(R.string
                    .cannot_delete_profile), Toast.LENGTH_LONG);
            return true;
        }

        // The cursor was moved to the row's position before reading _id, so the id belongs to the
        // pressed row.
        final int id = cursor.getInt(cursor.getColumnIndex("_id"));
        profileAdapter.toggleSelection(id);

        if (actionMode == null) {
            actionMode = getActivity().startActionMode(actionModeCallback);
        }
        int selected = profileAdapter.checkedIds.keySet().size();
        // getQuantityString picks the plural form matching the count and also formats the count
        // into it, so 1 and 2 selected give different wordings in English.
        String title = getResources().getQuantityString(R.plurals.secs,
                selected, selected);
        actionMode.setTitle(title);

        return true;
    }

    /**
     * Long press on an email alert. The first alert row (position 0) is refused with the
     * cannot-delete-default toast. Otherwise the alert's _id is toggled in emailAlertAdapter and
     * the title counts everything checked across profiles, email alerts and, with the SMS module
     * on, SMS alerts, because one delete action removes all of them.
     */
    private boolean startEmailAlertSelection(RowState state) {

        if (state.position == 0) {
            IntentHelper.showToast(getActivity(), getString(R.string.cannot_delete_default_alert), Toast.LENGTH_LONG);
            return true;
        }
        Cursor cursor = (Cursor)emailAlertAdapter.getItem(state.position);

        if ((cursor == null) || (cursor.getCount() == 0)) return false;

        cursor.moveToPosition(state.position);
        final int id = cursor.getInt(cursor.getColumnIndex("_id"));

        emailAlertAdapter.toggleChecked(id);
        if (actionMode == null) {
            actionMode = getActivity().startActionMode(actionModeCallback);
        }

        int selected;
        // smsAlertAdapter exists only when buildSmsAlertsSection ran, so its checked set is added
        // only with the module flag on.
        if (AppConstants.Capabilities.ModuleFlags.smsModule) {
            selected = smsAlertAdapter.checkedIds.keySet().size();
            selected = selected + emailAlertAdapter.checkedIds.keySet().size();
            selected = selected + profileAdapter.checkedIds.keySet().size();
        } else {
            selected = emailAlertAdapter.checkedIds.keySet().size();
            selected = selected + profileAdapter.checkedIds.keySet().size();
        }

        String title = getResources().getQuantityString(R.plurals.secs,
                selected, selected);
        actionMode.setTitle(title);
        actionMode.setTitle(title);


        return true;
    }

    /**
     * Same steps as startEmailAlertSelection for SMS rows; it sums all three checked sets without
     * testing the flag, since SMS rows appear only when smsAlertAdapter was built.
     */
    private boolean startSmsAlertSelection(RowState state) {

        if (state.position == 0) {

            IntentHelper.showToast(getActivity(), getString(R.string.cannot_delete_default_alert), Toast.LENGTH_LONG);
            return true;
        }
        Cursor cursor = (Cursor)smsAlertAdapter.getItem(state.position);

        if ((cursor == null) || (cursor.getCount() == 0)) return false;

        cursor.moveToPosition(state.position);
        final int id = cursor.getInt(cursor.getColumnIndex("_id"));

        smsAlertAdapter.toggleChecked(id);
        if (actionMode == null) {
            actionMode = getActivity().startActionMode(actionModeCallback);
        }

        int selected = smsAlertAdapter.checkedIds.keySet().size();
        selected = selected + emailAlertAdapter.checkedIds.keySet().size();
        selected = selected + profileAdapter.checkedIds.keySet().size();

        String title = getResources().getQuantityString(R.plurals.secs,
                selected, selected);
        actionMode.setTitle(title);
        return true;
    }

    /**
     * initLoader reuses an existing loader with the same id and redelivers its last cursor, so
     * after recreation the lists refill without a new query; the SMS loader starts only when the
     * SMS section exists.
     */
    private void initLoaders() {
        LoaderManager lm = getActivity().getSupportLoaderManager();
        lm.initLoader(PROFILE_LOADER, null, this);
        lm.initLoader(EMAIL_ALERTS_LOADER, null, this);
        if (AppConstants.Capabilities.ModuleFlags.smsModule) {
            lm.initLoader(SMS_ALERTS_LOADER, null, this);
        }
        lm.initLoader(BATTERY_LOADER, null, this);
        lm.initLoader(DATA_LOADER, null, this);
    }

    /**
     * A picked contact is handled here rather than in onActivityResult, which runs before the
     * fragment resumes; showing the dialog now keeps the fragment transaction inside the resumed
     * state. The id goes back to -1 so the dialog is shown once.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (pendingContactId > 0) {
            if (emailContact) {
                showEmailAddressDialog(pendingContactId, emailAddressCallback);
                pendingContactId = -1;
            } else {
                showPhoneNumberDialog(pendingContactId, phoneNumberCallback);
                pendingContactId = -1;
            }
        }
        // The broadcast about profile changes is sent only while resumed; onPause removes this
        // listener again.
        prefs.registerOnSharedPreferenceChangeListener(sharedPrefListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        prefs.unregisterOnSharedPreferenceChangeListener(sharedPrefListener);
    }

    /**
     * Dismisses the tracked dialog and drops the listener registered in onCreate, so a destroyed
     * fragment no longer restarts loaders on preference changes.
     */
    @Override
    public void onDestroy() {
        dismissCurrentDialog();
        prefs.unregisterOnSharedPreferenceChangeListener(prefsHandler);
        super.onDestroy();
    }

    /**
     * These two keys are exactly what restoreDialogCallbacks reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("mTrigger", triggerMode);
        outState.putBoolean("mEmailContact", emailContact);
    }

    /**
     * When the page becomes visible on a fresh start and hints are enabled, offers the profiles
     * hint; getActivity may still be null here, hence the check. Whether visible or not, any open
     * action mode is then finished, which through onDestroyActionMode empties every checked set.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            Log.i(TAG, "settings fragment visible");
            BaseActivity activity = ((BaseActivity) getActivity());
            if (activity != null) {
                if (activity.areHintsEnabled() && (savedState == null)) {
                    activity.showHintDialog(getString(R.string.profiles), getString(R.string.profiles_hint));
                }
            }
        }
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
        Log.i(TAG, "settings fragment not visible");
    }

    /**
     * Inflates the menu and sets the "alerts" subtitle, deferring it through pendingTitle when
     * onActivityCreated has not yet stored the action bar.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_profile, menu);
        if (actionBar != null) {
            actionBar.setSubtitle(R.string.alerts);
        } else {
            pendingTitle = true;
        }
    }

    /**
     * Maps each menu item to its dialog; the home item finishes the hosting activity, and unknown
     * items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {
            finishActivity();
            return true;
        }
        if (id == R.id.menu_add) {
            showAddDialog();
            return true;
        }
        else if (id == R.id.menu_rename) {
            showRenameDialog();
            return true;
        }
        else if (id == R.id.menu_copy_profile) {
            showCopyProfileDialog();
            return true;
        }
        else if (id == R.id.menu_reorder) {
            showReorderDialog();
            return true;
        }
        else if (id == R.id.menu_bulk_add) {
            showBulkAddDialog();
            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    private void finishActivity() {
        getActivity().finish();
    }

    /**
     * Choice dialog with selection 0; ProfileChoiceCallback turns the chosen id into the
     * new-profile, email-alert or SMS-alert flow.
     */
    private void showAddDialog() {
        showChoiceDialog("dialog_profile",
                getString(R.string.add_new),
                0, profileChoiceCallback);
    }

    /**
     * Choice dialog with selection 1; ReorderCallback opens the reorder screen for the chosen
     * alert type.
     */
    private void showReorderDialog() {
        showChoiceDialog("dialog_reorder",
                getString(R.string.reorder_alerts),
                1, reorderCallback);
    }

    /**
     * Opens with empty text and hint; CopyProfileCallback copies the active profile under the
     * entered name.
     */
    private void showCopyProfileDialog() {
        showTextDialog("dialog_copy_profile",
                getString(R.string.copy_profile),
                "",
                "",
                copyProfileCallback);
    }


    /**
     * Tag "dialog_add" is the one restoreDialogCallbacks pairs with addProfileCallback.
     */
    private void showNewProfileDialog() {
        showTextDialog("dialog_add",
                getString(R.string.new_profile_name),
                "",
                getString(R.string.name),
                addProfileCallback);
    }

    /**
     * Profile id 1 is treated as the default and cannot be renamed. Any other active profile gets
     * a dialog pre-filled with its current name, and RenameProfileCallback writes the new name to
     * the profile stored as active, so both steps act on the same row.
     */
    private void showRenameDialog() {

        int profileId = prefs.getInt("active_profile_id", 1);

        if (profileId == 1) { // default profile
            IntentHelper.showToast(getActivity(), getString(R.string.cannot_rename_default),
                    Toast.LENGTH_SHORT);
            return;
        }
        String oldName = MailProvider.Profile.getProfileName(getActivity().getApplicationContext(), "" + profileId);

        showTextDialog("dialog_rename",
                getString(R.string.new_profile_name),
                oldName,
                getString(R.string.name),
                renameProfileCallback);
    }

    /**
     * Creates a profile named name and copies into it every alert of the active profile, with each
     * alert's triggers and schedules. Every copied row drops its _id so the provider assigns a new
     * one, and child rows get alert_id rewritten to the new alert. Example: active profile 3 with
     * alerts 10 and 11 yields a new profile, say 7, holding two new alerts whose triggers and
     * schedules point at the new ids instead of 10 and 11.
     */
    private void insertProfileCopy(String name) {

        ContentValues values = new ContentValues();
        values.put("name", name);

        ContentResolver resolver = getActivity().getContentResolver();
        Uri uri = resolver.insert(MailProvider.profileUri, values);

        // The new id is the last path segment of the returned URI; with no URI it stays -1 and
        // that value is written as profile_id below.
        int profileId = -1;
        if (uri != null) {
            profileId = Integer.parseInt(uri.getLastPathSegment());
        }
        int activeId = prefs.getInt("active_profile_id", 0);

        Cursor cursor = null;
        try {
            String selection = "profile_id=?";
            cursor = resolver.query(MailProvider.alertUri, null, selection,
                    new String []{ Integer.toString(activeId)}, null);
            while ((cursor != null) && (cursor.moveToNext())) {
                ContentValues alertValues = new ContentValues();
                // Copies every column of the current row, including _id, which is read as the
                // source alert id and then removed.
                DatabaseUtils.cursorRowToContentValues(cursor, alertValues);
                alertValues.put("profile_id", profileId);
                String oldAlertId = alertValues.getAsString("_id");
                alertValues.remove("_id");
                Uri alertUri = resolver.insert(MailProvider.alertUri, alertValues);
                int alertId = -1;
                if (alertUri != null) {
                    alertId = Integer.parseInt(alertUri.getLastPathSegment());
                }
                // Triggers are looked up by the old alert id; empty value sets are skipped, and
                // both _id and the old alert_id are replaced before inserting.
                List<ContentValues> triggerList = AppHelper.getAlertValues(getActivity(), "" + oldAlertId);
                if (triggerList != null) {
                    for (ContentValues triggerValues : triggerList) {
                        if (triggerValues.keySet().size() != 0) {
                            triggerValues.remove("_id");
                            triggerValues.remove("alert_id");
                            triggerValues.put("alert_id", alertId);
                            resolver.insert(MailProvider.triggerUri, triggerValues);
                        }
                    }
                }
                // Schedules follow the same pattern into scheduleUri, each re-pointed at the new
                // alert.
                List<ContentValues> timeList =
                        AppHelper.getQueryValues(getActivity(), "" + oldAlertId);
                if ((timeList != null) && (alertValues.keySet().size() != 0)) {
                    for (ContentValues timeValues : timeList) {
                        timeValues.remove("_id");
                        timeValues.remove("alert_id");
                        timeValues.put("alert_id", alertId);
                        resolver.insert(MailProvider.scheduleUri, timeValues);
                    }
                }
            }

        } finally {
            // Closed in finally so a failing insert or parse still releases the alert cursor.
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Builds the fixed row order once: the profile section and its footer, the email alert section
     * and its footer, the SMS section when the module flag is on, then the battery and data rows
     * under a global header. Spacers and headers are added with false, which in the merge adapter
     * marks them disabled so they take no clicks; the add rows and the battery and data rows are
     * added enabled.
     */
    private void buildList() {

        sectionAdapter.addView(AppHelper.RowViews.createSpaceRow(getActivity()), false);

        buildProfileSection();
        sectionAdapter.addView(AppHelper.RowViews.createFooterView(getActivity(),
                R.string.long_press_profiles));

        // Email alert section
        sectionAdapter.addView(AppHelper.RowViews.createSpaceRow(getActivity()), false);
        buildEmailAlertsSection();
        sectionAdapter.addView(AppHelper.RowViews.createFooterView(getActivity(),
                R.string.alerts_instructions));

        if (AppConstants.Capabilities.ModuleFlags.smsModule) {
            sectionAdapter.addView(AppHelper.RowViews.createSpaceRow(getActivity()), false);
            buildSmsAlertsSection();
            sectionAdapter.addView(AppHelper.RowViews.createFooterView(getActivity(),
                    R.string.alerts_instructions));
        }
        sectionAdapter.addView(AppHelper.RowViews.createBigSpaceRow(getActivity()), false);

        // Alerts section
        sectionAdapter.addView(AppHelper.RowViews.createHeaderView(getActivity(),
                R.string.global_header), false);
        buildAlertsSection();

        buildDataRow();
        // add a blank row at the bottom
        sectionAdapter.addView(AppHelper.RowViews.createBigSpaceRow(getActivity()), false);
    }

    /**
     * Places the profile adapter between a header and an "add profile" row. The add row's RowState
     * has state 1 and position -1, so a tap opens the new-profile dialog and a long press is
     * ignored.
     */
    private void buildProfileSection() {

        sectionAdapter.addView(AppHelper.RowViews.createHeaderView(getActivity(),
                R.string.profile_header), false);
        sectionAdapter.addAdapter(profileAdapter);

        View view = AppHelper.RowViews.createTextRow(getActivity(), R.string.add_profile);
        RowState state = new RowState();
        state.state = 1; // "add" row
        state.profileId = R.id.profile;
        state.position = -1;
        view.setTag(state);
        sectionAdapter.addView(view, true);
    }

    /**
     * Same layout for email alerts; the adapter is built with R.id.email_alerts, the id the add
     * row carries and that the click and long-press handlers compare RowState.profileId against.
     */
    private void buildEmailAlertsSection() {
        sectionAdapter.addView(AppHelper.RowViews.createHeaderView(getActivity(),
                R.string.email_alerts), false);
        emailAlertAdapter = new AlertListAdapter(getActivity(), R.id.email_alerts);
        sectionAdapter.addAdapter(emailAlertAdapter);

        View view = AppHelper.RowViews.createTextRow(getActivity(), R.string.add_email_alert);
        RowState state = new RowState();
        state.state = 1;
        state.profileId = R.id.email_alerts;
        state.position = -1;
        view.setTag(state);
        sectionAdapter.addView(view, true);
    }

    /**
     * SMS counterpart of the email section, built only when the SMS module flag is on.
     */
    private void buildSmsAlertsSection() {
        sectionAdapter.addView(AppHelper.RowViews.createHeaderView(getActivity(),
                R.string.sms_alerts), false);
        smsAlertAdapter = new AlertListAdapter(getActivity(), R.id.sms_alerts);
        sectionAdapter.addAdapter(smsAlertAdapter);

        View view = AppHelper.RowViews.createTextRow(getActivity(), R.string.add_sms_alert);
        RowState state = new RowState();
        state.state = 1;
        state.profileId = R.id.sms_alerts;
        state.position = -1;
        view.setTag(state);
        sectionAdapter.addView(view, true);

    }

    private void buildAlertsSection() {
        buildBatteryRow();
    }

    /**
     * Builds the battery row with an empty preview when no cursor has loaded, which is the case
     * when buildList runs from onActivityCreated before initLoaders; onLoadFinished fills the
     * preview later. The row's view id R.id.battery_alerts is the id onLoadFinished passes when
     * refreshing it, and its RowState with state 0 makes a tap open BatteryActivity.
     */
    private void buildBatteryRow() {

        int hintId = -1;
        if (showHints) {
            hintId = R.string.hint_battery_alerts;
        }

        String text = "";
        if (batteryCursor != null) {
            text = batteryCountText(batteryCursor.getCount());
        }
        View view = AppHelper.RowViews.createTextPreviewRow(getActivity(), R.string.battery_alerts, text, hintId);
        view.setId(R.id.battery_alerts);
        sectionAdapter.addView(view, true);

        RowState rowState = new RowState();
        rowState.state = 0;
        rowState.profileId = R.id.battery_alerts;
        view.setTag(rowState);
    }

    /**
     * Same as buildBatteryRow for cellular data alerts, with R.id.data_alerts as both the view id
     * and the RowState id that routes a tap to DataActivity.
     */
    private void buildDataRow() {

        int hintId = -1;
        if (showHints) {
            hintId = R.string.hint_cellular_data_alerts;
        }

        String text = "";
        if (dataCursor != null) {
            text = dataCountText(dataCursor.getCount());
        }
        View view = AppHelper.RowViews.createTextPreviewRow(getActivity(), R.string.cellular_data_alerts, text, hintId);
        view.setId(R.id.data_alerts);
        sectionAdapter.addView(view, true);

        RowState rowState = new RowState();
        rowState.state = 0;
        rowState.profileId = R.id.data_alerts;
        view.setTag(rowState);
    }

    /**
     * Restarts every loader except the profile list, forcing fresh queries: the alert queries take
     * activeProfileId as a selection argument, and initLoader would keep delivering the old
     * profile's cursor. Battery and data loaders are restarted too.
     */
    private void restartLoaders() {
        LoaderManager lm = getActivity().getSupportLoaderManager();
        lm.restartLoader(EMAIL_ALERTS_LOADER, null, this);
        if (AppConstants.Capabilities.ModuleFlags.smsModule) {
            lm.restartLoader(SMS_ALERTS_LOADER, null, this);
        }
        lm.restartLoader(BATTERY_LOADER, null, this);
        lm.restartLoader(DATA_LOADER, null, this);
    }

    /**
     * Email and SMS alerts share the alert URI and differ only in messageType, 0 for email and 1
     * for SMS; both are limited to the active profile and sorted ascending by fireOrder. Any id
     * not listed returns null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        CursorLoader cursorLoader;
        Log.i(TAG, "onCreateLoader: Loading");
        if (id == PROFILE_LOADER) {

            cursorLoader = new CursorLoader(getActivity(), MailProvider.profileUri,
                    PROFILE_PROJECTION, null, null, null);
        }
        else if (id  == EMAIL_ALERTS_LOADER) {
            Log.i(TAG, "onCreateLoader: Loading");
            cursorLoader = new CursorLoader(getActivity(), MailProvider.alertUri,
                    null , "profile_id=? AND messageType=0",
                    new String[] {Integer.toString(activeProfileId)},
                    "fireOrder ASC");
        }
        else if (id  == SMS_ALERTS_LOADER) {
            Log.i(TAG, "onCreateLoader: Loading");
            cursorLoader = new CursorLoader(getActivity(), MailProvider.alertUri,
                    null , "profile_id=? AND messageType=1",
                    new String[] {Integer.toString(activeProfileId)},
                    "fireOrder ASC");
        }
        else if (id == BATTERY_LOADER) {
            cursorLoader = new CursorLoader(getActivity(),
                    MailProvider.batteryAlertUri, BATTERY_PROJECTION,
                    null, null, null);
        }
        else if (id == DATA_LOADER) {
            cursorLoader = new CursorLoader(getActivity(), MailProvider.dataUri,
                    DATA_PROJECTION, null, null, null);
        }
        else {
            cursorLoader = null;
        }
        return cursorLoader;
    }

    /**
     * Cursor adapters take new cursors through swapCursor, which does not close the old one and
     * leaves that to the loader. Battery and data cursors are kept only for their counts, shown as
     * text in the row preview; a battery cursor with 3 rows writes the plural text for 3.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader,
                               Cursor cursor) {
        Log.i(TAG, "onLoadFinished(): Finishing");

        int id = loader.getId();
        if (id == PROFILE_LOADER) {
            profileAdapter.swapCursor(cursor);
        }
        else if (id  == EMAIL_ALERTS_LOADER) {
            emailAlertAdapter.swapCursor(cursor);
        }
        else if (id  == SMS_ALERTS_LOADER) {
            // smsAlertAdapter is null when the SMS module is off.
            if (smsAlertAdapter != null) {
                smsAlertAdapter.swapCursor(cursor);
            }
        }
        else if (id == BATTERY_LOADER) {
            batteryCursor = cursor;
            View view = sectionAdapter.a(R.id.battery_alerts);
            // The count text goes into the row's preview TextView; a missing view or cursor leaves
            // the previous text in place.
            TextView preview = (TextView) view.findViewById(R.id.txt_preview);
            if ((preview != null) && (cursor != null)) {
                preview.setText(batteryCountText(cursor.getCount()));
            }
        }
        else if (id == DATA_LOADER) {
            dataCursor = cursor;
            View view = sectionAdapter.a(R.id.data_alerts);
            TextView preview = (TextView) view.findViewById(R.id.txt_preview);
            if ((preview != null) && (cursor != null)) {
                preview.setText(dataCountText(cursor.getCount()));
            }
        }
        else {
            Log.w(TAG, "bad loader ID");
        }
    }

    /**
     * Drops every reference to a cursor the loader is about to close, so no adapter or row reads
     * it later.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Log.i(TAG, "onLoadFinished(): reset");

        int id = loader.getId();
        if (id == PROFILE_LOADER && (profileAdapter != null)) {
            profileAdapter.swapCursor(null);
        }
        else if (id  == EMAIL_ALERTS_LOADER) {
            emailAlertAdapter.swapCursor(null);
        }
        else if (id  == SMS_ALERTS_LOADER) {
            smsAlertAdapter.swapCursor(null);
        }
        else if (id == BATTERY_LOADER) {
            batteryCursor = null;
        }
        else if (id == DATA_LOADER) {
            dataCursor = null;
        }
        else {
            Log.e(TAG, "bad reset");
        }
    }

    /**
     * Battery and data counts use the same plural resource; the count serves both to pick the form
     * and as the format argument.
     */
    private String batteryCountText(int count) {
        return getResources().getQuantityString(R.plurals.alerts, count, count);
    }

    private String dataCountText(int count) {
        return getResources().getQuantityString(R.plurals.alerts, count, count);
    }

    /**
     * Dispatches on the RowState tag's profileId. An untagged row is logged and ignored; a tagged
     * row whose id is not listed fails Assert.assertTrue(false), which throws
     * AssertionFailedError.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        RowState rowState = (RowState)v.getTag();
        if (rowState == null) {
            Logger.error(TAG, "Error: Row tag is null");
            return;
        }
        if (rowState.profileId == R.id.profile) {
            onProfileRowClick(rowState);
        }
        else if (rowState.profileId == R.id.email_alerts) {
            onEmailAlertRowClick(rowState);
        }
        else if (rowState.profileId == R.id.sms_alerts) {
            onSmsAlertRowClick(rowState);
        }
        else if (rowState.profileId == R.id.battery_alerts) {
            openBatteryAlerts();
        }
        else if (rowState.profileId == R.id.data_alerts) {
            openDataAlerts();
        }
        else {
            Assert.assertTrue(false);
        }
    }

    /**
     * State 1 is the section's add row; any other state is a profile item.
     */
    private void onProfileRowClick(RowState rowState) {
        if (rowState.state == 1) {
            showNewProfileDialog();
        }
        else {
            switchActiveProfile(rowState);
        }
    }

    /**
     * Makes the tapped profile active. The preference write also reaches PrefsChangeListener,
     * which restarts the loaders, and, while resumed, sharedPrefListener, which broadcasts the
     * change. notifyDataSetChanged rebinds the rows so each radio button compares its id with the
     * new preference value.
     */
    private void switchActiveProfile(RowState rowState){
        Cursor cursor = (Cursor) profileAdapter.getItem(rowState.position);
        cursor.moveToPosition(rowState.position);
        activeProfileId = cursor.getInt(
                cursor.getColumnIndex("_id"));
        prefs.edit().
                putInt("active_profile_id", activeProfileId).apply();
        profileAdapter.notifyDataSetChanged();
        // The alert loaders are restarted here directly, using the activeProfileId just read from
        // the row.
        LoaderManager lm = getActivity().getSupportLoaderManager();
        lm.restartLoader(EMAIL_ALERTS_LOADER, null, this);
        if (AppConstants.Capabilities.ModuleFlags.smsModule) {
            lm.restartLoader(SMS_ALERTS_LOADER, null, this);
        }
    }

    /**
     * The add row opens the email trigger dialog. An alert row reads its _id, profile_id, type and
     * messageType from the adapter's cursor at the row's position and opens AlertEditActivity with
     * them, the type column going in as "is_default_alert".
     */
    private void onEmailAlertRowClick(RowState rowState) {

        if (rowState.state == 1) {
            showTriggerDialog(triggerCallback);
        } else {
            Cursor cursor = emailAlertAdapter.getCursor();
            cursor.moveToPosition(rowState.position);
            int id = cursor.getInt(cursor.getColumnIndex("_id"));
            int profileId = cursor.getInt(cursor.getColumnIndex("profile_id"));
            int defaultType = cursor.getInt(cursor.getColumnIndex("type"));
            int msgType = cursor.getInt(cursor.getColumnIndex("messageType"));

            // Show alert controls
            Bundle extras = new Bundle();
            extras.putInt("alert_id", id);
            extras.putInt("profile_id", profileId);
            extras.putInt("is_default_alert", defaultType);
            extras.putInt("alert_type", msgType);
            IntentHelper.startActivityWithExtras(getActivity(),
                    AlertEditActivity.class, extras);
        }
    }

    /**
     * Dismisses the tracked dialog, then shows the SMS trigger dialog under the tag
     * restoreDialogCallbacks looks for. show() commits the transaction, and any exception it
     * throws, such as a commit after the state was saved, is logged instead of crashing.
     */
    @SuppressLint("CommitTransaction")
    private void showSmsTriggerDialog(TriggerDialog.TriggerListener listener) {
        dismissCurrentDialog();

        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        currentDialog = TriggerDialog.newInstance(listener);
        Bundle bdl = new Bundle();
        currentDialog.setArguments(bdl);

        try {
            currentDialog.show(ft, "sms_trigger_dialog_tag");
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
    }

    /**
     * Email counterpart of showSmsTriggerDialog using TriggerDialog2 under "trigger_dialog_tag".
     */
    @SuppressLint("CommitTransaction")
    private void showTriggerDialog(TriggerDialog2.Listener listener) {
        dismissCurrentDialog();

        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        currentDialog = TriggerDialog2.newInstance(listener);
        Bundle bdl = new Bundle();
        currentDialog.setArguments(bdl);
        try {
            currentDialog.show(ft, "trigger_dialog_tag");
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
    }

    /**
     * Same handling as onEmailAlertRowClick, but the add row opens the SMS trigger dialog and the
     * alert data comes from the SMS adapter's cursor.
     */
    private void onSmsAlertRowClick(RowState rowState) {

        if (rowState.state == 1) {
            showSmsTriggerDialog(smsTriggerCallback);
        } else {

            Cursor cursor = smsAlertAdapter.getCursor();
            cursor.moveToPosition(rowState.position);
            int id = cursor.getInt(cursor.getColumnIndex("_id"));
            int profileId = cursor.getInt(cursor.getColumnIndex("profile_id"));
            int defaultType = cursor.getInt(cursor.getColumnIndex("type"));
            int msgType = cursor.getInt(cursor.getColumnIndex("messageType"));

            Bundle extras = new Bundle();
            extras.putInt("alert_id", id);
            extras.putInt("profile_id", profileId);
            extras.putInt("is_default_alert", defaultType);
            extras.putInt("alert_type", msgType);
            IntentHelper.startActivityWithExtras(getActivity(),
                    AlertEditActivity.class, extras);
        }
    }

    private void openBatteryAlerts() {
            IntentHelper.startActivity(getActivity(), BatteryActivity.class);
    }

    private void openDataAlerts() {
        IntentHelper.startActivity(getActivity(), DataActivity.class);
    }

    // For SMS
    private void showSmsTextDialog(int titleId, int hintId, int type) {

        // The dialog is answered by alertTextCallback, which creates an alert with message type 1;
        // type is passed through unchanged into the dialog's arguments.
        showTextDialogWithListener(titleId, hintId, type, alertTextCallback);
    }

    /**
     * Shows a TextDialog under "sms_text_tag" with title and hint resolved from resource ids and
     * type stored as "type"; restoreDialogCallbacks pairs that tag with alertTextCallback, so
     * other listeners passed here are not restored after rotation.
     */
    @SuppressLint("CommitTransaction")
    private void showTextDialogWithListener(int titleId, int hintId, int type,
                                            TextDialog.TextListener listener) {

        dismissCurrentDialog();

        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        currentDialog = TextDialog.newInstance(listener);
        Bundle bdl = new Bundle();
        bdl.putString("title", getString(titleId));
        bdl.putString("hint", getString(hintId));
        bdl.putInt("type", type);
        currentDialog.setArguments(bdl);
        try {
            currentDialog.show(ft, "sms_text_tag");
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
    }

    /**
     * Creates an alert for the active profile with 1 as the last argument, the messageType value
     * the SMS loader selects. index is the merged list's row count, which includes every header,
     * spacer and section, so it is zero only when the list has no rows; in that case a default
     * alert is created first. A toast confirms when createAlert returns a URI.
     */
    private void createAlertFromText(int regexType, String text) {

        int index = sectionAdapter.getCount();
        if (index == 0) {
            boolean created = MailProvider.Alert.createDefaultAlert(getActivity().getApplicationContext(), this.activeProfileId,
                    1);
            if (!created) {
                Logger.info(TAG, "Cannot create default alert -- Allowing user to create");
            }
        }
        Uri alertUri = MailProvider.Alert.createAlert(getActivity().getApplicationContext(), this.activeProfileId, regexType, text, index,
                1);
        if (alertUri != null) {
            String msg = getActivity().getString(R.string.alerts_created);
            IntentHelper.showToast(getActivity(), msg, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Generic TextDialog under a caller-chosen tag, pre-filled with text; callers pass the tag
     * that restoreDialogCallbacks pairs with the same listener.
     */
    @SuppressLint("CommitTransaction")
    private void showTextDialog(String tag, String title, String text, String hint, TextDialog.TextListener listener) {
        dismissCurrentDialog();

        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        currentDialog = TextDialog.newInstance(listener);
        Bundle bdl = new Bundle();
        bdl.putString("title", title);
        bdl.putString("text", text);
        bdl.putString("hint", hint);

        currentDialog.setArguments(bdl);
        try {
            currentDialog.show(ft, tag);
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
    }

    /**
     * selection is stored as "type" in the dialog's arguments; callers here pass 0 from the add
     * menu and 1 from reorder.
     */
    @SuppressLint("CommitTransaction")
    private void showChoiceDialog(String tag, String title, int selection, AlertTypeDialog.AlertTypeListener listener) {

        dismissCurrentDialog();

        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        currentDialog = AlertTypeDialog.newInstance(listener);
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putInt("type", selection);
        currentDialog.setArguments(args);
        try {
            currentDialog.show(ft, tag);
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
    }

    /**
     * Does not clear currentDialog; the listeners do that. A failure while dismissing is printed
     * and ignored so the next dialog can still be shown.
     */
    private void dismissCurrentDialog() {
        if (null != currentDialog) {
            try {
                currentDialog.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Moves the active profile to the first profile in the cursor whose id differs from the one
     * being deleted; the cursor can still hold the deleted row until the loader reloads, so that
     * id is skipped. moveToPosition(-1) puts the cursor before the first row so moveToNext visits
     * every row. Example: rows 1, 4 and 5 with 1 deleted make 4 active.
     */
    private void switchActiveProfileAway(int profileId) {
        Cursor cursor = profileAdapter.getCursor();
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            int id = cursor.getInt(cursor.getColumnIndex("_id"));
            if (id != profileId) {
                prefs.edit().putInt("active_profile_id", id).apply();
                profileAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Deletes one profile row by _id; when exactly one row went and it was the active profile,
     * another profile becomes active. Returns true when any row was removed.
     */
    private boolean deleteProfile(int id) {

        ContentResolver resolver = getActivity().getContentResolver();
        String selection = "_id=?";
        int count = resolver.delete(MailProvider.profileUri,
                selection, new String [] {Integer.toString(id) });
        if (count == 1) {
            Log.i(TAG, "successful delete: " + id);
            int activeProfile = prefs.getInt("active_profile_id", 0);
            if (activeProfile == id) {
                prefs.edit().putInt("active_profile_id", 0);
                switchActiveProfileAway(id);
            }
        }
        else {
            Log.i(TAG, "delete failed: " + id);
        }
        return count > 0;
    }

    /**
     * Shows the account picker under "account_dialog_tag"; AccountCallback creates an email alert
     * from the chosen account.
     */
    @SuppressLint("CommitTransaction")
    private void showAccountDialog(AccountDialog2.AccountListener listener) {

        dismissCurrentDialog();

        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        currentDialog = AccountDialog2.newInstance(listener);
        Bundle bdl = new Bundle();
        currentDialog.setArguments(bdl);
        try {
            currentDialog.show(ft, "account_dialog_tag");
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
    }

    /**
     * Shows a TextDialog under "TEXT" with title and hint from resources; restoreDialogCallbacks
     * reattaches smsTextCallback to that tag.
     */
    @SuppressLint("CommitTransaction")
    private void showTitledTextDialog(int titleId,
                                      int hintId, TextDialog.TextListener listener) {
        dismissCurrentDialog();

        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        currentDialog = TextDialog.newInstance(listener);
        Bundle bdl = new Bundle();
        bdl.putString("title", getString(titleId));
        bdl.putString("hint", getString(hintId));
        currentDialog.setArguments(bdl);
        try {
            currentDialog.show(ft, "TEXT");
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
    }

    /**
     * Text entered here reaches smsTextCallback, which creates an alert with message type 0 using
     * the current triggerMode.
     */
    private void showTriggerTextDialog(int titleId, int hintId) {
        showTitledTextDialog(titleId, hintId, smsTextCallback);
    }

    /**
     * Same steps as createAlertFromText but with 0 as the last argument, the messageType value the
     * email loader selects, and the singular confirmation string.
     */
    private void createEmailAlertFromText(int regexType, String text) {

        int index = sectionAdapter.getCount();
        if (index == 0) {
            boolean created = MailProvider.Alert.createDefaultAlert(getActivity().getApplicationContext(), this.activeProfileId,
                    0);
            if (!created) {
                Logger.info(TAG, "Cannot create default alert -- Allowing user to create");
            }
        }
        Uri alertUri = MailProvider.Alert.createAlert(getActivity().getApplicationContext(), this.activeProfileId, regexType, text, index,
                0);
        if (alertUri != null) {
            String msg = getActivity().getString(R.string.alert_created);
            IntentHelper.showToast(getActivity(), msg, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Opens the system contact picker only when READ_CONTACTS is granted; 49152 is the request
     * code onActivityResult checks, and emailContact set to true makes onResume follow up with the
     * email-address dialog.
     */
    private void pickContact() {
        int status = ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.READ_CONTACTS);
        if (status == PackageManager.PERMISSION_GRANTED) {
            Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,
                    ContactsContract.Contacts.CONTENT_URI);
            emailContact = true;
            startActivityForResult(contactPickerIntent, 49152);
        }
    }

    /**
     * Sets the static pending flag before showing, so EmailAddressCallback creates an alert only
     * for a dialog opened this way; the contact id goes in as "contact_id".
     */
    @SuppressLint("CommitTransaction")
    private void showEmailAddressDialog(int contactId, EmailPickerDialog.EmailPickerListener listener) {

        dismissCurrentDialog();
        contactPickPending = true;
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        currentDialog = EmailPickerDialog.newInstance(listener);
        Bundle bdl = new Bundle();
        bdl.putInt("contact_id", contactId);
        currentDialog.setArguments(bdl);
        try {
            currentDialog.show(ft, "email_address_dialog_tag");
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
    }

    /**
     * Sender choice for email triggers under "sender_dialog_tag", answered by SenderEmailCallback.
     */
    @SuppressLint("CommitTransaction")
    private void showSenderEmailDialog(SenderDialog.SenderListener listener) {
        showSenderDialogWithTag("sender_dialog_tag",
                getString(R.string.enter_sender_email_address),
                listener);
    }

    /**
     * The title is optional and stored only when non-null; the tag ("sender_dialog_tag" for email,
     * "sender_sms_dialog_tag" for phone) decides which listener restoreDialogCallbacks reattaches.
     */
    @SuppressLint("CommitTransaction")
    private void showSenderDialogWithTag(String tag, String title,
                                         SenderDialog.SenderListener listener) {
        dismissCurrentDialog();

        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        currentDialog = SenderDialog.newInstance(listener);
        final Bundle args = new Bundle();
        if (null != title) {
            args.putString("title", title);
        }
        currentDialog.setArguments(args);

        try {
            currentDialog.show(ft, tag);
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
    }

    /**
     * Only request 49152 with a returned Intent is handled, whatever the result code; the picked
     * contact's id is stored so onResume can show the next dialog.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        /* Now we check if a contact has been picked */
        if (requestCode == 49152 && null != data) {
            readContactId(data.getData());
        }
    }

    /**
     * Queries the picked contact URI and keeps its _ID in pendingContactId; a null or empty cursor
     * leaves the field unchanged, and the cursor is closed in finally.
     */
    private void readContactId(Uri data) {
        Cursor cursor = null;
        try {
            ContentResolver resolver = getActivity().getContentResolver();
            cursor = resolver.query(data, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int idIdx = cursor.getColumnIndex(ContactsContract.Contacts._ID);
                pendingContactId = cursor.getInt(idIdx);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Phone counterpart of showEmailAddressDialog; PhoneNumberCallback turns the chosen number
     * into an alert.
     */
    @SuppressLint("CommitTransaction")
    private void showPhoneNumberDialog(int contactId, PhoneNumberDialog.PhoneNumberListener listener) {
        dismissCurrentDialog();
        contactPickPending = true;
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        currentDialog = PhoneNumberDialog.newInstance(listener);
        Bundle bdl = new Bundle();
        bdl.putInt("contact_id", contactId);
        currentDialog.setArguments(bdl);

        try {
            currentDialog.show(ft, "tag_phone_number");
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
    }

    /**
     * A plain AlertDialog rather than a dialog fragment, so it is not tracked in currentDialog and
     * is not restored after recreation; the field is cleared when OK is pressed.
     */
    private void showErrorAlert(int titleId, int messageId) {
        dismissCurrentDialog();

        alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle(titleId);
        alertDialog.setMessage(getString(messageId));
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        alertDialog = null;
                    }
                });
        alertDialog.show();
    }

    private void showBulkAddDialog() {
        showBulkAddDialogWith(bulkAddCallback);
    }

    /**
     * Shows the bulk-add dialog under "bulk_add_dialog_tag", the tag restoreDialogCallbacks pairs
     * with bulkAddCallback.
     */
    @SuppressLint("CommitTransaction")
    private void showBulkAddDialogWith(BulkAlertDialog.Listener listener) {

        dismissCurrentDialog();

        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        currentDialog = BulkAlertDialog.newInstance(listener);
        Bundle bdl = new Bundle();
        currentDialog.setArguments(bdl);

        try {
            currentDialog.show(ft, "bulk_add_dialog_tag");
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
    }

    /**
     * Creates alerts from another data store chosen by the index parameter.
     * Index 0 reads the contacts database.
     */
    private void addProfileFromIndex(int index) {

        // Index 1 does nothing; any other value fails the assertion and throws.
        if (index == 0) { // Get contacts
            bulkAddAlertsFromContacts();
        }
        else if (index != 1) {
            Assert.assertTrue(false);
        }
    }

    /**
     * Adds an alert for every contact in the Contacts database that has
     * email addresses, with one sender trigger per address.
     */
    private void bulkAddAlertsFromContacts() {

        // Runs on the worker thread started by BulkAddCallback, so it takes the activity once and
        // stops if the fragment has already been detached.
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        ContentResolver cr = activity.getContentResolver();
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        // The value passed to createAlert starts one past the merged list's row count and grows by
        // one per created alert; the profile comes from the preference, default 1.
        int alertId = sectionAdapter.getCount() + 1;
        int profileId = prefs.getInt("active_profile_id", 1);

        try {
            if ((cur != null) && (cur.getCount() > 0)) {
                while (cur.moveToNext()) {

                    String displayName = null;
                    String email = null;
                    String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));

                    // For each contact, the first email row creates the alert named after the
                    // display name and later rows only add triggers; alertStr is the new alert's
                    // id, taken from the second path segment of the returned URI.
                    boolean first = true;
                    String alertStr = null;
                    Cursor emailCur = null;
                    try {
                        emailCur = cr.query(
                                ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{id}, null);
                        if ((null != emailCur) && (emailCur.getCount() > 0)) {
                            while (emailCur.moveToNext()) {

                                displayName = emailCur.getString(
                                        emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME));
                                Log.i("Name :", displayName);
                                email = emailCur.getString(
                                        emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                                Log.i("Email", email);
                                if (first) {
                                    Uri uri = MailProvider.Alert.createAlert(activity.getApplicationContext(), profileId, 5,
                                            displayName, alertId++, 0);
                                    first = false;
                                    List<String> segs = uri.getPathSegments();
                                    alertStr = segs.get(1);
                                }
                                // Every address, the first included, becomes a trigger with type 2
                                // on that contact's alert.
                                MailProvider.Trigger.insertTrigger(activity, alertStr,
                                        2, email);
                            }
                            // With several addresses the alert's trigger_mode is set to 1: a
                            // contact with 3 addresses gets one alert, 3 triggers and trigger_mode
                            // 1, one address leaves trigger_mode untouched, and a contact with
                            // none gets no alert.
                            if (emailCur.getCount() > 1) {
                                ContentValues values = new ContentValues();
                                values.put("trigger_mode", 1);
                                activity.getContentResolver().update(MailProvider.alertUri, values,
                                        "_id=?", new String[]{alertStr});
                            }
                        }
                    }
                    finally {
                        if (emailCur != null) {
                            emailCur.close();
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // Closes the contacts cursor on any failure and rethrows; the normal path closes it
            // after the loop.
            if (cur != null) {
                cur.close();
            }
            throw t;
        }
        if (cur != null) {
            cur.close();
        }
        // The toast is posted to the UI thread because this method runs on a background thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IntentHelper.showToast(activity, activity.getString(R.string.alerts_created), Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * Request codes: 129 comes from SenderEmailCallback when picking a contact, 131 from
     * TriggerCallback options 9 and 11, and 133 from SmsTriggerCallback options 9 and 11. Each
     * handler resumes the interrupted flow only when the first result is granted and otherwise
     * shows a permission-denied toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        switch (requestCode) {
            case 129:
                onContactsPermissionResult(grantResults);
                break;
            case 131:
                onSmsPermissionResult(grantResults);
                break;
            case 133:
                onPermissionResult(grantResults);
                break;
            default:
                Logger.info(TAG, "Unknown case:" + requestCode);
        }
    }

    private void onContactsPermissionResult(int[] grantResults) {

        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            pickContact();
        }
        else {
            IntentHelper.showToast(getActivity(), getString(R.string.permission_denied), Toast.LENGTH_SHORT);
        }
    }

    private void onSmsPermissionResult(int[] grantResults) {

        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            createAlertForContact();
        }
        else {
            IntentHelper.showToast(getActivity(), getString(R.string.permission_denied), Toast.LENGTH_SHORT);
        }
    }

    private void onPermissionResult(int[] grantResults) {

        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            createAlertWithName();
        }
        else {
            IntentHelper.showToast(getActivity(), getString(R.string.permission_denied), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Opens the name dialog answered by smsTextCallback, which creates an alert with message type
     * 0 using the current triggerMode.
     */
    private void createAlertForContact() {
        showTriggerTextDialog(R.string.new_alert_name, R.string.name);
    }

    /**
     * Opens the name dialog answered by alertTextCallback, which creates an alert with message
     * type 1 using the current triggerMode.
     */
    private void createAlertWithName() {
        showSmsTextDialog(R.string.new_alert_name, R.string.name, 0);
    }

    /**
     * Contextual delete mode shared by profile, email and SMS selections; its delete item removes
     * everything checked in all three adapters at once.
     */
    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.context_history, menu);
            return true;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // The field is cleared only while it still refers to this mode. Every checked set is
            // then emptied and the adapters refreshed so checked rows redraw unchecked.
            if (actionMode == mode) {
                actionMode = null;
            }
            profileAdapter.checkedIds.clear();
            emailAlertAdapter.checkedIds.clear();
            if (AppConstants.Capabilities.ModuleFlags.smsModule) {
                smsAlertAdapter.checkedIds.clear();
            }
            profileAdapter.notifyDataSetChanged();
            emailAlertAdapter.notifyDataSetChanged();
            if (AppConstants.Capabilities.ModuleFlags.smsModule) {
                smsAlertAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu was left unchanged.
            profileAdapter.notifyDataSetChanged();
            return false;
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Any item other than delete simply ends the mode.
            if (item.getItemId() == R.id.menu_delete) {
                Log.i(TAG, "delete");
                deleteSelected();

                return true;
            } else {
                mode.finish();
                return false;
            }
        }

        // Deletes from all three checked sets in one pass, then finishes the mode, which empties
        // the sets.
        private void deleteSelected() {
            deleteProfiles();
            deleteEmailAlerts();
            if (AppConstants.Capabilities.ModuleFlags.smsModule) {
                deleteSmsAlerts();
            }
            IntentHelper.showToast(getActivity(), getString(R.string.deleted), Toast.LENGTH_SHORT);
            actionMode.finish();
        }

        // result ends up holding the outcome of the last id the iterator yields, and that decides
        // between the success toast and the generic error.
        private void deleteProfiles() {

            boolean result = false;
            Set<Integer> ids = profileAdapter.checkedIds.keySet();
            if (ids.isEmpty()) {
                Log.i(TAG, "nothing selected to delete");
            } else {
                Iterator i = ids.iterator();
                while (i.hasNext()) {
                    Integer id = (Integer) i.next();
                    result = deleteProfile(id);
                }
                if (result) {
                    IntentHelper.showToast(getActivity(),  getString(R.string.deleted), Toast.LENGTH_SHORT);
                } else {
                    IntentHelper.showGenericError(getActivity());
                }
            }
        }

        // For each checked alert, deletes its row and then its triggers and schedules by alert_id;
        // zero triggers or schedules is only logged at info level because an alert may have none.
        private void deleteEmailAlerts() {
            Set<Integer> ids = emailAlertAdapter.checkedIds.keySet();
            if (ids.isEmpty()) {
                return;
            }
            Iterator i = ids.iterator();
            while (i.hasNext()) {
                Integer id = (Integer) i.next();
                ContentResolver resolver = getActivity().getContentResolver();
                String selection = "_id=?";
                int result = resolver.delete(MailProvider.alertUri, selection,
                        new String[]{Integer.toString(id)});
                if (result <= 0) {
                    Log.e(TAG, "delete failed: " + id);
                }
                selection = "alert_id=?";
                result = resolver.delete(MailProvider.triggerUri, selection,
                        new String[]{Integer.toString(id)});
                if (result <= 0) {
                    Log.i(TAG, "no triggers deleted: " + id);
                }
                selection = "alert_id=?";
                result = resolver.delete(MailProvider.scheduleUri, selection,
                        new String[]{Integer.toString(id)});
                if (result <= 0) {
                    Log.i(TAG, "no schedules deleted: " + id);
                }
            }
        }

        // Same steps as deleteEmailAlerts for the SMS adapter's checked ids.
        private void deleteSmsAlerts() {

            boolean result = false;
            Set<Integer> ids = smsAlertAdapter.checkedIds.keySet();
            if (ids.isEmpty()) {
                Log.i(TAG, "nothing selected to delete");
            } else {
                Iterator i = ids.iterator();
                while (i.hasNext()) {
                    Integer id = (Integer) i.next();
                    ContentResolver resolver = getActivity().getContentResolver();
                    String selection = "_id=?";
                    result = resolver.delete(MailProvider.alertUri, selection,
                            new String[]{Integer.toString(id)}) > 0;
                    if (!result) {
                        Log.e(TAG, "delete failed: " + id);
                    }
                    selection = "alert_id=?";
                    result = resolver.delete(MailProvider.triggerUri, selection,
                            new String[]{Integer.toString(id)}) > 0;
                    if (!result) {
                        Log.i(TAG, "no triggers deleted: " + id);
                    }
                    selection = "alert_id=?";
                    result = resolver.delete(MailProvider.scheduleUri, selection,
                            new String[]{Integer.toString(id)}) > 0;
                    if (!result) {
                        Log.i(TAG, "no schedules deleted: " + id);
                    }
                }
            }
        }
    };

    private final TextDialog.TextListener alertTextCallback = new AlertTextCallback();
    /**
     * Listener of the "sms_text_tag" dialog: dismisses it and creates an alert with message type 1
     * from the entered text and the stored triggerMode.
     */
    private class AlertTextCallback implements TextDialog.TextListener {

        @Override
        public void onCancel(DialogFragment dialog) {
            try {
                dialog.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            currentDialog = null;
        }

        @Override
        public void onTextEntered(DialogFragment dialog, String text) {
            try {
                dialog.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            currentDialog = null;
            createAlertFromText(triggerMode, text);
        }
    }

    private final TextDialog.TextListener smsTextCallback = new SmsTextCallback();
    /**
     * Listener of the "TEXT" dialog: dismisses it and creates an alert with message type 0 from
     * the entered text and the stored triggerMode.
     */
    private class SmsTextCallback implements TextDialog.TextListener {

        @Override
        public void onCancel(DialogFragment dialog) {
            try {
                dialog.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            currentDialog = null;
        }

        @Override
        public void onTextEntered(DialogFragment dialog, String text) {
            try {
                dialog.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            currentDialog = null;
            createEmailAlertFromText(triggerMode, text);
        }
    }

    private final TriggerDialog.TriggerListener smsTriggerCallback =
            new SmsTriggerCallback();
    private class SmsTriggerCallback implements TriggerDialog.TriggerListener {

        @Override
        public void onCancel(DialogFragment dialog) {
            try {
                dialog.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            currentDialog = null;
        }

        /**
         * Stores the chosen option in triggerMode before opening the next dialog, so the listener
         * answering that dialog applies it. Option 7 asks for a sender phone number; 8 asks for
         * message text; 9 and 11 need READ_CONTACTS and otherwise request it with code 133 and
         * return before the dismissal below; any other option opens the text dialog with title and
         * hint 0.
         */
        @Override
        public void onItemSelected(DialogFragment dialog, int which) {
            triggerMode = which;

            if (which == 7) {
                showSenderDialogWithTag("sender_sms_dialog_tag",
                        getString(R.string.enter_sender_phone_number),
                        senderSmsCallback);
            } else {
                int titleId, hintId;

                switch (which) {
                    case 8:
                        titleId =  hintId = R.string.message_text;
                        break;
                    case 9:
                    case 11:
                        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS)
                                == PackageManager.PERMISSION_GRANTED) {
                            titleId = R.string.new_alert_name;
                            hintId = R.string.name;
                            break;
                        }
                        requestPermissions(new String [] {Manifest.permission.READ_CONTACTS},
                                133);
                        return;
                    default:
                        titleId = 0;
                        hintId = 0;
                        break;
                }

                showSmsTextDialog(titleId, hintId, 0);
            }
            try {
                dialog.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            currentDialog = null;
        }
    }

    /**
     * Binds profile rows from the profile cursor, starting with none until PROFILE_LOADER delivers
     * one. checkedIds is used as a set of profile ids selected for deletion; the stored value is
     * always 1.
     */
    public class ProfileAdapter extends CursorAdapter {

        final public Hashtable<Integer, Integer> checkedIds = new Hashtable<>();

        public ProfileAdapter(Context context) {
            super(context, null, 0);
        }

        /**
         * Each bind re-reads the active id from preferences, so notifyDataSetChanged is enough to
         * move the radio check. The name is formatted through the profile_x string. The RowState
         * tag records the cursor position that the click and long-press handlers use to move the
         * cursor back to this row.
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final int id = cursor.getInt(cursor.getColumnIndex("_id"));
            final int activeId = prefs.getInt("active_profile_id", 0);
            boolean flag = id == activeId;

            RadioButton rbn = (RadioButton) view.findViewById(R.id.rbn);
            rbn.setChecked(flag);
            rbn.setTag(id);

            TextView pfname = (TextView) view.findViewById(R.id.txt);
            String fmt = getString(R.string.profile_x);
            String text = cursor.getString(cursor.getColumnIndex("name"));
            text = String.format(fmt, text);
            pfname.setText(text);

            flag = checkedIds.containsKey(id);
            ((ProfileRow)view).setChecked(flag);
            view.refreshDrawableState();

            RowState state = new RowState();
            state.position = cursor.getPosition();
            state.state = 0;
            state.profileId = R.id.profile;
            view.setTag(state);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {

            // bindView casts the inflated view to ProfileRow, so row_profile_layout's root must be
            // that view.
            LayoutInflater inflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View view = inflater.inflate(R.layout.row_profile_layout, parent, false);
            return view;
        }

        /**
         * Adds the id if absent and removes it if present, then refreshes so the row's checked
         * state redraws.
         */
        public void toggleSelection(int profileId) {
            if (!checkedIds.containsKey(profileId)) {
                checkedIds.put(profileId, 1);
            } else {
                checkedIds.remove(profileId);
            }
            notifyDataSetChanged();
        }
    }

    private final TextDialog.TextListener addProfileCallback = new AddProfileCallback();
    /**
     * An empty name leaves the dialog open and shows a toast. Otherwise the profile is inserted,
     * its id taken from the returned URI (-1 when there is none), and two default alerts are
     * created for it with 0 and 1, the messageType values the email and SMS loaders select.
     */
    private class AddProfileCallback implements TextDialog.TextListener {
        @Override
        public void onCancel(DialogFragment dialog) {
            try {
                dialog.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            currentDialog = null;
        }

        @Override
        public void onTextEntered(DialogFragment dialog, String profileName) {
            ContentResolver resolver = getActivity().getContentResolver();

            if (TextUtils.isEmpty(profileName) == false) {
                ContentValues values = new ContentValues();
                values.put("name", profileName);

                Uri uri = resolver.insert(MailProvider.profileUri, values);
                int profileId = -1;
                if (uri != null) {
                    profileId = Integer.parseInt(uri.getLastPathSegment());
                }
                MailProvider.Alert.createDefaultAlert(getActivity().getApplicationContext(), profileId, 0);
                MailProvider.Alert.createDefaultAlert(getActivity().getApplicationContext(), profileId, 1);
                try {
                    dialog.dismiss();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                currentDialog = null;
            }
            else {
                IntentHelper.showToast(getActivity(), getString(R.string.enter_profile_name),
                        Toast.LENGTH_SHORT);
            }
        }
    }

    private final TextDialog.TextListener copyProfileCallback =
            new CopyProfileCallback();
    /**
     * Unlike add and rename, dismisses the dialog even when the name is empty, after showing the
     * toast.
     */
    private class CopyProfileCallback implements TextDialog.TextListener {
        @Override
        public void onCancel(DialogFragment dialog) {
            try {
                dialog.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            currentDialog = null;
        }

        @Override
        public void onTextEntered(DialogFragment dialog, String profileName) {
            if (TextUtils.isEmpty(profileName) == false) {
                insertProfileCopy(profileName);
            } else {
                IntentHelper.showToast(getActivity(), getString(R.string.enter_profile_name), Toast.LENGTH_SHORT);
            }
            dialog.dismiss();
            currentDialog = null;
        }
    }

    private final TextDialog.TextListener renameProfileCallback =
            new RenameProfileCallback();
    /**
     * Renames the profile stored as active (default 0); an update that does not touch exactly one
     * row is logged, and an empty name keeps the dialog open with a toast.
     */
    private class RenameProfileCallback implements TextDialog.TextListener {

        @Override
        public void onCancel(DialogFragment dialog) {
            try {
                dialog.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            currentDialog = null;
        }

        @Override
        public void onTextEntered(DialogFragment dialog, String profileName) {
            ContentResolver resolver = getActivity().getContentResolver();
            
            if (TextUtils.isEmpty(profileName) == false) {
                ContentValues cv = new ContentValues();
                cv.put("name", profileName);

                int profileId = prefs.getInt("active_profile_id", 0);
                int result = resolver.update(MailProvider.profileUri,
                        cv, "_id=?",
                        new String[]{"" + profileId});
                if (result != 1) {
                    Log.e(TAG, "update failed");
                }
                try {
                    dialog.dismiss();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                currentDialog = null;
            }
            else {
                IntentHelper.showToast(getActivity(), getString(R.string
                        .enter_profile_name), Toast.LENGTH_SHORT);
            }

        }
    }

    /**
     * The choice dialog answers with a section id: the profile id opens the name dialog, the email
     * and SMS ids open their trigger dialogs.
     */
    class ProfileChoiceCallback implements AlertTypeDialog.AlertTypeListener {

        @Override
        public void onTypeSelected(DialogFragment dialog, int id) {
            dialog.dismiss();
            currentDialog = null;

            if (id == R.id.profile) {

                showNewProfileDialog();
            }
            else if (id == R.id.email_alerts) {

                showTriggerDialog(triggerCallback);
            }
            else if (id == R.id.sms_alerts) {

                showSmsTriggerDialog(smsTriggerCallback);
            }
        }

        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            currentDialog = null;
        }
    }

    /**
     * The choice dialog answers with the email or SMS id, which selects the alert list to reorder.
     */
    class ReorderCallback implements AlertTypeDialog.AlertTypeListener {

        @Override
        public void onTypeSelected(DialogFragment dialog, int id) {
            dialog.dismiss();
            currentDialog = null;

            if (id == R.id.email_alerts) {
                showEmailOrder();
            }
            else if (id == R.id.sms_alerts) {
                showSmsOrder();
            }
        }

        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            currentDialog = null;
        }

        /**
         * Needs more than two rows to reorder: with 2 email alerts the no-reorder message appears,
         * with 3 AlertOrderActivity opens with the active profile id as a string and message type
         * 0.
         */
        private void showEmailOrder() {
            Cursor cursor = emailAlertAdapter.getCursor();
            if ((cursor == null) || (cursor.getCount() <= 2)) {
                showErrorAlert(R.string.reorder_alerts,
                        R.string.dialog_no_reorder_message);
            }
            else {

                Bundle extras = new Bundle();
                extras.putString("profile_id", Integer.toString(activeProfileId));
                extras.putInt("message_type", 0);
                IntentHelper.startActivityWithExtras(getActivity(), AlertOrderActivity.class, extras);
            }
        }
        /**
         * SMS counterpart of showEmailOrder, passing message type 1.
         */
        private void showSmsOrder() {
            Cursor cursor = smsAlertAdapter.getCursor();
            if ((cursor == null) || (cursor.getCount() <= 2)) {
                showErrorAlert(R.string.reorder_alerts,
                        R.string.dialog_no_reorder_message);
            }
            else {
                Bundle extras = new Bundle();
                extras.putString("profile_id", Integer.toString(activeProfileId));
                extras.putInt("message_type", 1);
                IntentHelper.startActivityWithExtras(getActivity(), AlertOrderActivity.class, extras);
            }
        }
    }

    private final ReorderCallback reorderCallback = new ReorderCallback();
    private final ProfileChoiceCallback profileChoiceCallback = new ProfileChoiceCallback();

    /**
     * Broadcasts ACTIVE_PROFILE_CHANGED_ACTION when the active profile preference changes while
     * the fragment is resumed; the activity check covers a callback arriving after detach.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener sharedPrefListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {

                @Override
                public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
                    if ((!TextUtils.isEmpty(key)) && (key.equals("active_profile_id"))) {
                        Logger.info(TAG, "New profile set");
                        Intent intent = new Intent();
                        intent.setAction(AppConstants.ACTIVE_PROFILE_CHANGED_ACTION);
                        Activity activity = getActivity();
                        if (activity != null) {
                            activity.sendBroadcast(intent);
                        }
                    }
                }
            };

    private final TriggerDialog2.Listener triggerCallback = new TriggerCallback();

    /**
     * Listener of the email trigger dialog; the chosen option decides which dialog collects the
     * alert's value.
     */
    private class TriggerCallback implements TriggerDialog2.Listener {
        @Override
        public void onCancel(DialogFragment dialog) {
            try {
                dialog.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            currentDialog = null;
        }

        @Override
        public void onOptionSelected(DialogFragment dialog, int option) {
            // Stored first, because the account, sender and text listeners read it when they
            // create the alert.
            triggerMode = option;

            switch (option) {
                case 1:
                    showAccountDialog(accountCallback );
                    break;

                case 2:
                    showSenderEmailDialog(senderEmailCallback);
                    break;

                // Options 9 and 11 need READ_CONTACTS; without it the request uses code 131, and
                // onSmsPermissionResult resumes with the name dialog.
                case 9:
                case 11:
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS)
                            == PackageManager.PERMISSION_GRANTED) {
                        createAlertForContact();
                    }
                    else {
                        requestPermissions(new String [] {Manifest.permission.READ_CONTACTS},
                                131);
                    }
                    break;

                // Remaining options share the text dialog; the inner switch only picks title and
                // hint, leaving both 0 for options it does not list.
                default: {
                    int titleId = 0,  hintId = 0;

                    switch (option) {
                        case 0:
                            titleId = R.string.email_domain;
                            hintId = R.string.email_domain;
                            break;

                        case 3:
                            titleId = R.string.subject_keyword_or_phrase;
                            hintId = R.string.keyword_or_phrase;
                            break;

                        case 4:
                            titleId = R.string.recipient_email_address;
                            hintId = R.string.email_address;
                            break;

                        case 5:
                        case 6:
                            titleId = R.string.new_alert_name;
                            hintId = R.string.name;
                            break;

                        case 10:
                            titleId =  hintId = R.string.email_body;
                            break;

                        default:
                            break;
                    }

                    showTriggerTextDialog(titleId, hintId);
                    break;
                }
            }

            try {
                dialog.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            currentDialog = null;
        }
    }

    private final SenderDialog.SenderListener senderSmsCallback = new SenderPhoneCallback();
    /**
     * Which 2 opens the contact picker with emailContact false, so onResume follows with the
     * phone-number dialog; which 1 asks for the number as text with type 2, answered by
     * alertTextCallback.
     */
    private class SenderPhoneCallback implements SenderDialog.SenderListener {
        @Override
        public void onItemSelected(DialogFragment dialog, int which) {
            try {
                dialog.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            currentDialog = null;

            switch (which) {
                case 2:
                    Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,
                            ContactsContract.Contacts.CONTENT_URI);
                    emailContact = false;
                    startActivityForResult(contactPickerIntent, 49152);
                    break;

                case 1:
                    showSmsTextDialog(R.string.sender_phone_number,
                            R.string.sender_phone_number,
                            2);
                    break;

                default:
                    break;
            }
        }

        @Override
        public void onCancel(DialogFragment dialog) {
            try {
                dialog.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            currentDialog = null;
        }
    }

    private final SenderDialog.SenderListener senderEmailCallback = new SenderEmailCallback();
    /**
     * Which 2 picks a contact, first requesting READ_CONTACTS with code 129 when it is missing;
     * which 1 asks for the address as text, answered by smsTextCallback.
     */
    private class SenderEmailCallback implements SenderDialog.SenderListener {
        @Override
        public void onItemSelected(DialogFragment dialog, int which) {
            try {
                dialog.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            currentDialog = null;

            switch (which) {
                case 2:
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS)
                            == PackageManager.PERMISSION_GRANTED) {
                        pickContact();
                    }
                    else {
                        requestPermissions(new String [] {Manifest.permission.READ_CONTACTS},
                                129);
                    }
                    break;

                case 1:
                    showTriggerTextDialog(R.string.sender_email_address,
                            R.string.sender_email_address);
                    break;

                default:
                    break;
            }
        }

        @Override
        public void onCancel(DialogFragment dialog) {
            try {
                dialog.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            currentDialog = null;
        }
    }

    private final EmailPickerDialog.EmailPickerListener emailAddressCallback =
            new EmailAddressCallback();
    /**
     * Creates an alert with regex type 2 and message type 0 only when an address came back and the
     * pending flag is set, then clears the flag so one pick creates one alert.
     */
    private class EmailAddressCallback implements EmailPickerDialog.EmailPickerListener {

        @Override
        public void onEmailSelected(DialogFragment dialog, String email) {
            try {
                dialog.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            currentDialog = null;

            if ((email != null) && contactPickPending) {
                createEmailAlertFromText(2, email);
                contactPickPending = false;
            }
        }

        @Override
        public void onCancel(DialogFragment dialog) {
            try {
                dialog.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            currentDialog = null;
        }
    }

    private final AccountDialog2.AccountListener accountCallback = new AccountCallback();
    /**
     * triggerMode holds 1 here, since TriggerCallback opens the account dialog only for option 1
     * and the value is saved across recreation.
     */
    private class AccountCallback implements AccountDialog2.AccountListener {

        @Override
        public void onAccountSelected(DialogFragment dialog, String account) {
            createEmailAlertFromText(triggerMode, account);
            try {
                dialog.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            currentDialog = null;
        }

        @Override
        public void onCancel(DialogFragment dialog) {
            try {
                dialog.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            currentDialog = null;
        }
    }

    private final PhoneNumberDialog.PhoneNumberListener phoneNumberCallback =
            new PhoneNumberCallback();
    /**
     * Creates an alert with regex type 7 and message type 1, 7 being the SMS trigger option that
     * opened the sender phone dialog.
     */
    private class PhoneNumberCallback implements PhoneNumberDialog.PhoneNumberListener {
        @Override
        public void onPhoneNumberSelected(DialogFragment dialog, String phoneNumber) {
            try {
                dialog.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            currentDialog = null;
            if ((phoneNumber != null) && contactPickPending) {
                createAlertFromText(7, phoneNumber);
                contactPickPending = false;
            }
        }

        @Override
        public void onCancel(DialogFragment dialog) {
            try {
                dialog.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            currentDialog = null;
        }
    }

    private final BulkAlertDialog.Listener bulkAddCallback = new BulkAddCallback();
    /**
     * Ignores which and always imports from contacts, on a new thread so the contact queries stay
     * off the UI thread; without READ_CONTACTS it only shows a toast. The dialog is dismissed in
     * both cases.
     */
    private class BulkAddCallback implements BulkAlertDialog.Listener {
        @Override
        public void onSelect(DialogFragment dialog, int which) {

            Runnable runner = new Runnable() {
                @Override
                public void run() {
                    addProfileFromIndex(0);
                }
            };
            Thread thread = new Thread(runner);
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS)
                    == PackageManager.PERMISSION_GRANTED) {
                thread.start();
            } else {
                IntentHelper.showToast(getActivity(), getString(R.string.permission_denied), Toast.LENGTH_SHORT);
            }

            dialog.dismiss();
            currentDialog = null;
        }

        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            currentDialog = null;
        }
    }

    /**
     * Keeps activeProfileId in step with the preference (default 1) and restarts the alert loaders
     * so the lists show the new profile; registered for the fragment's whole life, from onCreate
     * to onDestroy.
     */
    private class PrefsChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
            if ("active_profile_id".equals(key)) {
                activeProfileId = prefs.getInt("active_profile_id", 1);
                restartLoaders();
            }
        }
    }
}
