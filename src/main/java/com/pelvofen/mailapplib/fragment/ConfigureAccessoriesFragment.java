/*
 * Shows a settings list for the selected accessory type by putting toggle, preview and nested rows
 * into one MergeAdapter, whose content depends on that type's WearableDevice options and on
 * capability flags. Clicks are routed by row view id to handlers that either flip a boolean
 * preference or open a dialog fragment. The listener objects held in fields receive each dialog
 * result, write SharedPreferences and refresh the matching row's preview text. Sound and vibration
 * names come from MailProvider through four cursor loaders. Changing the accessory or the number
 * of command slots throws away the adapter and rebuilds every row from preferences.
 */
package com.pelvofen.mailapplib.fragment;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.commonsware.cwac.richedit.RichEditText;
import com.obtetra.intent.IntentHelper;
import com.pelvofen.mailapplib.AppConstants;
import com.pelvofen.mailapplib.AppHelper;
import com.pelvofen.mailapplib.AppHelper.RowViews;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.IapManager;
import com.pelvofen.mailapplib.NotificationHelper;
import com.pelvofen.mailapplib.activity.ChooseVibrationActivity;
import com.pelvofen.mailapplib.activity.EditorActivity;
import com.pelvofen.mailapplib.adapter.AnimatedListAdapter;
import com.pelvofen.mailapplib.commands.CommandMapper;
import com.pelvofen.mailapplib.dialog.AccessoryDialog;
import com.pelvofen.mailapplib.dialog.BackgroundDialog;
import com.pelvofen.mailapplib.dialog.CommandDialog;
import com.pelvofen.mailapplib.dialog.DismissCommandDialog;
import com.pelvofen.mailapplib.dialog.RepeatCountDialog;
import com.pelvofen.mailapplib.dialog.SliderDialog;
import com.pelvofen.mailapplib.dialog.TextDialog;
import com.pelvofen.mailapplib.dialog.VibrationPatternDialog;
import com.pelvofen.mailapplib.logging.Logger;
import com.pelvofen.mailapplib.provider.MailProvider;
import com.pelvofen.mailapplib.provider.MailProvider.WearableDevices;
import com.pelvofen.mailapplib.provider.MailProvider.WearableDevices.WearableDevice;
import com.pelvofen.mailapplib.provider.MailProvider.WearableDevices.WearableDeviceNames;
import com.pelvofen.mailapplib.spam.MediaUtil;
import com.pelvofen.mailapplib.toq.ToqManager;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

/**
 * Implements the loader callbacks itself, so all four LOADER_ ids are handled in onCreateLoader
 * and onLoadFinished. The inner listener and adapter classes are non-static, so they read prefs,
 * accessoryType and the row fields of the enclosing instance directly.
 */
public class ConfigureAccessoriesFragment extends ListFragment
    implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = "ConfigureAccessoriesFragment";
    /**
     * Kept from onCreate only so onActivityCreated can tell a recreation from a first start. When
     * it is non-null, dialog fragments that the FragmentManager restored get their listeners
     * attached again.
     */
    private Bundle savedState;
    /**
     * Guards buildOptionRows against adding every row twice. Callers that want a rebuild clear it
     * and replace optionsAdapter first, as addCommand, removeCommand and AccessoryListener do.
     */
    private boolean optionsBuilt;
    /**
     * Set from the show_current_accessory argument. Together with a capability flag, it decides
     * whether the accessory picker row appears at the top of the list.
     */
    private boolean showCurrentAccessory = false;
    /**
     * Static, so every instance of this fragment shares it. onCreate reassigns it each time from
     * the application context's default preferences.
     */
    private static SharedPreferences prefs;
    /**
     * Used as an index into WearableDevices.devices and compared against fixed numbers throughout.
     * It is resolved in onCreate and replaced when AccessoryListener reports a new choice.
     */
    private int accessoryType;
    /**
     * Root adapter of the list. buildOptionRows appends every row view and nested adapter to it in
     * display order. Rebuild paths replace the instance instead of clearing it.
     */
    private com.commonsware.cwac.merge.MergeAdapter optionsAdapter = new com.commonsware.cwac.merge.MergeAdapter();
    /**
     * Captured in onPrepareOptionsMenu so AccessoryListener can show or hide the add and remove
     * items after the menu exists. It stays null until the menu has been prepared.
     */
    private Menu optionsMenu;

    /**
     * Row views are kept so toggle handlers and dialog listeners can reach the check box or
     * preview text to update. Each is assigned only when its row is built, so some stay null for
     * accessory types that do not build that row.
     */
    private View toRow;
    private View ccRow;
    private View splitLongEmailsRow;
    private View delayRow;
    private View bodyRow;
    private View bodyNRow;
    private View vibrateRow;
    private View vibratePauseRow;
    private View vibrateLengthRow;
    private View vibrateCyclesRow;
    private View commandOnDismissRow;
    private View notificationSizeRow;

    /**
     * One listener per command slot, created in buildOptionRows only for devices that support
     * vibrate-only mode. Each remembers its slot's row id, its preference key and the two nested
     * adapters it refills.
     */
    private CommandListener command1Option;
    private CommandListener command2Option;
    private CommandListener command3Option;
    private CommandListener command4Option;
    private CommandListener command5Option;

    /**
     * alertsCursor holds the alert record with _id 1, and vibrateCursor holds the vibration that
     * record points to. Both are filled in onLoadFinished and read later by launchVibrationChooser
     * and by the vibrate preview.
     */
    private Cursor alertsCursor;
    private Cursor vibrateCursor;

    /**
     * A plain dialog from AppHelper.createInfoDialog, not a DialogFragment. It is tracked apart
     * from activeDialog, and dismissDialogs closes it separately.
     */
    private AlertDialog notesDialog;

    /**
     * Listener instances are final and created once per fragment. restoreDialogListeners hands
     * these same objects to dialogs that the FragmentManager recreated.
     */
    private final Reply1NameListener reply1NameListener = new Reply1NameListener();
    private final Reply2NameListener reply2NameListener = new Reply2NameListener();
    private final Reply3NameListener reply3NameListener = new Reply3NameListener();
    private final Reply4NameListener reply4NameListener = new Reply4NameListener();
    private final Reply5NameListener reply5NameListener = new Reply5NameListener();
    private final BodyNListener bodyNListener = new BodyNListener();

    private final MaxNotificationsListener maxNotificationsListener =
            new MaxNotificationsListener();
    private final NotificationSizeListener notificationSizeListener =
            new NotificationSizeListener();
    private final AccessoryListener accessoryListener = new AccessoryListener();
    private final DelayListener delayListener = new DelayListener();
    private final VibrateLengthListener vibrateLengthListener = new VibrateLengthListener();
    private final DelayPauseListener vibratePauseListener = new DelayPauseListener();
    private final RepeatCountListener repeatCountListener = new RepeatCountListener();
    private final BackgroundImageListener backgroundListener = new BackgroundImageListener();
    private final String dialogBackgroundTag = "dialog_background";

    /**
     * Two-row nested adapters holding the reply name and reply body of each command slot. They
     * stay null unless the device supports vibrate-only. onActivityResult checks the first two for
     * null before using them.
     */
    private ReplyOneAdapter canned1Adapter;
    private ReplyTwoAdapter canned2Adapter;
    private ReplyThreeAdapter canned3Adapter;
    private ReplyFourAdapter canned4Adapter;
    private ReplyFiveAdapter canned5Adapter;

    /**
     * Each id is a class hash code plus an offset of 0 to 3. The activity's LoaderManager runs
     * them, so they share its id space with loaders started by other fragments of that activity.
     */
    private static final int LOADER_SUCCESS_SOUND = ConfigureAccessoriesFragment.class.hashCode();
    private static final int LOADER_FAILURE_SOUND = ConfigureAccessoriesFragment.class.hashCode() + 1;
    private static final int LOADER_ACCESSORY = NotificationSettingsFragment.class.hashCode() + 2;
    private static final int LOADER_VIBRATE = NotificationSettingsFragment.class.hashCode() + 3;

    /**
     * bodyAdapter holds the rows shown under the body toggle. splitAdapter holds the notification
     * rows shown while splitting long emails is on, and is not created for types 3 and 7.
     */
    private BodyOptionsAdapter bodyAdapter;
    private NotificationOptionsAdapter splitAdapter;

    /**
     * Vibration ids kept as strings because they are passed as the _id selection argument of the
     * success and failure loaders. onCreate overwrites these defaults from preferences, and
     * onActivityResult updates them from the picker.
     */
    private String successSound = "2";
    private String failureSound = "4";

    private View contactPhotoRow;
    private View backgroundRow;
    /**
     * The dialog fragment currently shown. Every listener callback clears it after dismissing, and
     * dismissDialogs closes it in onPause.
     */
    private DialogFragment activeDialog;
    /**
     * Fragment tags used both to show these dialogs and to find them again in
     * restoreDialogListeners, so the two uses must stay identical.
     */
    private final String pebbleDialogTag = "dialog_pebble_vibration";
    private final PebbleVibrationListener pebbleListener = new PebbleVibrationListener();
    private View pebblePatternRow;
    private final CommandOnDismissListener commandOnDismissListener = new CommandOnDismissListener();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stored rather than used here, because dialog listeners can only be restored after
        // buildOptionRows has created the command listeners in onActivityCreated.
        savedState = savedInstanceState;

        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey("show_current_accessory")) {
            showCurrentAccessory = bundle.getBoolean("show_current_accessory");
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        // The accessory falls back in three steps: the stored current_accessory, then the type
        // AppHelper.getWearableType reports, then 1. A first run with no preference and -1 from
        // AppHelper therefore ends with type 1.
        accessoryType = prefs.getInt("current_accessory", -1);
        if (accessoryType == -1) {
            accessoryType = AppHelper.getWearableType(getActivity());
            if (accessoryType == -1) {
                accessoryType = 1;
            }
        }

        // Read now so the success and failure loaders started in onActivityCreated query the
        // stored vibration ids instead of the field defaults.
        successSound = prefs.getString("accessory_send_success", "2");
        failureSound = prefs.getString("accessory_send_failure", "4");

        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are not called, and the add
        // and remove command items never appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onPause() {
        // Dismisses both the dialog fragment and the notes dialog each time the fragment pauses,
        // and clears their fields.
        dismissDialogs();
        super.onPause();
    }

    /**
     * After recreation, the FragmentManager restores dialog fragments by tag but without the
     * listener objects they were created with. Each known tag is looked up and the matching field
     * listener is set again. A dialog found for a tag also becomes activeDialog, so if several
     * were present, the last one checked wins. The command listeners must already exist, so this
     * has to run after buildOptionRows.
     */
    @SuppressWarnings("ConstantConditions")
    private void restoreDialogListeners() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        Fragment fragment;
        if ((fragment = fm.findFragmentByTag("DIALOG_TAG_accessory")) != null) {
            activeDialog = (DialogFragment) fragment;
            ((AccessoryDialog) activeDialog).setListener(accessoryListener);
        }
        if ((fragment = fm.findFragmentByTag("DIALOG_TAG_canned_reply")) != null) {
            activeDialog = (DialogFragment) fragment;
            ((TextDialog) activeDialog).setListener(reply1NameListener);
        }
        if ((fragment = fm.findFragmentByTag("DIALOG_TAG_canned_reply2")) != null) {
            activeDialog = (DialogFragment) fragment;
            ((TextDialog) activeDialog).setListener(reply2NameListener);
        }
        if ((fragment = fm.findFragmentByTag("DIALOG_TAG_canned_reply3")) != null) {
            activeDialog = (DialogFragment) fragment;
            ((TextDialog) activeDialog).setListener(reply3NameListener);
        }
        if ((fragment = fm.findFragmentByTag("DIALOG_TAG_canned_reply4")) != null) {
            activeDialog = (DialogFragment) fragment;
            ((TextDialog) activeDialog).setListener(reply4NameListener);
        }
        if ((fragment = fm.findFragmentByTag("DIALOG_TAG_canned_reply5")) != null) {
            activeDialog = (DialogFragment) fragment;
            ((TextDialog) activeDialog).setListener(reply5NameListener);
        }
        if ((fragment = fm.findFragmentByTag("DIALOG_TAG_repeat_count")) != null) {
            activeDialog = (DialogFragment) fragment;
            ((RepeatCountDialog) activeDialog).setListener(repeatCountListener);
        }
        if ((fragment = fm.findFragmentByTag("DIALOG_TAG_delay")) != null) {
            activeDialog = (DialogFragment) fragment;
            ((SliderDialog) activeDialog).setListener(delayListener);
        }
        if ((fragment = fm.findFragmentByTag("DIALOG_TAG_body_n")) != null) {
            activeDialog = (DialogFragment) fragment;
            ((TextDialog) activeDialog).setListener(bodyNListener);
        }
        if ((fragment = fm.findFragmentByTag("DIALOG_TAG_max_notifications")) != null) {
            activeDialog = (DialogFragment) fragment;
            ((TextDialog) activeDialog).setListener(maxNotificationsListener);
        }
        if ((fragment = fm.findFragmentByTag("DIALOG_TAG_notification_size")) != null) {
            activeDialog = (DialogFragment) fragment;
            ((TextDialog) activeDialog).setListener(notificationSizeListener);
        }
        if ((fragment = fm.findFragmentByTag("DIALOG_TAG_command_on_dismiss")) != null) {
            activeDialog = (DialogFragment) fragment;
            ((DismissCommandDialog) activeDialog).setListener(commandOnDismissListener);
        }
        // command1Option to command5Option are only assigned in the vibrate-only branch of
        // buildOptionRows. For other devices they are null when reattached here.
        if ((fragment = fm.findFragmentByTag("DIALOG_TAG_command_1")) != null) {
            activeDialog = (DialogFragment) fragment;
            ((CommandDialog) activeDialog).setListener(command1Option);
        }
        if ((fragment = fm.findFragmentByTag("DIALOG_TAG_command_2")) != null) {
            activeDialog = (DialogFragment) fragment;
            ((CommandDialog) activeDialog).setListener(command2Option);
        }
        if ((fragment = fm.findFragmentByTag("DIALOG_TAG_command_3")) != null) {
            activeDialog = (DialogFragment) fragment;
            ((CommandDialog) activeDialog).setListener(command3Option);
        }
        if ((fragment = fm.findFragmentByTag("DIALOG_TAG_command_4")) != null) {
            activeDialog = (DialogFragment) fragment;
            ((CommandDialog) activeDialog).setListener(command4Option);
        }
        if ((fragment = fm.findFragmentByTag("DIALOG_TAG_command_5")) != null) {
            activeDialog = (DialogFragment) fragment;
            ((CommandDialog) activeDialog).setListener(command5Option);
        }
        if ((fragment = fm.findFragmentByTag(pebbleDialogTag)) != null) {
            activeDialog = (DialogFragment) fragment;
            ((VibrationPatternDialog) activeDialog).setListener(pebbleListener);
        }
        if ((fragment = fm.findFragmentByTag(dialogBackgroundTag)) != null) {
            activeDialog = (DialogFragment) fragment;
            ((BackgroundDialog) activeDialog).setListener(backgroundListener);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView()");
        // Inflated without a parent. Because a custom view is returned, ListFragment needs this
        // layout to contain a ListView with the platform list id for getListView and
        // setListAdapter to work.
        return inflater.inflate(R.layout.list, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        assert actionBar != null;
        actionBar.setTitle(R.string.settings);
        // Rows must exist before the adapter is set and before restoreDialogListeners runs,
        // because that method reuses the command listeners created while building the rows.
        buildOptionRows();
        setListAdapter(optionsAdapter);
        if (savedState != null) {
            restoreDialogListeners();
        }
        // A transparent selector removes the list's pressed highlight from every row.
        getListView().setSelector(android.R.color.transparent);

        // LOADER_VIBRATE is not started here because its query needs vibrateId, which only becomes
        // known once the accessory alert record has loaded.
        LoaderManager loaders = getActivity().getSupportLoaderManager();
        loaders.initLoader(LOADER_SUCCESS_SOUND, null, this);
        loaders.initLoader(LOADER_FAILURE_SOUND, null, this);
        loaders.initLoader(LOADER_ACCESSORY, null, this);
    }

    /**
     * Appends every row to optionsAdapter in display order, with space rows between groups. Which
     * groups appear depends on the device options for accessoryType and on capability flags. For
     * example, a device with supportsVibrateOnly gets the command header, the dismiss command row
     * and one command row per configured slot, followed by the instructions footer. The method
     * returns at once if rows were already built, so callers that want a fresh list reset
     * optionsBuilt and the adapter first.
     */
    private void buildOptionRows() {
        if (optionsBuilt) {
            return;
        }
        optionsBuilt = true;
        View view;
        // accessoryType is used directly as an array index, so it must be within the bounds of
        // WearableDevices.devices.
        WearableDevice device = WearableDevices.devices[accessoryType];

        optionsAdapter.addView(RowViews.createSpaceRow(getActivity()));

        if (showCurrentAccessory && AppConstants.Capabilities.Flags.showAccessoryRow) {
            addAccessoryRow();
            optionsAdapter.addView(RowViews.createSpaceRow(getActivity()));
        }

        if (device.options.supportsReply) {
            addClearAlertsRow();
            optionsAdapter.addView(RowViews.createSpaceRow(getActivity()));
        }

        if (AppConstants.Capabilities.Flags.showDelayRow) {
            addDelayRow();
            optionsAdapter.addView(RowViews.createSpaceRow(getActivity()));
        }

        // When this flag is off, devices that support sound get the detailed length, pause and
        // cycles rows, or the single pattern row for type 3. When it is on, one vibration row
        // opens the chooser instead, and its preview comes from the vibrate loader.
        if (!AppConstants.Capabilities.NotificationRowFlags.showVibrateRow) {
            if (device.options.supportsSound) {
                addVibrateRows();
                optionsAdapter.addView(RowViews.createSpaceRow(getActivity()));
            }
        } else {
            addVibrateRow();
        }

        optionsAdapter.addView(RowViews.createSpaceRow(getActivity()));
        addEmailRows();

        if (device.options.useDefault) {
            optionsAdapter.addView(RowViews.createSpaceRow(getActivity()));
            view = RowViews.createHeaderView(getActivity(), R.string.background_options);
            optionsAdapter.addView(view, false);
            addContactPhotoRows();
        }

        if (device.options.supportsVibrateOnly) {
            // The number of command slots defaults to the device's vibrateCount until the add or
            // remove menu item stores a value. addCommand and removeCommand only change it while
            // it stays between 0 and 5.
            int numCommands = prefs.getInt("accessory_num_commands",
                    device.options.vibrateCount);

            // Each slot gets a two-row adapter for its own reply name and body, and a ten-row
            // adapter covering all five slots' name and body rows. addCommandRow and
            // CommandListener pick which one to fill from the accessory type.
            canned1Adapter = new ReplyOneAdapter(getActivity(), new ArrayList<Integer>(2));
            canned2Adapter = new ReplyTwoAdapter(getActivity(), new ArrayList<Integer>(2));
            canned3Adapter = new ReplyThreeAdapter(getActivity(), new ArrayList<Integer>(2));
            canned4Adapter = new ReplyFourAdapter(getActivity(), new ArrayList<Integer>(2));
            canned5Adapter = new ReplyFiveAdapter(getActivity(), new ArrayList<Integer>(2));

            CannedRepliesAdapter compound1Adapter =
                    new CannedRepliesAdapter(getActivity(), new ArrayList<Integer>(10));
            CannedRepliesAdapter compound2Adapter =
                    new CannedRepliesAdapter(getActivity(), new ArrayList<Integer>(10));
            CannedRepliesAdapter compound3Adapter =
                    new CannedRepliesAdapter(getActivity(), new ArrayList<Integer>(10));
            CannedRepliesAdapter compound4Adapter =
                    new CannedRepliesAdapter(getActivity(), new ArrayList<Integer>(10));
            CannedRepliesAdapter compound5Adapter =
                    new CannedRepliesAdapter(getActivity(), new ArrayList<Integer>(10));

            // Listeners are created before the rows and bound to the same adapters each row uses.
            // The objects stored in these fields are the ones restoreDialogListeners attaches
            // after a recreation.
            command1Option = new CommandListener(R.id.command_1, "command1",
                    canned1Adapter, compound1Adapter);
            command2Option = new CommandListener(R.id.command_2, "command2",
                    canned2Adapter, compound2Adapter);
            command3Option = new CommandListener(R.id.command_3, "command3",
                    canned3Adapter, compound3Adapter);
            command4Option = new CommandListener(R.id.command_4, "command4",
                    canned4Adapter, compound4Adapter);
            command5Option = new CommandListener(R.id.command_5, "command5",
                    canned5Adapter, compound5Adapter);

            optionsAdapter.addView(RowViews.createSpaceRow(getActivity()));
            view = RowViews.createHeaderView(getActivity(), R.string.watch_commands);
            optionsAdapter.addView(view, false);

            if (AppConstants.Capabilities.Flags.showCommandNotes) {
                addCommandNotesRow();
            }

            addCommandOnDismissRow();

            // Slots are added in order while numCommands reaches each threshold, so with
            // numCommands 3 the rows for commands 1, 2 and 3 appear. The values 0, 9, 2, 3 and 6
            // passed below are each slot's command when no preference is stored for it.
            if (numCommands >= 1) {
                optionsAdapter.addView(RowViews.createSpaceRow(getActivity()));
                addCommandRow(
                        canned1Adapter,
                        compound1Adapter,
                        "command1",
                        0,
                        R.string.command_1,
                        R.id.command_1);
            }

            if (numCommands >= 2) {
                optionsAdapter.addView(RowViews.createSpaceRow(getActivity()));
                addCommandRow(
                        canned2Adapter,
                        compound2Adapter,
                        "command2",
                        9,
                        R.string.command_2,
                        R.id.command_2);
            }
            if (numCommands >= 3) {
                optionsAdapter.addView(RowViews.createSpaceRow(getActivity()));
                addCommandRow(
                        canned3Adapter,
                        compound3Adapter,
                        "command3",
                        2,
                        R.string.command_3,
                        R.id.command_3);
            }
            if (numCommands >= 4) {
                optionsAdapter.addView(RowViews.createSpaceRow(getActivity()));
                addCommandRow(
                        canned4Adapter,
                        compound4Adapter,
                        "command4",
                        3,
                        R.string.command_4,
                        R.id.command_4);
            }
            if (numCommands >= 5) {
                optionsAdapter.addView(RowViews.createSpaceRow(getActivity()));
                addCommandRow(
                        canned5Adapter,
                        compound5Adapter,
                        "command5",
                        6,
                        R.string.command_5,
                        R.id.command_5);
            }
            // The footer under the command rows shows the device's commandInstructions resource.
            int res = device.commandInstructions;
            view = RowViews.createFooterView(getActivity(), res);
            optionsAdapter.addView(view, false);
        } else if (accessoryType == 3) {
            optionsAdapter.addView(addCannedBodyRow(R.id.canned_reply1, "accessory_action1_data",
                    128));
            optionsAdapter.addView(RowViews.createSpaceRow(getActivity()));
            optionsAdapter.addView(addCannedBodyRow(R.id.canned_reply2, "accessory_action2_data",
                    129));
        }

        optionsAdapter.addView(RowViews.createSpaceRow(getActivity()));

        if (device.options.supportsNotifications) {
            addVibrateOnCommandRow();
        }

        if (device.options.supportsVibrate) {
            optionsAdapter.addView(RowViews.createSpaceRow(getActivity()));
            addConfirmationRow();
        }

        // Only type 7 gets the stack commands toggle, the same type for which onPrepareOptionsMenu
        // shows the add and remove items.
        if (accessoryType == 7) {
            addStackCommandsRow();
        }

        optionsAdapter.addView(RowViews.createBigSpaceRow(getActivity()));

        // The rebuild paths in addCommand, removeCommand and AccessoryListener also set the new
        // adapter on the ListView directly after calling this.
        setListAdapter(optionsAdapter);
    }

    private View stackCommandsRow;

    /**
     * Builds the toggle row for type 7 and keeps it in stackCommandsRow so toggleStackCommands can
     * flip its check box.
     */
    private void addStackCommandsRow() {
        stackCommandsRow = RowViews
                .createToggleRow(getActivity(), R.string.stack_commands, R.string.hint_stack_commands);
        stackCommandsRow.setId(R.id.stack_commands);
        boolean isEnabled = prefs.getBoolean("stack_commands", false);
        CompoundButton chk = (CompoundButton) stackCommandsRow
                .findViewById(R.id.chk);
        chk.setChecked(isEnabled);
        optionsAdapter.addView(stackCommandsRow, true);
    }

    /**
     * Shows the current accessory's name and icon from WearableDeviceNames. Its id routes taps to
     * the accessory picker dialog.
     */
    private void addAccessoryRow() {
        int deviceName = WearableDeviceNames.getDeviceName(accessoryType);
        View view = getActivity().getLayoutInflater().inflate(R.layout.row_icon_text3, null);
        view.setId(R.id.accessory);
        ImageView img = (ImageView) view.findViewById(R.id.img_icon);
        img.setImageResource(WearableDeviceNames.getDeviceIcon(accessoryType));
        TextView txt1 = (TextView) view.findViewById(R.id.txt1);
        txt1.setText(R.string.accessory);
        TextView txt2 = (TextView) view.findViewById(R.id.txt2);
        txt2.setText(deviceName);
        RowViews.createHeaderView(getActivity(), R.string.email);
        optionsAdapter.addView(view, true);
    }

    /**
     * Tapping this row runs onClearAlertsClicked, which acts only for accessory types 1 and 0.
     */
    private void addClearAlertsRow() {
        View view;

        view = RowViews.createHeaderView(getActivity(), R.string.email);

        view = RowViews.createTextRow(getActivity(), R.string.clear_alerts, R.string.hint_clear_alerts);
        view.setId(R.id.clear_alerts);
        optionsAdapter.addView(view, true);
    }

    private void addVibrateRow() {
        View row;

        // The preview starts empty and is filled by onLoadFinished once the vibrate loader has a
        // result.
        row = RowViews.createTextPreviewRow(getActivity(), R.string.vibration, "", R.string.hint_vibration);
        vibrateRow = row;
        vibrateRow.setId(R.id.vibrate);

        optionsAdapter.addView(vibrateRow, true);
    }

    private void addDelayRow() {
        View row;

        // Stored in milliseconds and shown in whole seconds. Integer division drops the remainder,
        // so 3500 shows as 3 secs, and any value below 1000 shows None.
        int delay = prefs.getInt("delay", 0);

        delay /= 1000;
        String value;
        if (delay > 0) {
            value = getResources().getQuantityString(R.plurals.secs, delay, delay);
        } else {
            value = "None";
        }

        row = RowViews
                .createTextPreviewRow(getActivity(), R.string.delay, value, R.string.hint_delay);
        delayRow = row;
        delayRow.setId(R.id.delay);

        optionsAdapter.addView(delayRow, true);
    }

    private void addEmailRows() {
        RowViews.createHeaderView(getActivity(), R.string.email);

        addToRow();
        addCcRow();
        addBodyRows();
    }

    /**
     * The check box starts from the to preference, and toggleTo flips the box and the preference
     * together.
     */
    private void addToRow() {
        toRow = RowViews.createToggleRow(getActivity(), R.string.include_to, R.string.hint_include_to);
        toRow.setId(R.id.to);
        CompoundButton chk = (CompoundButton) toRow.findViewById(R.id.chk);
        chk.setChecked(prefs.getBoolean("to", false));

        optionsAdapter.addView(toRow, true);
    }

    private void addCcRow() {
        ccRow = RowViews.createToggleRow(getActivity(), R.string.include_cc, R.string.hint_include_cc);
        ccRow.setId(R.id.cc);
        CompoundButton chk = (CompoundButton) ccRow.findViewById(R.id.chk);
        chk.setChecked(prefs.getBoolean("cc", false));

        optionsAdapter.addView(ccRow, true);
    }

    /**
     * Adds the body toggle and the nested rows that depend on it. bodyAdapter shows the character
     * limit row and, for types other than 3 and 7, the split toggle. splitAdapter shows its four
     * notification rows only when both body and split_long_emails are on. For example, body on
     * with split off gives the body_n and split rows but an empty splitAdapter.
     */
    private void addBodyRows() {
        boolean include;

        include = prefs.getBoolean("body", true);
        bodyRow = RowViews
                .createToggleRow(getActivity(), R.string.include_body, R.string.hint_include_body);
        bodyRow.setId(R.id.body);

        CompoundButton chk = (CompoundButton) bodyRow.findViewById(R.id.chk);
        chk.setChecked(prefs.getBoolean("body", include));

        optionsAdapter.addView(bodyRow, true);

        if (accessoryType != 3) {
            // The ArrayList size is only an initial capacity. refill alone decides how many items
            // the adapter holds.
            bodyAdapter = new BodyOptionsAdapter(getActivity(), new ArrayList<Integer>(2));
        } else {
            bodyAdapter = new BodyOptionsAdapter(getActivity(), new ArrayList<Integer>(1));
        }
        bodyAdapter.refill(include, false);
        optionsAdapter.addAdapter(bodyAdapter);

        // add special rows for email
        if (accessoryType != 3 && accessoryType != 7) {
            boolean splitLongEmails = prefs.getBoolean("split_long_emails", false);
            splitAdapter = new NotificationOptionsAdapter(getActivity(), new ArrayList<Integer>(2));
            // attachSplitAdapter assigns the same instance to the fragment's splitAdapter field
            // again and notifies the body adapter. toggleBody and toggleSplitLongEmails then
            // refill this instance.
            bodyAdapter.attachSplitAdapter(splitAdapter);
            splitAdapter.refill(include && splitLongEmails, false);
            optionsAdapter.addAdapter(splitAdapter);
        }
    }

    /**
     * Type 3 gets one pattern picker instead of separate length, pause and cycles rows.
     */
    private void addVibrateRows() {
        if (accessoryType != 3) {
            addVibrateLengthRow();
            addVibratePauseRow();
            addVibrateCyclesRow();
        } else {
            addPebblePatternRow();
        }
    }

    private void addVibrateLengthRow() {
        View row;

        // The 500 ms default shows as 0.5 through the float plural. Quantity 2 is passed as a
        // constant, so the plural form does not follow the value.
        int vibrate = prefs.getInt("vibrate", 500);
        float secs = vibrate / 1000f;
        String value = getResources().getQuantityString(R.plurals.secs_float, 2, secs);

        row = RowViews.createTextPreviewRow(getActivity(), R.string.vibrate_length, value,
                R.string.hint_vibrate_length);
        vibrateLengthRow = row;
        vibrateLengthRow.setId(R.id.vibrate_on);

        optionsAdapter.addView(vibrateLengthRow, true);
    }

    private void addVibratePauseRow() {
        View row;

        int resId = R.string.hint_vibrate_pause;
        int nameId = R.string.vibrate_pause;
        // Uses the same 500 ms default as the length. format_secs receives seconds as a float, so
        // 1500 is formatted from 1.5.
        int pause = prefs.getInt("pause", 500);
        String formatStr = getString(R.string.format_secs);
        String delay = String.format(formatStr, pause / 1000f);

        row = RowViews.createTextPreviewRow(getActivity(), nameId, delay, resId);
        vibratePauseRow = row;
        vibratePauseRow.setId(R.id.vibrate_pause);
        optionsAdapter.addView(vibratePauseRow, true);
    }

    private void addVibrateCyclesRow() {
        View row;

        // Defaults to 3 cycles. A value of -1 is shown with the infinite label, matching what
        // RepeatCountListener writes and displays.
        int cycles = prefs.getInt("cycles", 3);

        String value = "" + cycles;
        if (cycles == -1) {
            value = getString(R.string.infinite);
        }

        row = RowViews.createTextPreviewRow(getActivity(), R.string.vibrate_cycles, value,
                R.string.hint_vibrate_cycles);
        vibrateCyclesRow = row;
        vibrateCyclesRow.setId(R.id.vibrate_repeat_count);
        optionsAdapter.addView(vibrateCyclesRow, true);
    }

    /**
     * The preview is the label resource NotificationHelper.styleLabelRes gives for the stored
     * pattern index, which is 0 when nothing is stored. The pattern listener updates the
     * preference and the preview with the same mapping.
     */
    private void addPebblePatternRow() {
        int style = prefs.getInt("accessory_pebble_vibration_pattern", 0);
        int nameId = R.string.vibration_pattern;
        int hintId = R.string.hint_vibration_pattern;
        String preview = getString(NotificationHelper.styleLabelRes(style));

        pebblePatternRow = RowViews.createTextPreviewRow(getActivity(), nameId, preview, hintId);
        pebblePatternRow.setId(R.id.pebble_vibration_pattern);
        optionsAdapter.addView(pebblePatternRow, true);
    }

    /**
     * Builds one command slot row from the value stored under label, or defaultCommand when
     * absent, taking name, hint and icon from CommandMapper. Both nested adapters are then
     * appended right after the row. Only value 2 expands nested rows: the two-row adapter for most
     * types, or the ten-row compound adapter for type 7. Any other value empties the main adapter
     * and leaves the compound one empty.
     */
    private void addCommandRow(
            AnimatedListAdapter<Integer> mainCommands,
            AnimatedListAdapter<Integer> compoundCommands, String label, int defaultCommand,
            int nameString, int resourceId) {
        int value = prefs.getInt(label, defaultCommand);
        String name = getString(CommandMapper.commandName(value));
        int hintRes = CommandMapper.commandHintName(value);
        int imgRes = CommandMapper.commandMenuIcon(value);

        // Inflated against the list view with attachToRoot false, so the row's layout parameters
        // resolve without the row being added to the list. The merge adapter holds it instead.
        View commandRow = getActivity().getLayoutInflater()
                .inflate(R.layout.row_text_preview_icon, getListView(), false);

        TextView tv = (TextView) commandRow.findViewById(R.id.txt);
        tv.setText(nameString);

        tv = (TextView) commandRow.findViewById(R.id.txt_preview);
        tv.setText(name);

        tv = (TextView) commandRow.findViewById(R.id.txt_hint);
        tv.setVisibility(View.VISIBLE);
        tv.setText(hintRes);

        ImageView iv = (ImageView) commandRow.findViewById(R.id.img_icon);
        iv.setBackgroundResource(R.drawable.bg_image);
        iv.setImageResource(imgRes);
        iv.setVisibility(View.VISIBLE);

        // The row id equals the slot id its CommandListener carries. onListItemClick uses that id
        // to pick the slot, and onCommand uses it to find the row again.
        commandRow.setId(resourceId);
        optionsAdapter.addView(commandRow, true);
        optionsAdapter.addAdapter(mainCommands);
        optionsAdapter.addAdapter(compoundCommands);
        if (value == 2) {
            if (accessoryType != 7) {
                mainCommands.refill(true, false);
            } else {
                compoundCommands.refill(true, false);
            }
        } else {
            mainCommands.refill(false, false);
        }
    }

    /**
     * Tapping the command_notes row opens showNotes, which shows the device's notes body.
     */
    private void addCommandNotesRow() {
        View view;

        view = RowViews.createHeaderView(getActivity(), R.string.command_notes);

        view = RowViews.createTextRow(getActivity(), R.string.command_notes, R.string.hint_command_notes);
        view.setId(R.id.command_notes);
        optionsAdapter.addView(view, true);
    }

    /**
     * Builds the preview row for a reply name stored under label, falling back to defaultValue.
     * Nested adapters call this from getView, so every refresh builds a new row showing the
     * current preference.
     */
    private View addCannedReplyRow(String label, String defaultValue, int id) {
        String name = prefs.getString(label, defaultValue);
        int nameId = R.string.reply_name;
        int hintId = R.string.hint_reply_name;
        View row = RowViews.createTextPreviewRow(getActivity(), nameId, name, hintId);
        row.setId(id);

        return row;
    }

    /**
     * Builds a row with a read-only rich text view showing the stored HTML body. Tapping the text
     * opens EditorActivity with the current text. The result comes back to onActivityResult under
     * requestCode, which must be one of 128 to 132 to be saved under its data key.
     */
    private View addCannedBodyRow(int id, final String label, final int requestCode) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.row_body, null);

        view.setId(id);
        TextView txt = (TextView) view.findViewById(R.id.txt);
        txt.setText(R.string.canned_reply);
        txt = (TextView) view.findViewById(R.id.txt_hint);
        txt.setText(R.string.hint_canned_reply);

        RichEditText body = (RichEditText) view.findViewById(R.id.edt);
        body.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read at click time, not when the row was built, so the editor receives any body
                // saved since then.
                String value = prefs.getString(label, "");
                Bundle bundle = new Bundle();
                bundle.putString("text", value);
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(getActivity(), EditorActivity.class));
                intent.putExtras(bundle);
                startActivityForResult(intent, requestCode);
            }
        });

        // Focus is turned off so a tap reaches the click listener instead of starting inline
        // editing. Changes are made only in the editor activity.
        body.setFocusable(false);
        body.setFocusableInTouchMode(false);
        body.setText(AppHelper.fromHtml(prefs.getString(label, "")));

        return view;
    }

    private View vibrateOnCommandRow;

    /**
     * Adds the vibrate-on-command toggle followed by the success and failure sound rows, which are
     * present only while the toggle is on.
     */
    private void addVibrateOnCommandRow() {
        boolean vibrate = prefs.getBoolean("accessory_vibrate_on_send", true);
        vibrateOnCommandRow = RowViews.createToggleRow(getActivity(), R.string.vibrate_on_command,
                R.string.hint_vibrate_on_command);
        CompoundButton chk = (CompoundButton) vibrateOnCommandRow.findViewById(R.id.chk);
        chk.setChecked(vibrate);

        vibrateOnCommandRow.setId(R.id.vibrate_on_command);
        optionsAdapter.addView(vibrateOnCommandRow, true);

        // Starts empty and is filled without animation when the preference is on. The row contents
        // come from successCursor and failureCursor when the rows are drawn.
        successFailureAdapter = new SuccessFailureAdapter(getActivity(), new ArrayList<Integer>(2));
        if (vibrate) {
            successFailureAdapter.refill(true, false);
        }
        optionsAdapter.addAdapter(successFailureAdapter);
    }

    private void addConfirmationRow() {
        boolean confirmation = prefs.getBoolean("confirmation_notification", true);

        View view = RowViews.createToggleRow(getActivity(), R.string.confirmation_notification,
                R.string.hint_confirmation_notification);
        CompoundButton chk = (CompoundButton) view.findViewById(R.id.chk);
        chk.setChecked(confirmation);
        view.setId(R.id.confirmation_notification);
        optionsAdapter.addView(view, true);
    }

    private SuccessFailureAdapter successFailureAdapter;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu resource holds the add and remove items, which onPrepareOptionsMenu shows only
        // for type 7.
        inflater.inflate(R.menu.fragment_configure_accessories, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        optionsMenu = menu;
        // Reads the stored accessory, not the field, to decide whether the add and remove items
        // are visible. Only type 7 shows them.
        int val = prefs.getInt("current_accessory", -1);
        if (val == 7) {
            showMenuItems(menu);
        } else {
            hideMenuItems(menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home button finishes the whole activity. Unknown items return false so other
        // handlers can take them.
        if (id == android.R.id.home) {
            finishActivity();
            return true;
        } else if (id == R.id.menu_add) {
            addCommand();
            return true;
        } else if (id == R.id.menu_sub) {
            removeCommand();
            return true;
        }
        return false;
    }

    private void showMenuItems(Menu menu) {
        menu.findItem(R.id.menu_add).setVisible(true);
        menu.findItem(R.id.menu_sub).setVisible(true);
    }

    private void hideMenuItems(Menu menu) {
        menu.findItem(R.id.menu_add).setVisible(false);
        menu.findItem(R.id.menu_sub).setVisible(false);
    }

    private void finishActivity() {
        getActivity().finish();
    }

    /**
     * Raises the stored slot count by one while it is below 5, then rebuilds the whole list so the
     * new command row appears. At 5 nothing happens and no toast is shown. For example, a stored 3
     * becomes 4, and rows for commands 1 to 4 are built.
     */
    private void addCommand() {
        WearableDevice device = WearableDevices.devices[accessoryType];
        int numCommands = prefs
                .getInt("accessory_num_commands", device.options.vibrateCount);
        if (numCommands < 5) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("accessory_num_commands", numCommands + 1).apply();
            optionsBuilt = false;
            // A new MergeAdapter is needed because the old one already holds the previous rows,
            // and optionsBuilt is reset so buildOptionRows does not return early.
            optionsAdapter = new com.commonsware.cwac.merge.MergeAdapter();
            buildOptionRows();
            getListView().setAdapter(optionsAdapter);
            IntentHelper.showToast(getActivity(), "Added command", Toast.LENGTH_SHORT);
        }
    }

    /**
     * Lowers the stored slot count by one while it is at least 1 and rebuilds the list. At 0
     * nothing changes and no toast appears.
     */
    private void removeCommand() {
        WearableDevice device = WearableDevices.devices[accessoryType];
        int numCommands = prefs
                .getInt("accessory_num_commands", device.options.vibrateCount);
        if (numCommands >= 1) {
            prefs.edit().putInt("accessory_num_commands", numCommands - 1)
                    .apply();
            optionsBuilt = false;
            optionsAdapter = new com.commonsware.cwac.merge.MergeAdapter();
            buildOptionRows();
            getListView().setAdapter(optionsAdapter);
            IntentHelper.showToast(getActivity(), "Removed command", Toast.LENGTH_SHORT);
        }
    }

    /**
     * Dispatches on the clicked row's view id, which every selectable row gets when it is built.
     * Rows inside nested adapters carry ids too, so a tap on a body_n or command_success row
     * reaches its handler. Headers are added as disabled views and never arrive here. Any id
     * outside this chain fails the assertion.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        int res = v.getId();
        if (res == R.id.accessory) {
            onAccessoryClicked();
        } else if (res == R.id.clear_alerts) {
            onClearAlertsClicked();
        } else if (res == R.id.command_notes) {
            showNotes();
        } else if (res == R.id.command_on_dismiss) {
            pickCommandOnDismiss();
        } else if (res == R.id.command_1) {
            pickCommand1();
        } else if (res == R.id.command_2) {
            pickCommand2();
        } else if (res == R.id.command_3) {
            pickCommand3();
        } else if (res == R.id.command_4) {
            pickCommand4();
        } else if (res == R.id.command_5) {
            pickCommand5();
        } else if (res == R.id.delay) {
            editDelay();
        } else if (res == R.id.vibrate) {
            launchVibrationChooser();
        } else if (res == R.id.to) {
            toggleTo();
        } else if (res == R.id.cc) {
            toggleCc();
        } else if (res == R.id.body) {
            toggleBody();
        } else if (res == R.id.body_n) {
            editBodyN();
        } else if (res == R.id.show_contact_photo) {
            toggleContactPhoto();
        } else if (res == R.id.background_image) {
            pickBackground();
        } else if (res == R.id.split_long_emails) {
            toggleSplitLongEmails();
        } else if (res == R.id.max_notifications) {
            editMaxNotifications();
        } else if (res == R.id.notification_size) {
            editNotificationSize();
        } else if (res == R.id.notification_reverse) {
            toggleNotificationReverse(v);
        } else if (res == R.id.notification_annotate) {
            toggleNotificationAnnotate(v);
        } else if (res == R.id.vibrate_on) {
            editVibrateLength();
        } else if (res == R.id.vibrate_pause) {
            editVibratePause();
        } else if (res == R.id.pebble_vibration_pattern) {
            pickPebblePattern();
        } else if (res == R.id.confirmation_notification) {
            toggleConfirmation(v);
        } else if (res == R.id.vibrate_repeat_count) {
            editVibrateCycles();
        } else if (res == R.id.canned_reply_name1) {
            editCannedReplyName1();
        } else if (res == R.id.canned_reply_name2) {
            editCannedReplyName2();
        } else if (res == R.id.canned_reply_name3) {
            editCannedReplyName3();
        } else if (res == R.id.canned_reply_name4) {
            editCannedReplyName4();
        } else if (res == R.id.canned_reply_name5) {
            editCannedReplyName5();
        } else if (res == R.id.vibrate_on_command) {
            toggleVibrateOnCommand();
        } else if (res == R.id.command_success) {
            pickSuccessSound();
        } else if (res == R.id.command_failure) {
            pickFailureSound();
        } else if (res == R.id.stack_commands) {
            toggleStackCommands();
        } else {
            Assert.assertTrue(false);
        }
    }

    /**
     * Opens the name dialog prefilled with the stored name or its default. Its tag is one
     * restoreDialogListeners knows, so reply1NameListener is attached again after recreation.
     */
    private void editCannedReplyName1() {
        String name = prefs
                .getString("accessory_action1_name", getString(
                        R.string.canned_reply_name1));
        showTextDialog("DIALOG_TAG_canned_reply", getString(R.string.reply_name),
                name, "", 0, false, reply1NameListener);
    }

    private void editCannedReplyName2() {
        String name = prefs
                .getString("accessory_action2_name", getString(
                        R.string.canned_reply_name2));
        showTextDialog("DIALOG_TAG_canned_reply2", getString(R.string.reply_name),
                name, "", 0, false, reply2NameListener);
    }

    private void editCannedReplyName3() {
        String name = prefs
                .getString("accessory_action3_name", getString(
                        R.string.canned_reply_name3));
        showTextDialog("DIALOG_TAG_canned_reply3", getString(R.string.reply_name),
                name, "", 0, false, reply3NameListener);
    }

    private void editCannedReplyName4() {
        String name = prefs
                .getString("accessory_action4_name", getString(
                        R.string.canned_reply_name4));
        showTextDialog("DIALOG_TAG_canned_reply4", getString(R.string.reply_name),
                name, "", 0, false, reply4NameListener);
    }

    private void editCannedReplyName5() {
        String name = prefs
                .getString("accessory_action5_name", getString(
                        R.string.canned_reply_name5));
        showTextDialog("DIALOG_TAG_canned_reply5", getString(R.string.reply_name),
                name, "", 0, false, reply5NameListener);
    }

    /**
     * Request codes 256 and 257 tell onActivityResult which of the two sound preferences a picker
     * result belongs to.
     */
    private void pickSuccessSound() {
        String id = prefs.getString("accessory_send_success", "2");
        launchVibrationPicker(256, id);
    }

    private void pickFailureSound() {
        String id = prefs.getString("accessory_send_failure", "4");
        launchVibrationPicker(257, id);
    }

    /**
     * Takes the check box, not the preference, as the current state, then stores and shows the
     * inverse. The other toggle handlers here follow the same pattern.
     */
    private void toggleStackCommands() {
        CompoundButton chk = (CompoundButton) stackCommandsRow.findViewById(R.id.chk);
        boolean retval = !chk.isChecked();

        prefs.edit().putBoolean("stack_commands", retval).apply();

        chk.setChecked(retval);
    }

    /**
     * Opens ChooseVibrationActivity with the given vibration id. The id and alert_type extras are
     * fixed at -1, unlike launchVibrationChooser, which passes the alert record's values.
     */
    private void launchVibrationPicker(int requestCode, String id) {
        Intent intent = new Intent();

        intent.setComponent(
                new ComponentName(getActivity().getApplicationContext(), ChooseVibrationActivity.class));

        Bundle bundle = new Bundle();
        bundle.putString("vibrate_id", id);
        bundle.putString("id", "-1");
        bundle.putInt("alert_type", -1);
        bundle.putInt("vibrate_on_sound", 1);
        intent.putExtras(bundle);

        startActivityForResult(intent, requestCode);
    }

    private void onAccessoryClicked() {
        showAccessoryDialog();
    }

    /**
     * Type 1 clears through ClearAlertsTask off the main thread and shows a toast with its status
     * afterwards. Type 0 clears directly. Other types do nothing.
     */
    private void onClearAlertsClicked() {
        if (accessoryType == 1) {
            new ClearAlertsTask().execute();
        } else if (accessoryType == 0) {
            clearAlerts();
        }
    }

    /**
     * Deletes everything through the manager singleton and shows the cleared toast without
     * checking any result.
     */
    private void clearAlerts() {
        ToqManager manager = ToqManager.getInstance(getActivity().getApplicationContext());
        manager.deleteAll();
        Toast.makeText(getActivity(), R.string.cleared, Toast.LENGTH_SHORT).show();
    }

    /**
     * The notes text is the device's notesBody resource. The dialog is kept in notesDialog so
     * dismissDialogs can close it.
     */
    private void showNotes() {
        WearableDevice device = WearableDevices.devices[accessoryType];
        int res = device.notesBody;
        notesDialog =
                AppHelper.createInfoDialog(getActivity(), getString(R.string.sony_notes_title), getString(res));
    }

    private void editDelay() {
        int delay = prefs.getInt("delay", 0);
        // delay is in milliseconds
        delay /= 1000;
        // The slider works in whole seconds with a maximum of 10, so a stored 4000 ms opens it at
        // 4. DelayListener converts back by multiplying by 1000.
        showDelayDialog(getString(R.string.delay), 10, delay, delayListener);
    }

    private void toggleTo() {
        CompoundButton chk = (CompoundButton) toRow.findViewById(R.id.chk);

        boolean retval = !chk.isChecked();
        prefs.edit().putBoolean("to", retval).apply();

        chk.setChecked(retval);
    }

    private void toggleCc() {
        CompoundButton chk = (CompoundButton) ccRow.findViewById(R.id.chk);

        boolean retval = !chk.isChecked();
        prefs.edit().putBoolean("cc", retval).apply();

        chk.setChecked(retval);
    }

    /**
     * Shows or hides the body's nested rows with the slide animation, and the notification rows
     * only when splitting is also on. With body turned on and split_long_emails true, splitAdapter
     * gets all four rows. Turning body off empties both adapters.
     */
    private void toggleBody() {
        CompoundButton chk = (CompoundButton) bodyRow.findViewById(R.id.chk);
        boolean retval = !chk.isChecked();
        prefs.edit().putBoolean("body", retval).apply();
        bodyAdapter.refill(retval, true);

        boolean isSplit = prefs.getBoolean("split_long_emails", false);
        if (null != splitAdapter) {
            // splitAdapter is not created for types 3 and 7, which have no split rows.
            splitAdapter.refill(retval & isSplit, true);
        }

        chk.setChecked(retval);
    }

    private void editBodyN() {
        // -1 is what buildBodyNRow displays as all. Ticking the show entire message checkbox in
        // the dialog makes BodyNListener store -1. Input type 2 is the platform's number class.
        int value = prefs.getInt("body_n", -1);
        int resId = R.string.number_characters_preview;
        showTextDialog("DIALOG_TAG_body_n", getString(resId),
                Integer.toString(value), "",
                2, true, bodyNListener);
    }

    /**
     * The dialog opens with empty text rather than the current value. MaxNotificationsListener
     * stores and shows whatever valid number is entered.
     */
    private void editMaxNotifications() {
        int resId = R.string.number_of_notifications;
        showTextDialog("DIALOG_TAG_max_notifications", getString(resId),
                "", "", 2, false, maxNotificationsListener);
    }

    private void editNotificationSize() {
        int resId = R.string.number_of_characters;
        showTextDialog("DIALOG_TAG_notification_size", getString(resId),
                "", "", 2, false, notificationSizeListener);
    }

    /**
     * This row is reachable only while it is shown, which is when body is on, so bodyAdapter is
     * refilled with true. splitLongEmailsRow is the row BodyOptionsAdapter built most recently.
     */
    private void toggleSplitLongEmails() {
        CompoundButton chk = (CompoundButton) splitLongEmailsRow.findViewById(R.id.chk);
        boolean retval = !chk.isChecked();
        prefs.edit().putBoolean("split_long_emails", retval).apply();
        splitAdapter.refill(retval, true);
        bodyAdapter.refill(true, false);

        chk.setChecked(retval);
    }

    /**
     * Converted to tenths of a second for the slider, whose maximum of 100 equals 10 seconds. A
     * stored 500 ms becomes 0.5 s and then 5. VibrateLengthListener reverses this, so slider 7
     * stores 700 ms.
     */
    private void editVibrateLength() {
        double tenths = prefs.getInt("vibrate", 500);
        tenths /= 1000; // convert to seconds
        tenths *= 10.0;
        showDelayDialog(getString(R.string.vibrate_length), 100, (int) tenths, vibrateLengthListener);
    }

    /**
     * Uses the same tenths conversion as the length, so a stored 1200 ms opens the slider at 12.
     */
    private void editVibratePause() {
        double tenths = prefs.getInt("pause", 500);
        tenths /= 1000;
        tenths *= 10.0;
        showDelayDialog(getString(R.string.vibrate_pause), 100, (int) tenths, vibratePauseListener);
    }

    /**
     * Takes the clicked view because these rows live in NotificationOptionsAdapter and are not
     * kept in fields.
     */
    private void toggleNotificationReverse(View v) {
        CompoundButton chk = (CompoundButton) v.findViewById(R.id.chk);
        boolean retval = !chk.isChecked();
        prefs.edit().putBoolean("notification_reverse", retval).apply();
        chk.setChecked(retval);
    }

    private void toggleNotificationAnnotate(View v) {
        CompoundButton chk = (CompoundButton) v.findViewById(R.id.chk);
        boolean retval = !chk.isChecked();
        prefs.edit().putBoolean("notification_annotate", retval).apply();
        chk.setChecked(retval);
    }

    private void pickPebblePattern() {
        showPebbleDialog();
    }

    private void editVibrateCycles() {
        showRepeatDialog(repeatCountListener);
    }

    private void toggleConfirmation(View v) {
        CompoundButton chk = (CompoundButton) v.findViewById(R.id.chk);
        boolean retval = !chk.isChecked();
        prefs.edit().putBoolean("confirmation_notification", retval).apply();
        chk.setChecked(retval);
    }

    private void pickCommandOnDismiss() {
        showCommandOnDismissDialog(commandOnDismissListener);
    }

    private void pickCommand1() {
        showCommandDialog("DIALOG_TAG_command_1", command1Option);
    }

    private void pickCommand2() {
        showCommandDialog("DIALOG_TAG_command_2", command2Option);
    }

    private void pickCommand3() {
        showCommandDialog("DIALOG_TAG_command_3", command3Option);
    }

    private void pickCommand4() {
        showCommandDialog("DIALOG_TAG_command_4", command4Option);
    }

    private void pickCommand5() {
        showCommandDialog("DIALOG_TAG_command_5", command5Option);
    }

    /**
     * Turning the toggle on adds the success and failure rows with the slide animation, and
     * turning it off clears them.
     */
    private void toggleVibrateOnCommand() {
        CompoundButton chk = (CompoundButton) vibrateOnCommandRow.findViewById(R.id.chk);

        boolean retval = !chk.isChecked();
        prefs.edit().putBoolean("accessory_vibrate_on_send", retval).apply();

        successFailureAdapter.refill(retval, true);
        chk.setChecked(retval);
    }

    /**
     * Called after a new accessory is chosen. Types 2, 5, 6 and 3 each show an information dialog
     * with their own warning text. Type 0 goes to the install check below. Any other type only
     * logs.
     */
    @SuppressWarnings("ConstantConditions")
    private void showAccessoryWarning(int accessoryType) {
        if (accessoryType == 2) {
            AppHelper.createInfoDialog(getActivity(), getString(R.string.information),
                    getString(R.string.accessory_warning_pebble));
        } else if (accessoryType == 5) {
            AppHelper.createInfoDialog(getActivity(), getString(R.string.information),
                    getString(R.string.accessory_warning_metawatch));
        } else if (accessoryType == 6) {
            AppHelper.createInfoDialog(getActivity(), getString(R.string.information),
                    getString(R.string.accessory_warning_motoactv));
        } else if (accessoryType == 3) {
            AppHelper.createInfoDialog(getActivity(), getString(R.string.information),
                    getString(R.string.accessory_warning_pebble_app));
        } else if (accessoryType == 0) {
            sendToqAlert();
        } else {
            Log.d(TAG, "accessory does not require a warning");
        }
    }

    /**
     * Installs through the manager singleton when isInstalled reports false. Any exception is
     * logged at info level and swallowed, so the accessory selection still finishes.
     */
    private void sendToqAlert() {
        try {
            ToqManager manager = ToqManager.getInstance(getActivity().getApplicationContext());
            if (!manager.isInstalled()) {
                manager.install(getActivity().getApplicationContext());
            }
        } catch (Exception e) {
            Log.i(TAG, "Not sending Toq alert: " + e.getMessage());
        }
    }

    /**
     * Each dismiss is wrapped separately so a failure in one does not skip the other. A field is
     * cleared only when its dismiss returned normally.
     */
    private void dismissDialogs() {
        if (activeDialog != null) {
            try {
                activeDialog.dismiss();
                activeDialog = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (notesDialog != null) {
            try {
                notesDialog.dismiss();
                notesDialog = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles results from the editor, image and vibration pickers by request code. Code 133 is
     * handled before the null check, because a null data intent there means no image was returned,
     * and that clears the stored background. Every other code needs data with extras and is
     * ignored otherwise.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // ignore results delivered while detached
        if (getActivity() == null) {
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 133) {
            // backgroundRow exists only when the device uses default options, the only case in
            // which the background dialog and then the image picker can be reached.
            ImageView background = (ImageView) backgroundRow.findViewById(R.id.img_icon);
            if (data == null) {
                // Removing the key makes addBackgroundRow show the placeholder on the next build
                // too.
                prefs.edit().remove("background_image").apply();
                background.setImageResource(R.drawable.no_image);
            } else {
                String path =
                        MediaUtil.getPathFromUri(data.getData(), getActivity());
                // MediaUtil turns the returned content URI into a file path, and that path is what
                // gets stored. The image view's current width and height are passed as the target
                // size.
                prefs.edit().putString("background_image", path).apply();
                Bitmap bm = MediaUtil
                        .decodeSampledBitmap(path, background.getWidth(),
                                background.getHeight());
                background.setImageBitmap(bm);
            }
        }

        if (data == null) {
            return;
        }
        final Bundle extras = data.getExtras();
        if (extras == null) {
            return;
        }
        if (requestCode == 128) {
            try {
                String body = extras.getString("text");
                prefs.edit().putString("accessory_action1_data", body).apply();
                // When command slots exist, the body row lives inside canned1Adapter, so notifying
                // it rebuilds the row from the new preference. Otherwise, as for type 3, the
                // directly added row's text is set here.
                if (null != canned1Adapter) {
                    canned1Adapter.notifyDataSetChanged();
                } else {
                    View cannedRow = optionsAdapter.a(R.id.canned_reply1);
                    RichEditText edt = (RichEditText) cannedRow.findViewById(R.id.edt);
                    edt.setText(AppHelper.fromHtml(body));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == 129) {
            try {
                String body = extras.getString("text");
                prefs.edit().putString("accessory_action2_data", body).apply();
                if (null != canned2Adapter) {
                    canned2Adapter.notifyDataSetChanged();
                } else {
                    View cannedRow = optionsAdapter.a(R.id.canned_reply2);
                    RichEditText edt = (RichEditText) cannedRow.findViewById(R.id.edt);
                    edt.setText(AppHelper.fromHtml(body));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == 130) {
            try {
                String body = extras.getString("text");
                prefs.edit().putString("accessory_action3_data", body).apply();
                // canned3Adapter to canned5Adapter exist only when command slots were built, which
                // are the only rows that send codes 130 to 132.
                canned3Adapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == 131) {
            try {
                String body = extras.getString("text");
                prefs.edit().putString("accessory_action4_data", body).apply();
                canned4Adapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == 132) {
            try {
                String body = extras.getString("text");
                prefs.edit().putString("accessory_action5_data", body).apply();
                canned5Adapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == 256) {
            // The picker returns the chosen id. A false vibrate_on_sound turns the choice into -1.
            // The id is stored and the loader restarted, because only restartLoader makes
            // onCreateLoader run again with the new successSound; initLoader would keep the old
            // query.
            successSound = extras.getString("vibrate_id", "2");
            if (!extras.getBoolean("vibrate_on_sound", true)) {
                successSound = "-1";
            }
            prefs.edit().putString("accessory_send_success", successSound).apply();
            getActivity().getSupportLoaderManager()
                    .restartLoader(LOADER_SUCCESS_SOUND, null, this);
        } else if (requestCode == 257) {
            // Handled the same way as the success result, with default 4 and the failure loader.
            failureSound = extras.getString("vibrate_id", "4");
            if (!extras.getBoolean("vibrate_on_sound", true)) {
                failureSound = "-1";
            }

            prefs.edit().putString("accessory_send_failure", failureSound).apply();
            getActivity().getSupportLoaderManager()
                    .restartLoader(LOADER_FAILURE_SOUND, null, this);
        }
    }

    /**
     * The title and the infinite label id travel as fragment arguments, so a recreated dialog
     * still has them.
     */
    @SuppressLint("CommitTransaction")
    private void showRepeatDialog(RepeatCountDialog.RepeatCountListener listener) {
        dismissDialogs();
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        activeDialog = RepeatCountDialog.newInstance(listener);
        try {
            Bundle args = new Bundle();
            args.putInt("infinite", R.string.infinite);
            args.putString("title", getString(R.string.cycles));
            activeDialog.setArguments(args);
            activeDialog.show(ft, "DIALOG_TAG_repeat_count");
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Each loader selects one row by _id. The selection argument is read from a field when the
     * loader is created, so changes to successSound, failureSound or vibrateId take effect only
     * after restartLoader. LOADER_ACCESSORY selects alert 1 every time. An unknown id returns
     * null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;
        if (id == LOADER_SUCCESS_SOUND) {
            loader =
                    new CursorLoader(getActivity(), MailProvider.vibrateUri,
                            null, "_id=?", new String[]{successSound}, null);
        } else if (id == LOADER_FAILURE_SOUND) {
            loader =
                    new CursorLoader(getActivity(), MailProvider.vibrateUri,
                            null, "_id=?", new String[]{failureSound}, null);
        } else if (id == LOADER_ACCESSORY) {
            loader = new CursorLoader(getActivity(), MailProvider.alertUri,
                    null, "_id=?", new String[]{"1"}, null);
        } else if (id == LOADER_VIBRATE) {
            loader =
                    new CursorLoader(getActivity(), MailProvider.vibrateUri,
                            null, "_id=?", new String[]{Integer.toString(vibrateId)}, null);
        }

        return loader;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    private Cursor successCursor;
    private Cursor failureCursor;
    private int vibrateId;

    /**
     * Stores each cursor in its field, positioned on the first row. The accessory result chains to
     * the vibrate loader: vibrateId is read from it first because onCreateLoader needs it. The
     * vibrate result reads accessoryIsVibrate from alertsCursor, so it depends on the accessory
     * load having finished.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        int id = loader.getId();

        if (cursor != null) {
            cursor.moveToFirst();
        }

        if (id == LOADER_SUCCESS_SOUND) {
            successCursor = cursor;
            if (successCursor != null) {
                successCursor.moveToFirst();
            }
        } else if (id == LOADER_FAILURE_SOUND) {
            failureCursor = cursor;
            if (failureCursor != null) {
                failureCursor.moveToFirst();
            }
        } else if (id == LOADER_ACCESSORY) {
            alertsCursor = cursor;
            // An empty accessory result leaves vibrateId unchanged and does not start the vibrate
            // loader.
            if (alertsCursor != null && alertsCursor.getCount() > 0) {
                alertsCursor.moveToFirst();
                vibrateId =
                        alertsCursor.getInt(alertsCursor.getColumnIndex("accessoryVibrateId"));

                LoaderManager loaders = getActivity().getSupportLoaderManager();

                // vibrateCursor is null until the first vibrate load finishes, so the first
                // accessory result starts the loader and later ones restart it with the newly read
                // id.
                if (null == vibrateCursor) {
                    loaders.initLoader(LOADER_VIBRATE, null, this);
                } else {
                    loaders.restartLoader(LOADER_VIBRATE, null, this);
                }
            }
        } else if (id == LOADER_VIBRATE) {
            vibrateCursor = cursor;
            if (vibrateCursor != null && vibrateCursor.getCount() > 0) {
                vibrateCursor.moveToFirst();
                // An accessoryIsVibrate value of 1 shows the vibration's name, and any other value
                // shows the none label.
                int isVibrate =
                        alertsCursor.getInt(alertsCursor.getColumnIndex("accessoryIsVibrate"));

                boolean vibrateOn;
                vibrateOn = isVibrate == 1;

                // vibrateRow is built only when the single vibration row flag is on, so otherwise
                // the preview update is skipped.
                if (null != vibrateRow) {
                    TextView view = (TextView) vibrateRow.findViewById(R.id.txt_preview);
                    if (vibrateOn) {
                        view.setText(vibrateCursor.getString(vibrateCursor
                                .getColumnIndex("name")));
                    } else {
                        view.setText(R.string.none);
                    }
                }
            }
        }
        // The success and failure rows read the cursors when they are built in getView, so
        // notifying the adapters is enough to show new sound names.
        if (null != successFailureAdapter) {
            successFailureAdapter.notifyDataSetChanged();
            optionsAdapter.notifyDataSetChanged();
        }
    }

    @SuppressLint("CommitTransaction")
    private void showBackgroundDialog() {
        dismissDialogs();
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        activeDialog = BackgroundDialog.newInstance(backgroundListener);
        try {
            activeDialog.show(ft, dialogBackgroundTag);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * For type 7, an argument asks the dialog for compound replies, matching the ten-row adapter
     * that CommandListener refills for that type.
     */
    @SuppressLint("CommitTransaction")
    private void showCommandDialog(String dialogTag, CommandDialog.CommandListener listener) {
        dismissDialogs();
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        activeDialog = CommandDialog.newInstance(listener);
        try {
            Bundle args = new Bundle();
            if (accessoryType == 7) {
                args.putBoolean("compound_reply", true);
            }
            activeDialog.setArguments(args);
            activeDialog.show(ft, dialogTag);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    @SuppressLint("CommitTransaction")
    private void showCommandOnDismissDialog(CommandOnDismissListener listener) {
        dismissDialogs();
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        activeDialog = DismissCommandDialog.newInstance(listener);
        try {
            activeDialog.show(ft, "DIALOG_TAG_command_on_dismiss");
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    @SuppressLint("CommitTransaction")
    /** The number the user entered, or null (and a toast) when it does not fit an int. */
    private Integer parseEnteredNumber(String text) {
        // isDigitsOnly accepts digit strings too long for an int, such as 99999999999, so parsing
        // can still fail here and is reported with a toast.
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            IntentHelper.showToast(getActivity(), getString(R.string.invalid_number), Toast.LENGTH_SHORT);
            return null;
        }
    }

    /**
     * All text dialogs share this path. Any open dialog is dismissed, the arguments carry title,
     * initial text, hint and input type, and the checkbox label is added only when showCheckbox is
     * true. The tag must be one restoreDialogListeners knows for the listener to come back after
     * recreation.
     */
    private void showTextDialog(String tag, String message, String text, String hint, int inputType,
            boolean showCheckbox, TextDialog.TextListener listener) {
        dismissDialogs();
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        activeDialog = TextDialog.newInstance(listener);
        Bundle args = new Bundle();
        args.putString("title", message);
        args.putString("text", text);
        args.putString("hint", hint);
        args.putInt("type", inputType);
        if (showCheckbox) {
            args.putInt("check_string_id", R.string.show_entire_message);
        }
        activeDialog.setArguments(args);
        try {
            activeDialog.show(ft, tag);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    private void showAccessoryDialog() {
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        activeDialog = AccessoryDialog.newInstance(accessoryListener);
        try {
            activeDialog.show(ft, "DIALOG_TAG_accessory");
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Used for the delay, vibrate length and pause sliders. total is the slider maximum and slider
     * its start position, in the caller's unit: whole seconds for delay, tenths for the other two.
     */
    private void showDelayDialog(String title, int total, int slider,
            SliderDialog.SliderListener listener) {
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        activeDialog = SliderDialog.newInstance(listener);
        try {
            Bundle args = new Bundle();
            args.putString("title", title);
            args.putInt("Slider", slider);
            args.putInt("totalProgress", total);
            activeDialog.setArguments(args);
            activeDialog.show(ft, "DIALOG_TAG_delay");
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    private void showPebbleDialog() {
        dismissDialogs();
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        activeDialog = VibrationPatternDialog.newInstance(pebbleListener);
        try {
            activeDialog.show(ft, pebbleDialogTag);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    private void addContactPhotoRows() {
        addContactPhotoRow();
        addBackgroundRow();
    }

    private void addContactPhotoRow() {
        contactPhotoRow =
                RowViews.createToggleRow(getActivity(), R.string.show_contact_photo,
                        R.string.hint_show_contact_photo);
        contactPhotoRow.setId(R.id.show_contact_photo);
        CompoundButton chk = (CompoundButton) contactPhotoRow.findViewById(R.id.chk);
        // The contact photo toggle defaults to on.
        chk.setChecked(prefs.getBoolean("show_contact_photo", true));
        optionsAdapter.addView(contactPhotoRow, true);
    }

    /**
     * Shows a thumbnail of the stored background path, or the placeholder image when no path is
     * stored.
     */
    private void addBackgroundRow() {
        backgroundRow =
                getActivity().getLayoutInflater().inflate(R.layout.row_text_image, null);
        backgroundRow.setId(R.id.background_image);

        TextView txt = (TextView) backgroundRow.findViewById(R.id.txt);
        txt.setText(R.string.background_image);

        txt = (TextView) backgroundRow.findViewById(R.id.txt_hint);
        txt.setText(R.string.hint_background_image);
        txt.setVisibility(View.VISIBLE);

        String path = prefs.getString("background_image", "");
        ImageView background = (ImageView) backgroundRow.findViewById(R.id.img_icon);
        background.setVisibility(View.VISIBLE);
        // TextUtils.isEmpty treats a missing key and an empty path alike as no background.
        if (!TextUtils.isEmpty(path)) {
            Bitmap bm;

            // 256 divided by the display density, truncated back into the int. At density 2.0 the
            // bitmap is decoded for 128 by 128, and at 1.5 for 170 by 170.
            int size = 256;
            float scale = getActivity().getResources().getDisplayMetrics().density;
            size /= scale;
            bm = MediaUtil.decodeSampledBitmap(path, size, size);
            background.setImageBitmap(null);
            background.setImageBitmap(bm);
        } else {
            background.setImageResource(R.drawable.no_image);
        }
        optionsAdapter.addView(backgroundRow, true);
    }

    private void toggleContactPhoto() {
        CompoundButton chk = (CompoundButton) contactPhotoRow.findViewById(R.id.chk);

        boolean retval = !chk.isChecked();
        prefs.edit().putBoolean("show_contact_photo", retval).apply();

        chk.setChecked(retval);
    }

    private void pickBackground() {
        showBackgroundDialog();
    }

    /**
     * Starts the system picker for any image type. The result comes back under code 133, which
     * onActivityResult saves as the background path.
     */
    private void launchImagePicker() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, 133);
    }

    /**
     * The stored command defaults to -1. The preview is first built with the all label and then
     * replaced by the mapped name, so CommandMapper.commandName receives -1 when nothing is
     * stored.
     */
    private void addCommandOnDismissRow() {
        View view;

        int cmd = prefs.getInt("commandOnDismiss", -1);
        String none = getString(R.string.all);
        String name = getString(CommandMapper.commandName(cmd));

        view = RowViews.createTextPreviewRow(getActivity(), R.string.command_on_dismiss,
                none, R.string.hint_command_on_dismiss);
        // A disabled spacer goes before the row, separating it from the header or notes row above.
        optionsAdapter.addView(RowViews.createSpaceRow(getActivity()), false);
        commandOnDismissRow = view;
        commandOnDismissRow.setId(R.id.command_on_dismiss);
        optionsAdapter.addView(commandOnDismissRow, true);

        TextView preview = (TextView)commandOnDismissRow.findViewById(R.id.txt_preview);
        preview.setText(name);
    }

    /**
     * When isColorUnlocked(3) is true, opens ChooseVibrationActivity with the alert record's id,
     * vibration id, vibrate flag and message type; otherwise shows the purchase dialog for
     * AppConstants.skuVibrate. alertsCursor must already be loaded before this row is tapped.
     */
    private void launchVibrationChooser() {
        IapManager manager = new IapManager(getActivity().getApplicationContext());
        if (manager.isColorUnlocked(3)) {
            alertsCursor.moveToFirst();
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(getActivity().getApplicationContext(),
                    ChooseVibrationActivity.class));
            Bundle bundle = new Bundle();
            bundle.putString("id", alertsCursor.getString(alertsCursor
                    .getColumnIndex("_id")));
            bundle.putString("vibrate_id", alertsCursor.getString(alertsCursor
                    .getColumnIndex("accessoryVibrateId")));
            bundle.putInt("vibrate_on_sound", alertsCursor.getInt(alertsCursor
                    .getColumnIndex("accessoryIsVibrate")));
            bundle.putInt("alert_type", alertsCursor.getInt(alertsCursor
                    .getColumnIndex("messageType")));
            bundle.putInt("vibration_type", 1);
            intent.putExtras(bundle);
            // With a negative request code, the platform delivers no result to onActivityResult
            // for this launch.
            startActivityForResult(intent, -1);
        } else {
            manager.showPurchaseDialog(getActivity(), AppConstants.skuVibrate);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        // Code 128 comes from the storage permission request in BackgroundImageListener. Other
        // codes are ignored.
        if (requestCode == 128) {
            onPermissionGranted(grantResults);
        }
    }

    private void onPermissionGranted(int[] grantResults) {
        // A first result of 0, the platform's granted value, reopens the background dialog. A
        // denial or an empty result shows a failure toast.
        if (grantResults.length > 0 && grantResults[0] == 0) {
            showBackgroundDialog();
        } else {
            IntentHelper.showToast(getActivity(), getString(R.string.failed), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Position 0 clears the stored background and shows the placeholder. Position 2 opens the
     * image picker, first asking for the storage permission when it is not held. Any other
     * position only closes the dialog.
     */
    class BackgroundImageListener implements BackgroundDialog.BackgroundListener {
        @Override
        public void onBackgroundSelected(DialogFragment dialog, int position) {
            if (position == 0) {
                prefs.edit().remove("background_image").apply();
                ImageView img = (ImageView) backgroundRow
                        .findViewById(R.id.img_icon);
                img.setImageResource(R.drawable.no_image);
            } else if (position == 2) {
                if (ContextCompat.checkSelfPermission(getActivity(),
                        "android.permission.WRITE_EXTERNAL_STORAGE") == 0) {
                    launchImagePicker();
                } else {
                    // The fragment's own requestPermissions is used, so the answer arrives in this
                    // fragment's onRequestPermissionsResult with code 128.
                    requestPermissions(
                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                            128);
                }
            }
            dialog.dismiss();
            activeDialog = null;
        }

        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            activeDialog = null;
        }
    }

    class PebbleVibrationListener implements VibrationPatternDialog.VibrationPatternListener {
        @Override
        public void onVibrationPatternSelected(DialogFragment dialog, int which) {
            // Stores the chosen pattern index and shows its label in the pattern row that
            // addPebblePatternRow built.
            prefs.edit().putInt("accessory_pebble_vibration_pattern", which).apply();
            View row = pebblePatternRow;
            TextView txt = (TextView) row.findViewById(R.id.txt_preview);
            txt.setText(NotificationHelper.styleLabelRes(which));
            dialog.dismiss();
            activeDialog = null;
        }

        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            activeDialog = null;
        }
    }

    /**
     * Dismisses first, then updates the dismiss row's name and hint, and stores the value under
     * commandOnDismiss, which addCommandOnDismissRow reads on the next build.
     */
    class CommandOnDismissListener implements DismissCommandDialog.DismissCommandListener {
        @Override
        public void onCommandSelected(DialogFragment dialog, int value) {
            dialog.dismiss();
            activeDialog = null;
            View row = commandOnDismissRow;
            String name = getString(CommandMapper.commandName(value));
            TextView txt = (TextView) row.findViewById(R.id.txt_preview);
            txt.setText(name);
            int hintId = CommandMapper.commandHintName(value);
            txt = (TextView) row.findViewById(R.id.txt_hint);
            txt.setText(hintId);
            prefs.edit().putInt("commandOnDismiss",
                    value).apply();
        }

        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            activeDialog = null;
        }
    }

    /**
     * Only the checked variant is used. A ticked checkbox replaces the text with -1, shown as all;
     * otherwise the text must be digits. For example, entering 200 stores 200 and shows 200
     * followed by the characters label. Empty or non-numeric input closes the dialog without any
     * change.
     */
    class BodyNListener implements TextDialog.CheckedTextListener {
        @Override
        public void onTextEntered(DialogFragment dialog, String text) {
            // unused
        }

        @Override
        public void onTextEnteredChecked(DialogFragment dialog, String text,
                boolean checked) {
            if (checked) {
                text = "-1";
            }
            if (!TextUtils.isEmpty(text) &&
                    (TextUtils.isDigitsOnly(text) || text.equals("-1"))) {
                Integer n = parseEnteredNumber(text);
                // For a number too large for an int, parseEnteredNumber has already shown a toast,
                // and returning here skips the dismiss, so the dialog stays open for another try.
                if (n == null) {
                    return;
                }
                prefs.edit().putInt("body_n", n).apply();

                TextView txt = (TextView) bodyNRow.findViewById(R.id.txt_preview);
                String all = getString(R.string.all);
                String final_text = n > -1 ? n + " " + getString(R.string.characters) : all;

                txt.setText(final_text);
            }
            dialog.dismiss();
            activeDialog = null;
        }

        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            activeDialog = null;
        }
    }

    /**
     * Ten rows covering five reply slots, each a name row followed by its body row. Even positions
     * build the name row of slot position/2+1, and odd positions build body rows with request
     * codes 128 to 132. For example, position 5 builds the third body row with code 130.
     */
    private class CannedRepliesAdapter extends AnimatedListAdapter<Integer> {
        CannedRepliesAdapter(Context context, List<Integer> items) {
            super(context, items, 10);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row;
            if (position == 0) {
                row =
                        addCannedReplyRow("accessory_action1_name", getString(R.string.canned_reply_name1),
                                R.id.canned_reply_name1);
            } else if (position == 1) {
                row =
                        addCannedBodyRow(R.id.canned_reply1, "accessory_action1_data",
                                128);
            } else if (position == 2) {
                row =
                        addCannedReplyRow("accessory_action2_name", getString(R.string.canned_reply_name2),
                                R.id.canned_reply_name2);
            } else if (position == 3) {
                row =
                        addCannedBodyRow(R.id.canned_reply2, "accessory_action2_data",
                                129);
            } else if (position == 4) {
                row =
                        addCannedReplyRow("accessory_action3_name", getString(R.string.canned_reply_name3),
                                R.id.canned_reply_name3);
            } else if (position == 5) {
                row =
                        addCannedBodyRow(R.id.canned_reply3, "accessory_action3_data",
                                130);

            } else if (position == 6) {
                row =
                        addCannedReplyRow("accessory_action4_name", getString(R.string.canned_reply_name4),
                                R.id.canned_reply_name4);
            } else if (position == 7) {
                row =
                        addCannedBodyRow(R.id.canned_reply4, "accessory_action4_data",
                                131);
            } else if (position == 8) {
                row =
                        addCannedReplyRow("accessory_action5_name", getString(R.string.canned_reply_name5),
                                R.id.canned_reply_name5);
            } else if (position == 9) {
                row =
                        addCannedBodyRow(R.id.canned_reply5, "accessory_action5_data",
                                132);
            } else {
                Assert.fail();
                row = null;
            }
            return row;
        }
    }

    class RepeatCountListener implements RepeatCountDialog.RepeatCountListener {
        @Override
        public void onRepeatCountSelected(DialogFragment dialog, int which) {
            // which is the chosen count, with -1 for infinite. It is stored as cycles and
            // displayed the same way addVibrateCyclesRow displays it.
            prefs.edit().putInt("cycles", which).apply();
            TextView tv = (TextView) vibrateCyclesRow.findViewById(R.id.txt_preview);
            String text = "" + which;
            if (which == -1) {
                text = getString(R.string.infinite);
            }
            tv.setText(text);
            dialog.dismiss();
            activeDialog = null;
        }

        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            activeDialog = null;
        }
    }

    /**
     * Name and body rows for the fifth slot only, shown under command 5 when its value is 2 on
     * types other than 7.
     */
    private class ReplyFiveAdapter extends AnimatedListAdapter<Integer> {
        ReplyFiveAdapter(Context context, List<Integer> items) {
            super(context, items, 2);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row;
            if (position == 0) {
                row =
                        addCannedReplyRow("accessory_action5_name", getString(R.string.canned_reply_name5),
                                R.id.canned_reply_name5);
            } else if (position == 1) {
                row =
                        addCannedBodyRow(R.id.canned_reply5, "accessory_action5_data",
                                132);
            } else {
                Assert.fail();
                row = null;
            }
            return row;
        }
    }

    /**
     * The same two rows for the fourth slot, with body request code 131.
     */
    private class ReplyFourAdapter extends AnimatedListAdapter<Integer> {
        ReplyFourAdapter(Context context, List<Integer> items) {
            super(context, items, 2);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row;
            if (position == 0) {
                row =
                        addCannedReplyRow("accessory_action4_name", getString(R.string.canned_reply_name4),
                                R.id.canned_reply_name4);
            } else if (position == 1) {
                row =
                        addCannedBodyRow(R.id.canned_reply4, "accessory_action4_data",
                                131);
            } else {
                Assert.fail();
                row = null;
            }
            return row;
        }
    }

    /**
     * The same two rows for the first slot, with body request code 128.
     */
    private class ReplyOneAdapter extends AnimatedListAdapter<Integer> {
        ReplyOneAdapter(Context context, List<Integer> items) {
            super(context, items, 2);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row;
            if (position == 0) {
                row =
                        addCannedReplyRow("accessory_action1_name", getString(R.string.canned_reply_name1),
                                R.id.canned_reply_name1);
            } else if (position == 1) {
                row =
                        addCannedBodyRow(R.id.canned_reply1, "accessory_action1_data",
                                128);
            } else {
                Assert.fail();
                row = null;
            }
            return row;
        }
    }

    /**
     * The same two rows for the third slot, with body request code 130.
     */
    private class ReplyThreeAdapter extends AnimatedListAdapter<Integer> {
        ReplyThreeAdapter(Context context, List<Integer> items) {
            super(context, items, 2);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row;
            if (position == 0) {
                row =
                        addCannedReplyRow("accessory_action3_name", getString(R.string.canned_reply_name3),
                                R.id.canned_reply_name3);
            } else if (position == 1) {
                row =
                        addCannedBodyRow(R.id.canned_reply3, "accessory_action3_data",
                                130);
            } else {
                Assert.fail();
                row = null;
            }
            return row;
        }
    }

    /**
     * The same two rows for the second slot, with body request code 129.
     */
    private class ReplyTwoAdapter extends AnimatedListAdapter<Integer> {
        ReplyTwoAdapter(Context context, List<Integer> items) {
            super(context, items, 2);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row;
            if (position == 0) {
                row =
                        addCannedReplyRow("accessory_action2_name", getString(R.string.canned_reply_name2),
                                R.id.canned_reply_name2);
            } else if (position == 1) {
                row =
                        addCannedBodyRow(R.id.canned_reply2, "accessory_action2_data",
                                129);
            } else {
                Assert.fail();
                row = null;
            }
            return row;
        }
    }

    /**
     * The slider value is in whole seconds. A value of 3 stores 3000 ms and shows 3 secs; 0 stores
     * 0 and shows None, matching addDelayRow.
     */
    private class DelayListener implements SliderDialog.SliderListener {
        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            activeDialog = null;
        }

        @Override
        public void onValueSelected(DialogFragment dialog, int value) {
            SharedPreferences.Editor editor = prefs.edit();
            int millis = ((value) * 1000);
            editor.putInt("delay", millis);
            editor.apply();
            TextView txt = (TextView) delayRow.findViewById(R.id.txt_preview);
            String duration = value > 0
                    ? getResources().getQuantityString(R.plurals.secs, value, value)
                    : "None";
            txt.setText(duration);
            dialog.dismiss();
            activeDialog = null;
        }
    }

    /**
     * The slider value is in tenths of a second, so 7 becomes 0.7 s and is stored as 700 ms. The
     * preview here uses delay_format, while the row was first built with the secs_float plural.
     */
    private class VibrateLengthListener implements SliderDialog.SliderListener {
        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            activeDialog = null;
        }

        @Override
        public void onValueSelected(DialogFragment dialog, int value) {
            double retval = value / 10.0;
            int millis = (int) (retval * 1000.0);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("vibrate", millis);
            editor.apply();
            String formatStr = getString(R.string.delay_format);
            String format = String.format(formatStr, retval);
            TextView txt = (TextView) vibrateLengthRow.findViewById(R.id.txt_preview);
            txt.setText(format);
            dialog.dismiss();
            activeDialog = null;
        }
    }

    /**
     * Uses the same tenths conversion for the pause, so 15 stores 1500 ms and shows 1.5.
     */
    private class DelayPauseListener implements SliderDialog.SliderListener {
        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            activeDialog = null;
        }

        @Override
        public void onValueSelected(DialogFragment dialog, int value) {
            double retval = value / 10.0;
            int millis = (int) (retval * 1000.0);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("pause", millis);
            editor.apply();
            String formatStr = getString(R.string.delay_format);
            String format = String.format(formatStr, retval);
            TextView txt = (TextView) vibratePauseRow.findViewById(R.id.txt_preview);
            txt.setText(format);
            dialog.dismiss();
            activeDialog = null;
        }
    }

    /**
     * Four rows shown under the split option, by position 0 to 3: max notifications, notification
     * size, reverse order and annotate. The integers refill adds are placeholders; only their
     * count matters.
     */
    private class NotificationOptionsAdapter extends ArrayAdapter<Integer> {
        private boolean slideEnabled;

        NotificationOptionsAdapter(Context context, List<Integer> optionsList) {
            super(context, 0, optionsList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;

            if (position == 0) {
                view = buildMaxNotificationsRow();
            } else if (position == 1) {
                view = buildNotificationSizeRow();
            } else if (position == 2) {
                view = buildReverseRow();
            } else if (position == 3) {
                view = buildAnnotateRow();
            } else {
                Assert.fail();
                view = null;
            }

            // refill sets slideEnabled and the end of an animation clears it, so rows built after
            // a user toggle slide in until the first animation ends, while the initial build does
            // not animate.
            if (slideEnabled) {
                slideIn((ViewGroup) view);
            }

            return view;
        }

        @TargetApi(11)
        private void slideIn(ViewGroup row) {
            // Moves the row from 600 pixels to the right back into place over 250 ms.
            Animator anim = ObjectAnimator.ofFloat(row, "translationX", 600, 0);
            anim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // no-op
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    slideEnabled = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    // no-op
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    // no-op
                }
            });
            anim.setDuration(250);
            anim.start();
        }

        /**
         * Both branches clear first, so repeated calls leave either zero or four items.
         */
        public void refill(boolean showOptions, boolean slideEnabled) {
            this.slideEnabled = slideEnabled;
            if (showOptions) {
                clear();
                add(1);
                add(1);
                add(1);
                add(1);
            } else {
                clear();
            }
            notifyDataSetChanged();
        }

        private View buildMaxNotificationsRow() {
            // Defaults to 3. The preview shows the plain number here, while
            // MaxNotificationsListener formats later values through the x string.
            int max = prefs.getInt("max_notifications", 3);
            View row = RowViews.createTextPreviewRow(getActivity(), R.string.max_notifications,
                    Integer.toString(max), R.string.max_notifications_hint);
            row.setId(R.id.max_notifications);
            return row;
        }

        private View buildNotificationSizeRow() {
            // Defaults to 160. The row is kept in notificationSizeRow so NotificationSizeListener
            // can update its preview.
            int size = prefs.getInt("notification_size", 160);
            notificationSizeRow = RowViews.createTextPreviewRow(getActivity(),
                    R.string.notification_size, Integer.toString(size),
                    R.string.notification_size_hint);
            notificationSizeRow.setId(R.id.notification_size);
            return notificationSizeRow;
        }

        private View buildReverseRow() {
            View view = RowViews.createToggleRow(getActivity(), R.string.notification_reverse,
                    R.string.notification_reverse_hint);
            view.setId(R.id.notification_reverse);
            // Reverse and annotate both default to on.
            boolean checked = prefs.getBoolean("notification_reverse", true);
            CompoundButton chk = (CompoundButton) view.findViewById(R.id.chk);
            chk.setChecked(checked);
            return view;
        }

        private View buildAnnotateRow() {
            View view = RowViews.createToggleRow(getActivity(), R.string.notification_annotate,
                    R.string.notification_annotate_hint);
            view.setId(R.id.notification_annotate);
            boolean checked = prefs.getBoolean("notification_annotate", true);
            CompoundButton chk = (CompoundButton) view.findViewById(R.id.chk);
            chk.setChecked(checked);
            return view;
        }
    }

    /**
     * Bound to one command slot: slotId identifies its row and prefKey its preference. On a
     * choice, the row's name, hint and icon are refreshed from CommandMapper and the value is
     * stored. The nested reply rows are shown for value 2 and hidden otherwise, with the slide
     * animation. Type 7 uses the compound adapter and other types the two-row one.
     */
    class CommandListener implements CommandDialog.CommandListener {
        int slotId = 0;
        String prefKey = "";
        private final AnimatedListAdapter<Integer> mainCommands;
        private final AnimatedListAdapter<Integer> compoundCommands;

        CommandListener(int id, String key, AnimatedListAdapter<Integer> main,
                AnimatedListAdapter<Integer> compound) {
            this.slotId = id;
            this.prefKey = key;
            this.mainCommands = main;
            this.compoundCommands = compound;
        }

        @Override
        public void onCommand(DialogFragment dialog, int value) {
            dialog.dismiss();
            activeDialog = null;
            View row = optionsAdapter.a(slotId);
            String name = getString(CommandMapper.commandName(value));
            // command name
            TextView txt = (TextView) row.findViewById(R.id.txt_preview);
            txt.setText(name);
            // hint
            int hintId = CommandMapper.commandHintName(value);
            txt = (TextView) row.findViewById(R.id.txt_hint);
            txt.setText(hintId);
            // image
            int imgId = CommandMapper.commandMenuIcon(value);
            ImageView btn = (ImageView) row.findViewById(R.id.img_icon);
            btn.setBackgroundResource(R.drawable.bg_image);
            btn.setImageResource(imgId);
            btn.setVisibility(View.VISIBLE);
            // Stored after the row update. addCommandRow reads this key when the list is next
            // built.
            prefs.edit().putInt(prefKey, value).apply();
            if (value == 2) {
                if (accessoryType != 7) {
                    mainCommands.refill(true, true);
                } else {
                    compoundCommands.refill(true, true);
                }
            } else {
                if (accessoryType != 7) {
                    mainCommands.refill(false, true);
                } else {
                    compoundCommands.refill(false, true);
                }
            }
        }

        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            activeDialog = null;
        }
    }

    /**
     * Stores the new type, updates the menu items, rebuilds every row for that device and then
     * shows the type-specific warning. Choosing type 7 also turns master_switch off.
     */
    private class AccessoryListener implements AccessoryDialog.AccessoryListener {
        @Override
        public void onAccessorySelected(DialogFragment dialog, int which) {
            prefs.edit().putInt("current_accessory", which).apply();
            if (which == 7) {
                // optionsMenu is null until onPrepareOptionsMenu has run.
                showMenuItems(optionsMenu);
            } else {
                hideMenuItems(optionsMenu);
            }
            accessoryType = which;
            optionsBuilt = false;
            // A fresh adapter plus a reset optionsBuilt lets buildOptionRows run again. Nested
            // adapters and command listeners are replaced only where the new device builds them.
            optionsAdapter = new com.commonsware.cwac.merge.MergeAdapter();
            buildOptionRows();
            getListView().setAdapter(optionsAdapter);
            dialog.dismiss();
            activeDialog = null;

            if (which == 7) {
                // master_switch is forced off whenever type 7 is chosen; other choices leave it as
                // it is.
                Logger.info(TAG, "Android Wear Selected: Ensuring master switch disabled");
                prefs.edit().putBoolean("master_switch", false).apply();
            }

            // The warning comes after the rebuild, so it appears over the new list.
            showAccessoryWarning(which);
        }

        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            activeDialog = null;
        }
    }

    /**
     * Runs the clear call in doInBackground and reports the returned status in a toast on the main
     * thread.
     */
    private class ClearAlertsTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Integer doInBackground(Void... params) {
            // clearEvents runs inside doInBackground, so it executes off the main thread, and its
            // return value reaches onPostExecute unchanged.
            return clearEvents(params);
        }

        @Override
        protected void onPostExecute(Integer status) {
            showResult(status);
        }

        protected Integer clearEvents(Void... params) {
            Context context = getActivity();
            return com.sonyericsson.extras.liveware.extension.util.b.a.a(context);
        }

        protected void showResult(Integer status) {
            // Skips the toast if the activity is already finishing when the task completes.
            if (getActivity().isFinishing())
                return;
            // Any status other than -1 is reported as cleared, and -1 shows the no events cleared
            // message.
            if (status.intValue() != -1) {
                Toast.makeText(getActivity(), R.string.cleared, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), R.string.no_events_cleared, Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    /**
     * Accepts digit strings or -1, and shows the stored value through the x format string. An
     * empty or non-numeric entry just closes the dialog.
     */
    class MaxNotificationsListener implements TextDialog.CheckedTextListener {
        @Override
        public void onTextEntered(DialogFragment dialog, String text) {
        }

        @Override
        public void onTextEnteredChecked(DialogFragment dialog, String text, boolean checked) {
            if (!TextUtils.isEmpty(text) &&
                    (TextUtils.isDigitsOnly(text) || text.equals("-1"))) {
                Integer n = parseEnteredNumber(text);
                if (n == null) {
                    return;
                }
                prefs.edit().putInt("max_notifications", n).apply();
                View row = optionsAdapter.a(R.id.max_notifications);
                TextView txt = (TextView) row.findViewById(R.id.txt_preview);
                txt.setText(String.format(getString(R.string.x), Integer.toString(n)));
            }
            dialog.dismiss();
            activeDialog = null;
        }

        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            activeDialog = null;
        }
    }

    /**
     * Unlike the max notifications listener, this one accepts only digits, so -1 is rejected and
     * the dialog simply closes.
     */
    class NotificationSizeListener implements TextDialog.CheckedTextListener {
        @Override
        public void onTextEntered(DialogFragment dialog, String text) {
        }

        @Override
        public void onTextEnteredChecked(DialogFragment dialog, String text, boolean checked) {
            if (!TextUtils.isEmpty(text) && TextUtils.isDigitsOnly(text)) {
                Integer n = parseEnteredNumber(text);
                if (n == null) {
                    return;
                }
                prefs.edit().putInt("notification_size", n).apply();
                TextView txt = (TextView) notificationSizeRow.findViewById(R.id.txt_preview);
                txt.setText(String.format(getString(R.string.x), Integer.toString(n)));
            }
            dialog.dismiss();
            activeDialog = null;
        }

        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            activeDialog = null;
        }
    }

    /**
     * Empty names are refused with a toast. Otherwise the name is stored and canned1Adapter is
     * notified so its name row is rebuilt from the preference. The dialog closes in both cases.
     */
    class Reply1NameListener implements TextDialog.TextListener {
        @Override
        public void onTextEntered(DialogFragment dialog, String text) {
            if (TextUtils.isEmpty(text)) {
                IntentHelper.showToast(getActivity(), getString(R.string.bad_input), Toast.LENGTH_SHORT);
            } else {
                prefs.edit().putString("accessory_action1_name", text).apply();
                // canned1Adapter exists only when command slots were built.
                canned1Adapter.notifyDataSetChanged();
            }
            dialog.dismiss();
            activeDialog = null;
        }

        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            activeDialog = null;
        }
    }

    /**
     * Same rules as the first reply name, using the second slot's key and adapter.
     */
    class Reply2NameListener implements TextDialog.TextListener {
        @Override
        public void onTextEntered(DialogFragment dialog, String text) {
            if (TextUtils.isEmpty(text)) {
                IntentHelper.showToast(getActivity(), getString(R.string.bad_input), Toast.LENGTH_SHORT);
            } else {
                prefs.edit().putString("accessory_action2_name", text).apply();
                canned2Adapter.notifyDataSetChanged();
            }
            dialog.dismiss();
            activeDialog = null;
        }

        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            activeDialog = null;
        }
    }

    /**
     * Same rules as the first reply name, using the third slot's key and adapter.
     */
    class Reply3NameListener implements TextDialog.TextListener {
        @Override
        public void onTextEntered(DialogFragment dialog, String text) {
            if (TextUtils.isEmpty(text)) {
                IntentHelper.showToast(getActivity(), getString(R.string.bad_input), Toast.LENGTH_SHORT);
            } else {
                prefs.edit().putString("accessory_action3_name", text).apply();
                canned3Adapter.notifyDataSetChanged();
            }
            dialog.dismiss();
            activeDialog = null;
        }

        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            activeDialog = null;
        }
    }

    /**
     * Same rules as the first reply name, using the fourth slot's key and adapter.
     */
    class Reply4NameListener implements TextDialog.TextListener {
        @Override
        public void onTextEntered(DialogFragment dialog, String text) {
            if (TextUtils.isEmpty(text)) {
                IntentHelper.showToast(getActivity(), getString(R.string.bad_input), Toast.LENGTH_SHORT);
            } else {
                prefs.edit().putString("accessory_action4_name", text).apply();
                canned4Adapter.notifyDataSetChanged();
            }
            dialog.dismiss();
            activeDialog = null;
        }

        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            activeDialog = null;
        }
    }

    /**
     * Same rules as the first reply name, using the fifth slot's key and adapter.
     */
    class Reply5NameListener implements TextDialog.TextListener {
        @Override
        public void onTextEntered(DialogFragment dialog, String text) {
            if (TextUtils.isEmpty(text)) {
                IntentHelper.showToast(getActivity(), getString(R.string.bad_input), Toast.LENGTH_SHORT);
            } else {
                prefs.edit().putString("accessory_action5_name", text).apply();
                canned5Adapter.notifyDataSetChanged();
            }
            dialog.dismiss();
            activeDialog = null;
        }

        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            activeDialog = null;
        }
    }


    /**
     * Two rows, for the success and failure sound. Each preview name comes from successCursor or
     * failureCursor when the row is built, or the none label when that cursor is missing or empty.
     */
    private class SuccessFailureAdapter extends ArrayAdapter<Integer> {
        private boolean slideEnabled;

        SuccessFailureAdapter(Context context, List<Integer> optionsList) {
            super(context, 0, optionsList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row;
            if (position == 0) {
                row = buildSuccessRow();
            } else if (position == 1) {
                row = buildFailureRow();
            } else {
                Assert.fail();
                row = null;
            }

            if (slideEnabled) {
                slideIn((ViewGroup) row);
            }
            return row;
        }

        @TargetApi(11)
        private void slideIn(ViewGroup row) {
            Animator anim = ObjectAnimator.ofFloat(row, "translationX", 600, 0);
            anim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // no-op
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    slideEnabled = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    // no-op
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    // no-op
                }
            });
            anim.setDuration(250);
            anim.start();
        }

        /**
         * Called with true only from addVibrateOnCommandRow while the preference is on and from
         * toggleVibrateOnCommand when the toggle turns on.
         */
        public void refill(boolean showOptions, boolean slideEnabled) {
            this.slideEnabled = slideEnabled;
            if (showOptions) {
                add(1);
                add(1);
            } else {
                clear();
            }
            notifyDataSetChanged();
        }

        private View buildSuccessRow() {
            String sound;
            if (successCursor != null && successCursor.getCount() > 0) {
                // The cursor may have been moved by earlier reads, so it is moved back to the
                // first row before the name is taken.
                successCursor.moveToFirst();
                sound = successCursor.getString(successCursor.getColumnIndex("name"));
            } else {
                sound = getString(R.string.none);
            }
            View row = RowViews.createTextPreviewRow(getContext(), R.string.command_success, sound,
                    R.string.hint_command_success);
            row.setId(R.id.command_success);
            return row;
        }

        private View buildFailureRow() {
            String sound;
            if (failureCursor != null && failureCursor.getCount() > 0) {
                failureCursor.moveToFirst();
                sound = failureCursor.getString(failureCursor.getColumnIndex("name"));
            } else {
                sound = getString(R.string.none);
            }
            View row = RowViews.createTextPreviewRow(getContext(), R.string.command_failure, sound,
                    R.string.hint_command_failure);
            row.setId(R.id.command_failure);
            return row;
        }
    }

    /**
     * Rows under the body toggle: position 0 is the character limit and position 1 the split long
     * emails toggle. For types 3 and 7 showSplitRow is off, so refill adds only the first item.
     */
    private class BodyOptionsAdapter extends ArrayAdapter<Integer> {
        private boolean slideEnabled;
        private boolean showSplitRow = true;

        BodyOptionsAdapter(Context context, List<Integer> optionsList) {
            super(context, 0, optionsList);
            // Reads accessoryType at construction, so the adapter has to be created again after
            // the type changes, which buildOptionRows does.
            if (accessoryType == 3 || accessoryType == 7) {
                showSplitRow = false;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;

            if (position == 0) {
                view = buildBodyNRow();
            } else if (position == 1) {
                view = buildSplitLongEmailsRow();
            } else {
                // Returns null for any position beyond the two items refill can add.
                view = null;
            }

            if (slideEnabled) {
                slideIn((ViewGroup) view);
            }

            return view;
        }

        @TargetApi(11)
        private void slideIn(ViewGroup row) {
            Animator anim = ObjectAnimator.ofFloat(row, "translationX", 600, 0);
            anim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // no-op
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    slideEnabled = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    // no-op
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    // no-op
                }
            });
            anim.setDuration(250);
            anim.start();
        }

        public void refill(boolean showBody, boolean slideEnabled) {
            this.slideEnabled = slideEnabled;
            if (showBody) {
                clear();
                add(1);
                if (showSplitRow) {
                    add(2);
                }
            } else {
                clear();
            }
            notifyDataSetChanged();
        }

        /**
         * Also assigns the fragment's splitAdapter field, which toggleBody and
         * toggleSplitLongEmails use.
         */
        void attachSplitAdapter(NotificationOptionsAdapter adapter) {
            splitAdapter = adapter;
            notifyDataSetChanged();
        }

        private View buildBodyNRow() {
            int numCharacters = prefs.getInt("body_n", -1);
            String all = getString(R.string.all);
            // -1 means no limit and shows the all label. A value of 300 shows 300 followed by the
            // characters label.
            String value = numCharacters > -1
                    ? numCharacters + " " + getString(R.string.characters) : all;
            bodyNRow = RowViews.createTextPreviewRow(getActivity(), R.string.body_n, value,
                    R.string.hint_body_n);
            bodyNRow.setId(R.id.body_n);

            return bodyNRow;
        }

        private View buildSplitLongEmailsRow() {
            boolean on = prefs.getBoolean("split_long_emails", false);

            // Kept in splitLongEmailsRow so toggleSplitLongEmails can flip its check box. Each new
            // build of the row replaces the reference.
            splitLongEmailsRow = RowViews.createToggleRow(getActivity(), R.string.split_long_emails,
                    R.string.hint_split_long_emails);
            splitLongEmailsRow.setId(R.id.split_long_emails);
            CompoundButton toggle = (CompoundButton) splitLongEmailsRow.findViewById(R.id.chk);
            toggle.setChecked(on);

            return splitLongEmailsRow;
        }
    }
}
