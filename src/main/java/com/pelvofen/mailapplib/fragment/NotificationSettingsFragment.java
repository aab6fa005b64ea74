/*
 * Builds a notification settings screen as one scrolling list and applies each choice to the
 * default SharedPreferences. Rows for status-bar options, LED, status-bar commands, popup
 * behaviour, popup commands and preset messages are appended in display order to a single
 * MergeAdapter. Each row gets a view id that onListItemClick dispatches on. A tap either flips a
 * toggle and persists it, starts another activity, or opens a dialog whose listener writes the
 * chosen value and refreshes that row's preview. Three cursor loaders fill preview text for the
 * active popup style, the preset alert row and its vibration pattern, with the preset result
 * starting the vibration query. onCreate must run before onActivityCreated, because row building
 * reads prefs and appends to the adapter created there.
 */
package com.pelvofen.mailapplib.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.InputType;
import android.text.TextUtils;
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

import com.commonsware.cwac.merge.MergeAdapter;
import com.obtetra.intent.IntentHelper;
import com.pelvofen.mailapplib.AppConstants;
import com.pelvofen.mailapplib.AppConstants.Features.NotificationRows;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.IapManager;
import com.pelvofen.mailapplib.NotificationHelper;
import com.pelvofen.mailapplib.AppHelper;
import com.pelvofen.mailapplib.AppHelper.RowViews;
import com.pelvofen.mailapplib.activity.CannedActivity;
import com.pelvofen.mailapplib.activity.ChooseSoundActivity;
import com.pelvofen.mailapplib.activity.ChooseVibrationActivity;
import com.pelvofen.mailapplib.activity.ContainerActivity;
import com.pelvofen.mailapplib.activity.PopupListActivity;
import com.pelvofen.mailapplib.activity.PreviewActivity;
import com.pelvofen.mailapplib.adapter.AnimatedListAdapter;
import com.pelvofen.mailapplib.commands.CommandMapper;
import com.pelvofen.mailapplib.dialog.CommandOverflowDialog;
import com.pelvofen.mailapplib.dialog.DimenDialog;
import com.pelvofen.mailapplib.dialog.IconPickerDialog;
import com.pelvofen.mailapplib.dialog.PriorityDialog;
import com.pelvofen.mailapplib.dialog.SliderDialog;
import com.pelvofen.mailapplib.dialog.StatusCommandDialog;
import com.pelvofen.mailapplib.dialog.TextDialog;
import com.pelvofen.mailapplib.dialog.VisibilityDialog;
import com.pelvofen.mailapplib.provider.MailProvider;

import net.margaritov.preference.colorpicker.ColorPickerDialog;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import junit.framework.Assert;

/**
 * Acts as its own loader callback, so the popup, preset and vibration queries all report to
 * onLoadFinished here. It also handles every row click through onListItemClick.
 */
public class NotificationSettingsFragment extends ListFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = "NotificationSettingsFragment";

    /**
     * These loaders are registered with the activity's LoaderManager, not the fragment's, so their
     * ids share a space with other loaders in that activity. Deriving them from the class hash
     * makes a clash with other users of that manager unlikely, and the +1 and +2 offsets keep the
     * three ids distinct from each other.
     */
    private static final int LOADER_ACTIVE_POPUP = NotificationSettingsFragment.class.hashCode();
    private static final int LOADER_PRESET_MESSAGE = NotificationSettingsFragment.class.hashCode() + 1;
    private static final int LOADER_VIBRATE_SOUND = NotificationSettingsFragment.class.hashCode() + 2;

    /**
     * Set once the rows have been appended. A later onActivityCreated on the same instance, where
     * mergeAdapter is still the one from onCreate, then leaves the list as it is instead of
     * appending every row a second time.
     */
    private boolean rowsBuilt;
    /**
     * Created in onCreate and filled by buildPreferenceRows. The order of the addView and
     * addAdapter calls is the order in which rows appear on screen. Views added with true as the
     * second argument are enabled rows that can be tapped.
     */
    private MergeAdapter mergeAdapter;

    /**
     * The listener objects are final fields rather than made per dialog, so restoreDialogs can
     * hand the very same objects to dialogs the FragmentManager rebuilt after recreation.
     */
    private final NumberListener numberListener = new NumberListener();
    /**
     * Holds the one dialog fragment this screen currently shows. Each show method puts its new
     * dialog here, and each listener sets it back to null when its dialog closes.
     */
    private DialogFragment dialogFragment;
    /**
     * Closed together with dialogFragment in dismissDialogs whenever it is not null.
     */
    private AlertDialog alertDialog;
    /**
     * Row views are kept so that listeners and toggles can later change their check box, preview
     * text or icon. A row stays null when its capability flag left it out of the list.
     */
    private View iconRow;
    private View soundRow;
    private View vibrationRow;
    private View priorityRow;
    private View visibilityRow;
    private View numberRow;
    private View summaryRow;
    /**
     * Wraps the single summary toggle row. It exists only when NotificationRows.showSummary is
     * set, and NumberListener refills it after each new limit.
     */
    private SummaryAdapter summaryAdapter;
    private final IconListener iconListener = new IconListener();
    private final PriorityListener priorityListener = new PriorityListener();
    private final VisibilityListener visibilityListener = new VisibilityListener();
    private View messageBodyRow;
    private View ledRow;
    private View ledFlashRow;
    private View ledColorRow;
    private View ledOnRow;
    private View ledOffRow;
    private View statusCommand1Row;
    private View statusCommand2Row;
    private View statusCommand3Row;
    private final StatusCommand1Listener statusCommand1Listener = new StatusCommand1Listener();
    private final StatusCommand2Listener statusCommand2Listener = new StatusCommand2Listener();
    private final StatusCommand3Listener statusCommand3Listener = new StatusCommand3Listener();
    private final LedOnListener ledOnListener = new LedOnListener();
    private final LedOffListener ledOffListener = new LedOffListener();
    private View popupStyleRow;
    private View popupHeightRow;
    private View closeAfterOpenRow;
    private View removeAfterReplyRow;
    private View showEmailBodyRow;
    /**
     * Hold the LED colour and flash rows and the LED on and off timing rows. Both are created at
     * the start of buildNotificationRows regardless of showLed, because the refill calls there run
     * in every case.
     */
    private LedColorAdapter ledColorAdapter;
    private LedTimingAdapter ledTimingAdapter;
    private final PopupHeightListener popupHeightListener = new PopupHeightListener();
    private final PopupLeftCommandListener popupLeftCommandListener = new PopupLeftCommandListener();
    private final PopupMiddleCommandListener popupMiddleCommandListener = new PopupMiddleCommandListener();
    private final PopupRightCommandListener popupRightCommandListener = new PopupRightCommandListener();
    private final OverflowListener overflowListener = new OverflowListener();
    private View popupMiddleCommandRow;
    private View popupLeftCommandRow;
    private View popupRightCommandRow;
    /**
     * Static, so every instance of this fragment and all of its inner adapters and listeners read
     * and write the same default preferences object fetched in onCreate.
     */
    private static SharedPreferences prefs;
    /**
     * Registered in onCreate and unregistered in onPause.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;
    /**
     * Latest cursor from the active popup loader. onLoadFinished moves it to its first row before
     * updatePreviewText reads its desc column.
     */
    private Cursor activePopupCursor;
    /**
     * Selection argument of the active popup query. It is reread from active_popup_id before each
     * restart, so the query follows the stored choice.
     */
    private int activePopupId;
    /**
     * Cursor over the alert row with _ID 1. The sound and vibration choosers copy columns from it,
     * so it must have been delivered before either of those rows is tapped.
     */
    private Cursor presetCursor;
    /**
     * Taken from the preset row's vibrateId column. onCreateLoader reads it when it builds the
     * vibration query.
     */
    private int vibrateId;
    /**
     * Stays null until the vibration loader first delivers. onLoadFinished uses that null to
     * choose initLoader over restartLoader.
     */
    private Cursor vibrateCursor;
    private View summaryCommandsRow;

    /**
     * Rereads the stored popup id, then restarts the loader instead of only initialising it. A
     * restart makes onCreateLoader build a new query with the current id, whereas initLoader would
     * keep an existing loader with its old selection.
     */
    private void restartPopupLoader() {
        activePopupId =
                prefs.getInt("active_popup_id", AppConstants.DEFAULT_POPUP_ID);
        getActivity().getSupportLoaderManager().restartLoader(LOADER_ACTIVE_POPUP, null, this);
    }

    /**
     * Copies the popup's desc column into the style row's preview. It relies on the cursor already
     * sitting on its first row, and does nothing when the popup rows were not built or the query
     * returned no rows.
     */
    private void updatePreviewText() {
        if (popupStyleRow != null && activePopupCursor != null && activePopupCursor.getCount() > 0) {
            int popupNameCol = activePopupCursor.getColumnIndex("desc");
            ((TextView) popupStyleRow.findViewById(R.id.txt_preview))
                    .setText(activePopupCursor.getString(popupNameCol));
        }
    }

    /**
     * The host calls this when this fragment's menu is shown or hidden, as a pager does for its
     * pages. Besides the default handling, the method only logs the moment the fragment becomes
     * visible.
     */
    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
        if (visible) {
            Log.i(TAG, "settings fragment visible");
        }
    }

    /**
     * Maps a stored popup height to a string resource. -1000 gives the normal label and -1 the
     * fill-screen label, while -2 or any other value gives -1, meaning no label resource. Both
     * addPopupHeightRow and PopupHeightListener pass the result straight to a text setter.
     */
    private static int heightToLabel(int height) {
        int label;
        switch (height) {
            case -1000:
                label = R.string.normal;
                break;
            case -1:
                label = R.string.fill_screen;
                break;
            case -2:
            default:
                label = -1;
        }
        return label;
    }

    /**
     * Only inflates the list layout. Rows are added later in onActivityCreated, once getListView
     * and getActivity can both be used.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView()");
        View view = inflater.inflate(R.layout.list, container, false);
        return view;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // After recreation the FragmentManager brings back any dialog that was open, but not the
        // listener the old fragment gave it. restoreDialogs reattaches this instance's listeners,
        // and running it again after onCreate only sets the same objects once more.
        if (savedInstanceState != null) {
            restoreDialogs();
        }

        // A transparent selector means tapping a row shows no highlight. The rows show their state
        // through check boxes and previews instead.
        getListView().setSelector(android.R.color.transparent);
        // Rows must be in mergeAdapter before it becomes the list adapter. The rowsBuilt guard
        // inside turns a repeat call into a no-op.
        buildPreferenceRows();

        setListAdapter(mergeAdapter);
        getListView().forceLayout();

        // The vibration loader is not started here. It is started from the preset loader's result,
        // once vibrateId is known from the preset row.
        LoaderManager lm = getActivity().getSupportLoaderManager();
        lm.initLoader(LOADER_ACTIVE_POPUP, null, this);
        lm.initLoader(LOADER_PRESET_MESSAGE, null, this);
    }

    /**
     * Looks up each tag the show methods use. When a fragment with that tag exists, it is stored
     * as dialogFragment and given its matching listener. Each cast assumes a tag is only ever
     * shown with the dialog type cast to here. If more than one dialog is found, the last one
     * checked stays in dialogFragment.
     */
    private void restoreDialogs() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        Fragment frag;
        frag = fm.findFragmentByTag("tag_icon");
        if (frag != null) {
            dialogFragment = (DialogFragment) frag;
            ((IconPickerDialog) dialogFragment).setListener(iconListener);
        }
        frag = fm.findFragmentByTag("tag_priority");
        if (frag != null) {
            dialogFragment = (DialogFragment) frag;
            ((PriorityDialog) dialogFragment).setListener(priorityListener);
        }
        frag = fm.findFragmentByTag("tag_visibility");
        if (frag != null) {
            dialogFragment = (DialogFragment) frag;
            ((VisibilityDialog) dialogFragment).setListener(visibilityListener);
        }
        frag = fm.findFragmentByTag("dialog_tag_led_on");
        if (frag != null) {
            dialogFragment = (DialogFragment) frag;
            ((SliderDialog) dialogFragment).setListener(ledOnListener);
        }
        frag = fm.findFragmentByTag("dialog_tag_led_off");
        if (frag != null) {
            dialogFragment = (DialogFragment) frag;
            ((SliderDialog) dialogFragment).setListener(ledOffListener);
        }
        frag = fm.findFragmentByTag("dialog_status_cmd1");
        if (frag != null) {
            dialogFragment = (DialogFragment) frag;
            ((StatusCommandDialog) dialogFragment).setListener(statusCommand1Listener);
        }
        frag = fm.findFragmentByTag("dialog_status_cmd2");
        if (frag != null) {
            dialogFragment = (DialogFragment) frag;
            ((StatusCommandDialog) dialogFragment).setListener(statusCommand2Listener);
        }
        frag = fm.findFragmentByTag("dialog_status_cmd3");
        if (frag != null) {
            dialogFragment = (DialogFragment) frag;
            ((StatusCommandDialog) dialogFragment).setListener(statusCommand3Listener);
        }
        frag = fm.findFragmentByTag("dialog_left_cmd");
        if (frag != null) {
            dialogFragment = (DialogFragment) frag;
            ((StatusCommandDialog) dialogFragment).setListener(popupLeftCommandListener);
        }
        frag = fm.findFragmentByTag("dialog_middle_cmd");
        if (frag != null) {
            dialogFragment = (DialogFragment) frag;
            ((StatusCommandDialog) dialogFragment).setListener(popupMiddleCommandListener);
        }
        frag = fm.findFragmentByTag("dialog_right_cmd");
        if (frag != null) {
            dialogFragment = (DialogFragment) frag;
            ((StatusCommandDialog) dialogFragment).setListener(popupRightCommandListener);
        }
        frag = fm.findFragmentByTag("dialog_overflow_commands");
        if (frag != null) {
            dialogFragment = (DialogFragment) frag;
            ((CommandOverflowDialog) dialogFragment).setListener(overflowListener);
        }
        frag = fm.findFragmentByTag("tag_popup_height");
        if (frag != null) {
            dialogFragment = (DialogFragment) frag;
            ((DimenDialog) dialogFragment).setListener(popupHeightListener);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reattach listeners as early as possible for dialogs that were restored along with the
        // activity.
        if (savedInstanceState != null) {
            restoreDialogs();
        }
        // Stored in the static prefs, which every row builder, toggle and listener in this
        // fragment reads and writes. It is fetched through the application context.
        prefs = PreferenceManager.getDefaultSharedPreferences(
                getActivity().getApplicationContext());
        // Initial id for the popup query. onResume replaces it through restartPopupLoader before
        // the loader is restarted.
        activePopupId =
                prefs.getInt("active_popup_id", 1);
        // The listener takes no action, but it stays registered until onPause.
        prefsListener = new PreferenceChangeListener();
        prefs.registerOnSharedPreferenceChangeListener(prefsListener);
        // Created once per instance, so the rows built in onActivityCreated survive view
        // recreation while rowsBuilt stays true.
        mergeAdapter = new MergeAdapter();
        // The menu callbacks below add nothing, but this call is what lets onOptionsItemSelected
        // receive the home button.
        setHasOptionsMenu(true);
    }

    @Override
    public void onPause() {
        // Closing any open dialog before pausing keeps this fragment from holding a dialog it will
        // no longer drive. Then preference change callbacks stop.
        dismissDialogs();
        prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the return from the popup style list, so the style row
        // shows whichever popup id is now stored.
        restartPopupLoader();
    }

    /**
     * Adds no items; the menu is used only for the home button handled below.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    }

    /**
     * The home or up button finishes the hosting activity. Any other item goes to the default
     * fragment handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finishActivity();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Appends every row in display order: first the notification rows, then the popup rows when
     * showPopup is set, then either a spacer and the "both" header or just a spacer, then the
     * preset messages row and a trailing spacer.
     */
    @SuppressWarnings("boxing")
    private void buildPreferenceRows() {

        // Without this guard, a second pass would append the same rows again to the adapter that
        // persists from onCreate.
        if (rowsBuilt) {
            return;
        }
        rowsBuilt = true;
        buildNotificationRows();

        if (AppConstants.Capabilities.DisplayFlags.showPopup) {
            addPopupRows();
        }
        if (NotificationRows.showBothHeader) {
            mergeAdapter.addView(AppHelper.RowViews.createSpaceRow(getActivity()));
            mergeAdapter.addView(
                    AppHelper.RowViews.createHeaderView(getActivity(), R.string.both));
        } else {
            mergeAdapter.addView(AppHelper.RowViews.createSpaceRow(getActivity()));
        }
        addCannedRow();
        mergeAdapter.addView(AppHelper.RowViews.createSpaceRow(getActivity()));

    }

    /**
     * Appends the status-bar section with each row gated by its capability flag, then the LED
     * section, the status-bar commands and the summary commands toggle. Fields such as soundRow,
     * vibrationRow and popupStyleRow stay null when their flag is off, and onLoadFinished and
     * updatePreviewText check for that.
     */
    private void buildNotificationRows() {
        // Built before any flag check because the LED refill calls further down run even when the
        // LED rows are not shown.
        ledColorAdapter = new LedColorAdapter(getActivity(), new ArrayList<Integer>(2));
        ledTimingAdapter = new LedTimingAdapter(getActivity(), new ArrayList<Integer>(2));

        if (NotificationRows.showStatusBarHeader) {
            mergeAdapter.addView(AppHelper.RowViews.createSpaceRow(getActivity()));
            mergeAdapter
                    .addView(AppHelper.RowViews.createHeaderView(getActivity(), R.string.status_bar));
        }
        if (AppConstants.Capabilities.TrayFlags.showIcon) {
            addIconRow();
        }
        if (AppConstants.Capabilities.DisplayFlags.showSounds) {
            addSoundRow();
        }
        if (AppConstants.Capabilities.DisplayFlags.showVibration) {
            addVibrationRow();
        }
        if (NotificationRows.showNumberOfNotifications) {
            addNumberRow();
        }
        if (NotificationRows.showSummary) {
            // The refill flag is true only when the stored limit is exactly 1. For example, a
            // stored 5 or the unlimited value Integer.MAX_VALUE gives false. NumberListener
            // repeats the same test after each edit.
            summaryAdapter = new SummaryAdapter(getActivity(), new ArrayList<Integer>(1));
            int numNotifications =
                    prefs.getInt("number_of_notifications", 1);
            summaryAdapter.refill(numNotifications == 1, false);
            mergeAdapter.addAdapter(summaryAdapter);
        }
        if (NotificationRows.showMessageBody) {
            addMessageBodyRow();
        }
        if (AppConstants.Capabilities.NotificationRowFlags.showPriority) {
            addPriorityRow();
        }
        if (NotificationRows.showVisibility) {
            addVisibilityRow();
        }
        if (AppConstants.Capabilities.NotificationRowFlags.showPreview) {
            addPreviewRow();
        }
        // led
        mergeAdapter.addView(AppHelper.RowViews.createSpaceRow(getActivity()));
        // The two LED adapters are placed directly under the LED toggle, followed by a spacer and
        // the instructions footer, so the sub-rows they produce appear right below it.
        if (AppConstants.Capabilities.NotificationRowFlags.showLed) {
            addLedRow();
            mergeAdapter.addAdapter(ledColorAdapter);
            mergeAdapter.addAdapter(ledTimingAdapter);
            mergeAdapter.addView(AppHelper.RowViews.createSpaceRow(getActivity()));
            mergeAdapter.addView(
                    RowViews.createFooterView(getActivity(), R.string.led_instructions));
        }

        // Sets the initial state of the LED sub-rows. With the LED off, both adapters get false.
        // With it on, the colour adapter gets true and the timing adapter follows led_flash, which
        // defaults to true. This runs after the timing refill inside addLedRow, so these calls
        // decide the final state.
        boolean ledOn =
                prefs.getBoolean("led", false);
        if (!ledOn) {
            ledColorAdapter.refill(false, false);
            ledTimingAdapter.refill(false, false);
        } else {
            ledColorAdapter.refill(true, false);
            boolean flash =
                    prefs.getBoolean("led_flash", true);
            ledTimingAdapter.refill(flash, false);
        }

        // status bar commands go between LED & Canned

        if (NotificationRows.showStatusCommands) {
            // Header, three command rows, a spacer, a footer and another spacer. Each command row
            // reads and writes its own preference key, status_command1 to status_command3.
            mergeAdapter.addView(AppHelper.RowViews.createSpaceRow(getActivity()));
            mergeAdapter.addView(
                    RowViews.createHeaderView(getActivity(), R.string.status_bar_commands));
            addStatusCommand1Row();
            addStatusCommand2Row();
            addStatusCommand3Row();
            mergeAdapter.addView(AppHelper.RowViews.createSpaceRow(getActivity()));
            mergeAdapter.addView(
                    RowViews.createFooterView(getActivity(), R.string.status_commands_footer));
            mergeAdapter.addView(AppHelper.RowViews.createSpaceRow(getActivity()));
        }

        if (NotificationRows.showSummaryCommands) {
            addSummaryCommandsRow();
        }

    }

    /**
     * The check box starts from summary_commands, which defaults to false. The row is added
     * enabled so that a tap reaches toggleSummaryCommands.
     */
    private void addSummaryCommandsRow() {
        summaryCommandsRow = RowViews.createToggleRow(getActivity(), R.string.summary_commands,
                R.string.hint_summary_commands);
        summaryCommandsRow.setId(R.id.summary_commands);
        CompoundButton check =
                (CompoundButton) summaryCommandsRow.findViewById(R.id.chk);
        boolean checked = prefs.getBoolean("summary_commands", false);
        check.setChecked(checked);
        mergeAdapter.addView(summaryCommandsRow, true);
    }

    /**
     * Has no stored value of its own; a tap opens the preset messages screen through openCanned.
     */
    private void addCannedRow() {
        View cannedRow = RowViews.createTextRow(getActivity(), R.string.add_preset_messages,
                R.string.hint_add_preset_messages);
        cannedRow.setId(R.id.canned);
        mergeAdapter.addView(cannedRow, true);
    }

    private void finishActivity() {
        getActivity().finish();
    }

    /**
     * Every toggle handler keeps the same order: read the check box, invert it, persist the new
     * value with apply, which writes asynchronously, then set the box so the screen matches what
     * was stored.
     */
    private void toggleSummaryCommands() {
        CompoundButton check = (CompoundButton) summaryCommandsRow.findViewById(R.id.chk);
        boolean newChecked = !check.isChecked();
        prefs.edit().putBoolean("summary_commands", newChecked).apply();
        check.setChecked(newChecked);
    }

    private void onIconClick() {
        showIconPicker();
    }

    /**
     * Copies the preset alert row's sound, speech and vibration columns into extras for the sound
     * chooser. presetCursor must already have been delivered. The cursor is moved back to its
     * first row because the query selects a single id.
     */
    private void launchSoundChooser() {
        presetCursor.moveToFirst();
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(getActivity().getApplicationContext(),
                ChooseSoundActivity.class));

        int idIndex = presetCursor.getColumnIndex(BaseColumns._ID);
        int messageTypeIndex = presetCursor.getColumnIndex("messageType");
        int displayNameIndex = presetCursor.getColumnIndex("displayName");

        int soundTypeIndex = presetCursor.getColumnIndex("soundType");
        int ttsAfterIndex = presetCursor.getColumnIndex("ttsAfter");
        int ttsPreSenderIndex = presetCursor.getColumnIndex("ttsPreSender");
        int ttsPreSubjectIndex = presetCursor.getColumnIndex("ttsPreSubjecct");
        int ttsReadSubjectIndex = presetCursor.getColumnIndex("ttsReadSubject");
        int vibrateIdIndex = presetCursor.getColumnIndex("vibrateId");
        int vibrateOnIndex = presetCursor.getColumnIndex("vibrateOnSound");

        String id = presetCursor.getString(idIndex);
        int messageType = presetCursor.getInt(messageTypeIndex);
        String name = presetCursor.getString(displayNameIndex);
        int soundType = presetCursor.getInt(soundTypeIndex);
        String ttsAfter = presetCursor.getString(ttsAfterIndex);
        String ttsPreSender = presetCursor.getString(ttsPreSenderIndex);
        String ttsPreSubject = presetCursor.getString(ttsPreSubjectIndex);
        int ttsReadSubject = presetCursor.getInt(ttsReadSubjectIndex);
        String vibrateId = presetCursor.getString(vibrateIdIndex);
        int vibrateOn = presetCursor.getInt(vibrateOnIndex);

        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        bundle.putInt("alert_type", messageType);
        bundle.putString("name", name);
        bundle.putInt("type", soundType);
        bundle.putString("tts_after", ttsAfter);
        bundle.putString("tts_pre_sender", ttsPreSender);
        bundle.putString("tts_pre_subject", ttsPreSubject);
        bundle.putInt("tts_read_subject", ttsReadSubject);
        bundle.putString("vibrate_id", vibrateId);
        bundle.putInt("vibrate_on_sound", vibrateOn);
        intent.putExtras(bundle);
        // A negative request code means no result is returned to this fragment. If starting the
        // activity throws, a generic problem toast is shown and the error is logged instead of
        // being passed up.
        try {
            startActivityForResult(intent, -1);
        } catch (Exception e) {
            Toast.makeText(getActivity(), getString(R.string.generic_problem), Toast.LENGTH_SHORT)
                    .show();
            Log.e(TAG, e.toString());
        }
    }

    /**
     * When the IapManager check passes, opens the vibration chooser with the preset's id,
     * vibration id, vibrate-on-sound flag and alert type taken from presetCursor. Otherwise it
     * shows the purchase dialog for the vibrate SKU and presetCursor is not touched.
     */
    private void launchVibrationChooser() {
        IapManager iab = new IapManager(getActivity().getApplicationContext());
        if (iab.isColorUnlocked(3)) {
            presetCursor.moveToFirst();
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(getActivity().getApplicationContext(),
                    ChooseVibrationActivity.class));
            Bundle bundle = new Bundle();
            int idIndex = presetCursor.getColumnIndex(BaseColumns._ID);
            int vibrateIdIndex = presetCursor.getColumnIndex("vibrateId");
            int vibrateOnIndex = presetCursor.getColumnIndex("vibrateOnSound");
            int messageTypeIndex = presetCursor.getColumnIndex("messageType");
            String id = presetCursor.getString(idIndex);
            String vibrateId = presetCursor.getString(vibrateIdIndex);
            int vibrateOn = presetCursor.getInt(vibrateOnIndex);
            int messageType = presetCursor.getInt(messageTypeIndex);

            bundle.putString("id", id);
            bundle.putString("vibrate_id", vibrateId);
            bundle.putInt("vibrate_on_sound", vibrateOn);
            bundle.putInt("alert_type", messageType);
            intent.putExtras(bundle);
            startActivityForResult(intent, -1);
        } else {
            iab.showPurchaseDialog(getActivity(), AppConstants.skuVibrate);
        }
    }

    private void onPriorityClick() {
        showPriorityPicker();
    }

    /**
     * Each loader asks MailProvider for one row by _ID: the popup by activePopupId, the preset
     * alert by the fixed id "1", and the vibration pattern by vibrateId. Field values are read
     * only when a loader is created, which is why the popup and vibration loaders are restarted
     * once their ids change. An id not listed here returns null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == LOADER_ACTIVE_POPUP) {
            return new CursorLoader(getActivity(), MailProvider.popupUri,
                    null, BaseColumns._ID + "=?", new String[] { "" + activePopupId }, null);
        } else if (id == LOADER_PRESET_MESSAGE) {
            return new CursorLoader(getActivity(), MailProvider.alertUri,
                    null, BaseColumns._ID + "=?", new String[] { "1" }, null);
        } else if (id == LOADER_VIBRATE_SOUND) {
            return new CursorLoader(getActivity(), MailProvider.vibrateUri,
                    null, BaseColumns._ID + "=?", new String[] { Integer.toString(vibrateId) }, null);
        }
        return null;
    }

    /**
     * Stores each delivered cursor in its field and refreshes the matching preview. The preset
     * branch also starts or restarts the vibration loader, so the vibration preview follows
     * whatever vibrateId the preset row currently holds.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        int id = loader.getId();
        if (id == LOADER_ACTIVE_POPUP) {
            activePopupCursor = data;
            if (activePopupCursor != null && activePopupCursor.getCount() > 0) {
                activePopupCursor.moveToFirst();
                updatePreviewText();
            }
        } else if (id == LOADER_PRESET_MESSAGE) {
            presetCursor = data;
            if (data != null && data.getCount() > 0) {
                presetCursor.moveToFirst();
                // soundRow is null when showSounds is off, so the sound name is then only kept in
                // the cursor.
                if (soundRow != null) {
                    int displayNameIndex = presetCursor.getColumnIndex("displayName");
                    TextView preview = (TextView) soundRow.findViewById(R.id.txt_preview);
                    preview.setText(presetCursor.getString(displayNameIndex));
                }
                // The vibration query is chained in only when a vibration row exists to display
                // its result.
                if (vibrationRow != null) {
                    int vibrateIdIndex = presetCursor.getColumnIndex("vibrateId");
                    vibrateId = presetCursor.getInt(vibrateIdIndex);
                    LoaderManager lm = getActivity().getSupportLoaderManager();
                    // The first delivery uses initLoader. Later deliveries restart the loader, so
                    // onCreateLoader reads the new vibrateId instead of the existing loader being
                    // reused with the old one.
                    if (vibrateCursor == null) {
                        lm.initLoader(LOADER_VIBRATE_SOUND, null, this);
                    } else {
                        lm.restartLoader(LOADER_VIBRATE_SOUND, null, this);
                    }
                }
            }
        } else if (id == LOADER_VIBRATE_SOUND) {
            vibrateCursor = data;
            if (data != null && data.getCount() > 0) {
                vibrateCursor.moveToFirst();
                int vibrateNameIndex = vibrateCursor.getColumnIndex("name");
                // The vibrate-on-sound flag is read from the preset cursor, not the vibration
                // cursor. A value of 1 shows the pattern's name and any other value shows the none
                // label. For example, vibrateOnSound 0 with a loaded pattern still displays none.
                int vibrateOnIndex = presetCursor.getColumnIndex("vibrateOnSound");
                TextView preview =
                        (TextView) vibrationRow.findViewById(
                                        R.id.txt_preview);

                boolean vibrateOn = presetCursor.getInt(vibrateOnIndex) == 1;
                if (vibrateOn) {
                    preview.setText(vibrateCursor.getString(vibrateNameIndex));
                } else {
                    preview.setText(R.string.none);
                }
            }
        }
    }

    /**
     * Leaves the cursor fields unchanged when a loader is reset.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Same steps as the other picker methods: close the current dialog, create a new one bound to
     * this fragment's listener, and show it under the tag restoreDialogs looks for. A failure to
     * show is logged, not thrown.
     */
    @SuppressLint("CommitTransaction")
    private void showPriorityPicker() {
        dismissDialogs();
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        dialogFragment = PriorityDialog.newInstance(priorityListener);
        try {
            dialogFragment.show(ft, "tag_priority");
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    @SuppressLint("CommitTransaction")
    private void showVisibilityPicker() {
        dismissDialogs();
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        dialogFragment = VisibilityDialog.newInstance(visibilityListener);
        try {
            dialogFragment.show(ft, "tag_visibility");
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    private void onVisibilityClick() {
        showVisibilityPicker();
    }

    /**
     * Opens the number dialog with empty text and an empty hint. The unlimited box starts checked
     * only when the stored limit equals Integer.MAX_VALUE.
     */
    private void onNumberClick() {
        showNumberDialog(getString(R.string.number_of_notifications), "", "",
                prefs.getInt("number_of_notifications", 1) == Integer.MAX_VALUE,
                numberListener);
    }

    /**
     * The stored icon value goes through NotificationHelper.iconResAt to get the drawable that is
     * shown. IconListener writes the same key and repeats that lookup, so the row and the stored
     * value stay in step.
     */
    private void addIconRow() {
        iconRow = getActivity().getLayoutInflater().inflate(
                R.layout.row_text_icon, getListView(), false);
        TextView name = (TextView) iconRow.findViewById(R.id.txt);
        name.setText(R.string.icon);
        int id = prefs.getInt("not_icon_id",
                R.drawable.ic_launcher);
        int resId = NotificationHelper.iconResAt(id);
        ImageView iconView =
                ((ImageView) iconRow.findViewById(R.id.img_icon));
        iconView.setBackgroundResource(R.drawable.bg_image);
        iconView.setImageResource(resId);
        iconView.setVisibility(View.VISIBLE);
        iconRow.setId(R.id.icon);
        mergeAdapter.addView(iconRow, true);
        TextView hint = ((TextView) iconRow.findViewById(R.id.txt_hint));
        hint.setText(R.string.hint_global_icon);
        hint.setVisibility(View.VISIBLE);
    }

    /**
     * The preview text starts empty and is filled from the preset cursor's displayName when the
     * preset loader delivers.
     */
    private void addSoundRow() {
        soundRow = RowViews.createTextPreviewRow(getActivity(), R.string.sound, "",
                R.string.hint_sound);
        soundRow.setId(R.id.sound);
        mergeAdapter.addView(soundRow, true);
    }

    /**
     * The preview starts empty and is filled once the vibration loader delivers, or set to none
     * when the preset's vibrate-on-sound flag is not 1.
     */
    private void addVibrationRow() {
        vibrationRow = RowViews.createTextPreviewRow(getActivity(), R.string.vibration, "",
                R.string.hint_vibration);
        vibrationRow.setId(R.id.vibrate);
        mergeAdapter.addView(vibrationRow, true);
    }

    /**
     * Shows the label NotificationHelper.PriorityLabels gives for notification_priority, which
     * defaults to 0. PriorityListener later writes the same key and resolves the same label.
     */
    private void addPriorityRow() {
        int priority =
                prefs.getInt("notification_priority", 0);
        String priorityLabel = getString(NotificationHelper.PriorityLabels.getPriorityLabelRes(priority));
        priorityRow =
                RowViews.createTextPreviewRow(getActivity(), R.string.notification_priority,
                        priorityLabel);
        TextView hint = ((TextView) priorityRow.findViewById(R.id.txt_hint));
        hint.setText(R.string.hint_notification_priority);
        hint.setVisibility(View.VISIBLE);
        priorityRow.setId(R.id.priority);
        mergeAdapter.addView(priorityRow, true);
    }

    /**
     * Both the preview label and the hint text are chosen by the stored visibility, which defaults
     * to 1, through NotificationHelper.VisibilityLabels.
     */
    private void addVisibilityRow() {
        int visibility =
                prefs.getInt("notification_visibility", 1);
        String visibilityLabel =
                getString(NotificationHelper.VisibilityLabels.getVisibilityLabelRes(visibility));
        visibilityRow =
                RowViews.createTextPreviewRow(getActivity(), R.string.notification_visibility,
                        visibilityLabel);
        TextView hint =
                ((TextView) visibilityRow.findViewById(R.id.txt_hint));
        hint.setText(NotificationHelper.VisibilityLabels.getHintVisibilityLabelRes(visibility));
        hint.setVisibility(View.VISIBLE);
        visibilityRow.setId(R.id.visibility);
        mergeAdapter.addView(visibilityRow, true);
    }

    /**
     * Integer.MAX_VALUE is the stored value for unlimited. For example, a stored 3 shows "3",
     * while a stored Integer.MAX_VALUE shows the unlimited string.
     */
    private void addNumberRow() {
        int num =
                prefs.getInt("number_of_notifications", 1);
        String unlim = getString(R.string.unlimited);
        String s = num == Integer.MAX_VALUE ? unlim : num + "";
        numberRow = RowViews.createTextPreviewRow(getActivity(),
                R.string.number_of_notifications, s);
        TextView hint =
                ((TextView) numberRow.findViewById(
                                R.id.txt_hint));
        hint.setText(R.string.hint_number_of_notifications);
        hint.setVisibility(View.VISIBLE);
        numberRow.setId(R.id.number_of_notifications);
        mergeAdapter.addView(numberRow, true);
    }

    /**
     * Passes everything through the dialog's arguments: title, starting text, hint, a numeric
     * input type, the initial state of the unlimited box and that box's label. NumberListener's
     * checked callback receives the result.
     */
    private void showNumberDialog(String title, String oldHint, String hint, boolean wasChecked,
            TextDialog.TextListener listener) {
        dismissDialogs();
        FragmentTransaction ft =
                getActivity().getSupportFragmentManager().beginTransaction();
        dialogFragment = TextDialog.newInstance(listener);
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("text", oldHint);
        args.putString("hint", hint);
        args.putInt("type", InputType.TYPE_CLASS_NUMBER);
        args.putBoolean("checked", wasChecked);
        args.putInt("check_string_id", R.string.unlimited);
        dialogFragment.setArguments(args);
        try {
            dialogFragment.show(ft, "dialog_tag_number_of_notifications");
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    @SuppressLint("CommitTransaction")
    private void showIconPicker() {
        dismissDialogs();
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        dialogFragment = IconPickerDialog.newInstance(iconListener);
        try {
            dialogFragment.show(ft, "tag_icon");
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * The toggle starts from notification_message_body, which defaults to false. toggleMessageBody
     * flips and stores the same key.
     */
    private void addMessageBodyRow() {
        boolean s =
                prefs.getBoolean("notification_message_body", false);
        messageBodyRow = AppHelper.RowViews.createToggleRow(this.getActivity(), R.string.show_message_body);
        CompoundButton cb =
                ((CompoundButton) messageBodyRow.findViewById(R.id.chk));
        cb.setChecked(s);
        TextView body = (TextView) messageBodyRow.findViewById(R.id.txt_hint);
        body.setText(R.string.hint_message_body);
        body.setVisibility(View.VISIBLE);
        messageBodyRow.setId(R.id.notification_message_body);
        mergeAdapter.addView(messageBodyRow, true);
    }

    /**
     * Has no stored value; a tap opens the preview activity through openPreview.
     */
    private void addPreviewRow() {
        View row = AppHelper.RowViews.createTextRow(this.getActivity(),
                R.string.preview);
        TextView hint = (TextView) row.findViewById(R.id.txt_hint);
        hint.setText(R.string.hint_preview);
        hint.setVisibility(View.VISIBLE);
        row.setId(R.id.preview);
        mergeAdapter.addView(row, true);
    }

    /**
     * The LED toggle starts from the stored led value, which defaults to false. toggleLed flips it
     * and refills both LED adapters.
     */
    private void addLedRow() {
        ledRow = AppHelper.RowViews.createToggleRow(this.getActivity(),
                R.string.led);
        ledRow.setId(R.id.led);
        mergeAdapter.addView(ledRow, true);
        TextView hint = ((TextView) ledRow.findViewById(R.id.txt_hint));
        hint.setText(R.string.hint_led);
        hint.setVisibility(View.VISIBLE);
        boolean ledOn =
                prefs.getBoolean("led", false);
        ((CompoundButton) ledRow.findViewById(R.id.chk)).setChecked(ledOn);
        // Sets the timing rows from the LED state. buildNotificationRows refills both LED adapters
        // again after this call, and that later refill sets the final state.
        ledTimingAdapter.refill(ledOn, false);
    }

    /**
     * summaryRow is the view last built by SummaryAdapter.getView, so the toggle acts on the row
     * currently on screen.
     */
    private void toggleNotificationSummary() {
        CompoundButton check =
                (CompoundButton) summaryRow.findViewById(R.id.chk);
        boolean newChecked = !check.isChecked();
        prefs.edit().putBoolean("notification_summary", newChecked).apply();
        check.setChecked(newChecked);
    }

    private void toggleMessageBody() {
        CompoundButton check =
                (CompoundButton) messageBodyRow.findViewById(
                                R.id.chk);
        boolean newChecked = !check.isChecked();
        prefs.edit().putBoolean("notification_message_body", newChecked).apply();
        check.setChecked(newChecked);
    }

    private void openPreview() {
        IntentHelper.startActivity(getActivity(), PreviewActivity.class);
    }

    /**
     * Turning the LED on refills the colour adapter with true, sets the timing adapter from
     * led_flash, and opens an information dialog with LED notes. Turning it off refills both
     * adapters with false. These user-driven refills pass true as their second argument, while the
     * initial build passes false.
     */
    @SuppressWarnings("boxing")
    private void toggleLed() {
        int chkId = R.id.chk;
        CompoundButton check =
                (CompoundButton) ledRow.findViewById(chkId);
        boolean newChecked = !check.isChecked();

        prefs.edit().putBoolean("led", newChecked).apply();
        prefs.edit().putBoolean("led", newChecked).apply();
        check.setChecked(newChecked);
        ledColorAdapter.refill(newChecked, true);
        boolean flash = prefs.getBoolean("led_flash", true);
        if (newChecked) {
            ledTimingAdapter.refill(flash, true);
            AppHelper.createInfoDialog(getActivity(), getString(R.string.information),
                    getString(R.string.led_notes));
        } else {
            ledTimingAdapter.refill(false, true);
        }
    }

    /**
     * Two-slot adapter: position 0 is the colour row and position 1 the flash toggle. Every
     * getView builds a fresh row and ignores convertView. It also updates ledColorRow or
     * ledFlashRow, so the click handlers reach the view that is on screen.
     */
    private class LedColorAdapter extends AnimatedListAdapter<Integer> {

        LedColorAdapter(Context context, List<Integer> argDisplay) {
            super(context, argDisplay, 2);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;

            switch (position) {
                case 0:
                    view = buildLedColorRow();
                    break;
                case 1:
                    view = buildLedFlashRow();
                    break;
                default:
                    break;
            }
            return super.getView(position, view, parent);
        }

        /**
         * The preview's background is set straight from the stored led_color int, read as an ARGB
         * colour. showLedColorPicker later writes the same key.
         */
        private View buildLedColorRow() {
            int col =
                    prefs.getInt("led_color", -16777012);
            ledColorRow =
                    AppHelper.RowViews.createColorPreviewRow(getActivity(), R.string.led_color);
            ledColorRow.setId(R.id.led_color);
            TextView colPrev =
                    ((TextView) ledColorRow
                            .findViewById(R.id.lyt_preview));
            TextView hint =
                    ((TextView) ledColorRow.findViewById(
                            R.id.txt_hint));
            hint.setText(R.string.hint_led_color);
            hint.setVisibility(View.VISIBLE);
            colPrev.setBackgroundColor(col);
            return ledColorRow;
        }

        /**
         * The check box starts from led_flash, which defaults to true, the same default toggleLed
         * and toggleLedFlash use.
         */
        private View buildLedFlashRow() {
            ledFlashRow = AppHelper.RowViews.createToggleRow(getActivity(), R.string.led_flash);
            ledFlashRow.setId(R.id.led_flash);
            TextView hint =
                    ((TextView) ledFlashRow.findViewById(
                                    R.id.txt_hint));
            hint.setText(R.string.hint_led_flash);
            boolean checked =
                    prefs.getBoolean("led_flash", true);
            ((CompoundButton) ledFlashRow.findViewById(R.id.chk)).setChecked(checked);
            return ledFlashRow;
        }
    }

    /**
     * Two-slot adapter: position 0 builds the on-time row and position 1 the off-time row. Both
     * are rebuilt on every getView, so each row shows the latest stored timing.
     */
    private class LedTimingAdapter extends AnimatedListAdapter<Integer> {

        LedTimingAdapter(Context context, List<Integer> argDisplay) {
            super(context, argDisplay, 2);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            switch (position) {
                case 0:
                    view = buildLedOnRow();
                    break;
                case 1:
                    view = buildLedOffRow();
                    break;
                default:
                    break;
            }
            return super.getView(position, view, parent);
        }

        /**
         * The stored value is in milliseconds and is shown in seconds. The default 1000 gives 1.0,
         * which goes into the format_secs string.
         */
        private View buildLedOnRow() {
            double onTime =
                    prefs.getInt("led_on", 1000) / 1000.0;
            ledOnRow =
                    AppHelper.RowViews.createTextPreviewRow(getActivity(), R.string.led_on,
                            String.format(getString(R.string.format_secs), onTime));
            ledOnRow.setId(R.id.led_on);
            TextView hint = ((TextView) ledOnRow.findViewById(R.id.txt_hint));
            hint.setText(R.string.hint_led_on);
            hint.setVisibility(View.VISIBLE);
            return ledOnRow;
        }

        /**
         * The default 300 ms shows as 0.3 seconds. LedOffListener stores new values in
         * milliseconds under the same key.
         */
        private View buildLedOffRow() {
            double offTime =
                    prefs.getInt("led_off", 300) / 1000.0;
            ledOffRow =
                    AppHelper.RowViews.createTextPreviewRow(getActivity(), R.string.led_off,
                            String.format(getString(R.string.format_secs), offTime));
            ledOffRow.setId(R.id.led_off);
            TextView hint =
                    ((TextView) ledOffRow
                            .findViewById(R.id.txt_hint));
            hint.setText(R.string.hint_led_off);
            hint.setVisibility(View.VISIBLE);
            return ledOffRow;
        }

    }

    /**
     * One-slot adapter. Every getView builds a new summary toggle row from notification_summary
     * and stores it in summaryRow for toggleNotificationSummary.
     */
    private class SummaryAdapter extends AnimatedListAdapter<Integer> {

        SummaryAdapter(Context context, List<Integer> argDisplay) {
            super(context, argDisplay, 1);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return super.getView(position, buildSummaryRow(), parent);
        }

        private View buildSummaryRow() {
            boolean summaryOn =
                    prefs.getBoolean("notification_summary", false);
            summaryRow = RowViews.createToggleRow(getActivity(),
                    R.string.notification_summary);
            ((CompoundButton) summaryRow.findViewById(R.id.chk))
                    .setChecked(summaryOn);
            summaryRow.setId(R.id.summary);
            TextView hint =
                    ((TextView) summaryRow.findViewById(
                                    R.id.txt_hint));
            hint.setText(R.string.hint_notification_summary);
            hint.setVisibility(View.VISIBLE);
            return summaryRow;
        }
    }

    /**
     * The timing adapter is refilled with the new flash value before the check box changes, and
     * the value has already been stored.
     */
    private void toggleLedFlash() {
        CompoundButton check;
        check = (CompoundButton) ledFlashRow.findViewById(R.id.chk);
        boolean newChecked = !check.isChecked();
        prefs.edit().putBoolean("led_flash", newChecked).apply();
        ledTimingAdapter.refill(newChecked, true);
        check.setChecked(newChecked);
    }

    /**
     * The picker starts from the stored led_color. Its callback writes each colour change straight
     * to preferences and repaints the colour row's preview.
     */
    private void showLedColorPicker() {
        dismissDialogs();

        @SuppressWarnings("boxing")
        int col = prefs.getInt("led_color", -16777012);
        ColorPickerDialog ccp =
                new ColorPickerDialog(getActivity(), col);
        ccp.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
            @SuppressWarnings("boxing")
            @Override
            public void onColorChanged(int color) {
                // Forces the alpha byte to ff so the stored colour is always opaque. For example,
                // 0x0000ff00 becomes 0xff00ff00.
                color = color | 0xff000000;
                prefs.edit().putInt("led_color", color).apply();
                ledColorRow.findViewById(R.id.lyt_preview)
                        .setBackgroundColor(color);
            }
        });
        ccp.show();
    }

    /**
     * Converts stored milliseconds to slider steps of one tenth of a second. For example, 1000 ms
     * is 1.0 s, which is progress 10 out of a maximum of 100, so the slider covers 0 to 10
     * seconds.
     */
    private void showLedOnDialog() {
        int sec = prefs.getInt("led_on", 1000);
        double secs = sec / 1000.0;
        int progress = (int) (secs * 10.0);
        showSliderDialog("dialog_tag_led_on", getString(R.string.led_on_length),
                100, progress, ledOnListener);
    }

    /**
     * Same conversion as the on time. The default 300 ms is 0.3 s, and 0.3 times 10.0 cast to int
     * gives progress 3.
     */
    private void showLedOffDialog() {
        int sec = prefs.getInt("led_off", 300);
        double secs = sec / 1000.0;
        int progress = (int) (secs * 10.0);
        showSliderDialog("dialog_tag_led_off", getString(R.string.led_off_length),
                100, progress, ledOffListener);
    }

    /**
     * Each status command slot has its own tag and listener, so a restored dialog writes to the
     * right preference key.
     */
    private void showStatusCommand1Picker() {
        showCommandPicker("dialog_status_cmd1", statusCommand1Listener);
    }

    private void showStatusCommand2Picker() {
        showCommandPicker("dialog_status_cmd2", statusCommand2Listener);
    }

    private void showStatusCommand3Picker() {
        showCommandPicker("dialog_status_cmd3", statusCommand3Listener);
    }

    /**
     * Shared by the three status-bar command rows and the three popup command rows. The tag
     * decides which listener restoreDialogs reattaches after recreation.
     */
    @SuppressLint("CommitTransaction")
    private void showCommandPicker(String tag,
            StatusCommandDialog.CommandListener listener) {
        dismissDialogs();
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        dialogFragment = StatusCommandDialog.newInstance(listener);
        try {
            dialogFragment.show(ft, tag);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * The arguments carry the title, the starting progress under the key Slider and the maximum
     * under totalProgress. Building the arguments and showing the dialog both sit inside the try,
     * so any failure is logged.
     */
    private void showSliderDialog(String tag, String title, int max, int progress,
            SliderDialog.SliderListener listener) {
        FragmentTransaction ft =
                getActivity().getSupportFragmentManager().beginTransaction();
        dialogFragment = SliderDialog.newInstance(listener);
        try {
            Bundle args = new Bundle();
            args.putString("title", title);
            args.putInt("Slider", progress);
            args.putInt("totalProgress", max);
            dialogFragment.setArguments(args);
            dialogFragment.show(ft, tag);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Only the title goes in the arguments. PopupHeightListener stores whatever height the dialog
     * returns.
     */
    @SuppressLint("CommitTransaction")
    private void showPopupHeightDialog() {
        dismissDialogs();
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        dialogFragment = DimenDialog.newInstance(popupHeightListener);
        Bundle b = new Bundle();
        b.putString("title", getString(R.string.popup_height));
        dialogFragment.setArguments(b);
        try {
            dialogFragment.show(ft, "tag_popup_height");
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Popup section in order: an optional header, style, height, three toggles and the blocker
     * row, then a commands header with the left, middle and right command rows and the overflow
     * row.
     */
    private void addPopupRows() {
        if (NotificationRows.showPopupHeader) {
            mergeAdapter.addView(AppHelper.RowViews.createSpaceRow(getActivity()));
            mergeAdapter
                    .addView(
                            AppHelper.RowViews.createHeaderView(getActivity(),
                                    R.string.popup_notifications));
        }
        addPopupStyleRow();
        addPopupHeightRow();
        addCloseAfterOpenRow();
        addRemoveAfterReplyRow();
        addShowEmailBodyRow();
        addPopupBlockerRow();
        mergeAdapter.addView(AppHelper.RowViews.createSpaceRow(getActivity()));
        mergeAdapter.addView(
                RowViews.createHeaderView(getActivity(), R.string.popup_commands));
        addPopupCommand1Row();
        addPopupCommand2Row();
        addPopupCommand3Row();
        addPopupOverflowRow();
    }

    /**
     * The stored command code defaults to 0 here, and to 9 and 8 for slots 2 and 3. CommandMapper
     * maps it to the name, the hint and the menu icon shown in this row.
     */
    private void addStatusCommand1Row() {
        int cmd = prefs.getInt("status_command1", 0);
        int cmdIconId = CommandMapper.commandMenuIcon(cmd);
        statusCommand1Row =
                getActivity().getLayoutInflater().inflate(
                        R.layout.row_text_preview_icon, getListView(), false);
        TextView txt = ((TextView) statusCommand1Row.findViewById(R.id.txt));
        txt.setText(R.string.command_1);
        TextView pre =
                ((TextView) statusCommand1Row.findViewById(
                                R.id.txt_preview));
        pre.setText(CommandMapper.commandName(cmd));
        TextView hint =
                ((TextView) statusCommand1Row.findViewById(
                                R.id.txt_hint));
        hint.setVisibility(View.VISIBLE);
        hint.setText(CommandMapper.commandHintName(cmd));
        ImageView iconView =
                ((ImageView) statusCommand1Row.findViewById(
                                R.id.img_icon));
        iconView.setBackgroundResource(R.drawable.bg_image);
        iconView.setImageResource(cmdIconId);
        iconView.setVisibility(View.VISIBLE);
        statusCommand1Row.setId(R.id.command_1);
        mergeAdapter.addView(statusCommand1Row, true);
    }

    /**
     * Second slot, stored under status_command2 and updated by StatusCommand2Listener.
     */
    private void addStatusCommand2Row() {
        int cmd = prefs.getInt("status_command2", 9);
        int cmdIconId = CommandMapper.commandMenuIcon(cmd);
        statusCommand2Row =
                getActivity().getLayoutInflater().inflate(
                        R.layout.row_text_preview_icon, getListView(), false);
        TextView txt = ((TextView) statusCommand2Row.findViewById(R.id.txt));
        txt.setText(R.string.command_2);
        TextView pre =
                ((TextView) statusCommand2Row.findViewById(
                                R.id.txt_preview));
        pre.setText(CommandMapper.commandName(cmd));
        TextView hint =
                ((TextView) statusCommand2Row.findViewById(
                                R.id.txt_hint));
        hint.setVisibility(View.VISIBLE);
        hint.setText(CommandMapper.commandHintName(cmd));
        ImageView iconView =
                ((ImageView) statusCommand2Row.findViewById(
                                R.id.img_icon));
        iconView.setBackgroundResource(R.drawable.bg_image);
        iconView.setImageResource(cmdIconId);
        iconView.setVisibility(View.VISIBLE);
        statusCommand2Row.setId(R.id.command_2);
        mergeAdapter.addView(statusCommand2Row, true);
    }

    /**
     * Third slot, stored under status_command3 and updated by StatusCommand3Listener.
     */
    private void addStatusCommand3Row() {
        int cmd = prefs.getInt("status_command3", 8);
        int cmdIconId = CommandMapper.commandMenuIcon(cmd);
        statusCommand3Row =
                getActivity().getLayoutInflater().inflate(
                        R.layout.row_text_preview_icon, getListView(), false);
        TextView txt = ((TextView) statusCommand3Row.findViewById(R.id.txt));
        txt.setText(R.string.command_3);
        TextView pre =
                ((TextView) statusCommand3Row.findViewById(
                                R.id.txt_preview));
        pre.setText(CommandMapper.commandName(cmd));
        TextView hint =
                ((TextView) statusCommand3Row.findViewById(
                                R.id.txt_hint));
        hint.setVisibility(View.VISIBLE);
        hint.setText(CommandMapper.commandHintName(cmd));
        ImageView iconView =
                ((ImageView) statusCommand3Row.findViewById(
                                R.id.img_icon));
        iconView.setBackgroundResource(R.drawable.bg_image);
        iconView.setImageResource(cmdIconId);
        iconView.setVisibility(View.VISIBLE);
        statusCommand3Row.setId(R.id.command_3);
        mergeAdapter.addView(statusCommand3Row, true);
    }

    /**
     * The preview stays empty until the active popup loader delivers and updatePreviewText copies
     * its desc.
     */
    private void addPopupStyleRow() {
        popupStyleRow = RowViews.createTextPreviewRow(getActivity(),
                R.string.popup_style, "", R.string.hint_popup_style);
        popupStyleRow.setId(R.id.popup_style);
        mergeAdapter.addView(popupStyleRow, true);
    }

    /**
     * The stored default, -1000, maps to the normal label through heightToLabel.
     */
    private void addPopupHeightRow() {
        int h =
                prefs.getInt("popup_height", -1000);
        int label = heightToLabel(h);
        popupHeightRow =
                RowViews.createTextPreviewRow(getActivity(), R.string.popup_height,
                        getString(label), R.string.hint_popup_height);
        popupHeightRow.setId(R.id.popup_height);
        mergeAdapter.addView(popupHeightRow, true);
    }

    /**
     * Stored under popup_close_after_open, which defaults to true.
     */
    private void addCloseAfterOpenRow() {
        closeAfterOpenRow =
                RowViews.createToggleRow(getActivity(),
                        R.string.close_after_open,
                        R.string.hint_close_after_notification_action);
        closeAfterOpenRow.setId(R.id.close_after_open);
        ((CompoundButton) closeAfterOpenRow.findViewById(R.id.chk))
                .setChecked(prefs.getBoolean(
                        "popup_close_after_open", true));
        mergeAdapter.addView(closeAfterOpenRow, true);
    }

    /**
     * Stored under popup_close_after_reply, which defaults to true. toggleRemoveAfterReply writes
     * the same key.
     */
    private void addRemoveAfterReplyRow() {
        removeAfterReplyRow =
                AppHelper.RowViews.createToggleRow(getActivity(), R.string.remove_after_reply,
                        R.string.hint_remove_after_reply);
        removeAfterReplyRow.setId(R.id.remove_after_reply);
        ((CompoundButton) removeAfterReplyRow.findViewById(R.id.chk))
                .setChecked(prefs.getBoolean(
                        "popup_close_after_reply", true));
        mergeAdapter.addView(removeAfterReplyRow, true);
    }

    /**
     * Stored under popup_show_email_body, which defaults to false.
     */
    private void addShowEmailBodyRow() {
        showEmailBodyRow =
                RowViews.createToggleRow(getActivity(),
                        R.string.show_email_body, R.string.hint_popup_show_email_body);
        showEmailBodyRow.setId(R.id.show_email_body);
        ((CompoundButton) showEmailBodyRow.findViewById(R.id.chk))
                .setChecked(prefs.getBoolean("popup_show_email_body", false));
        mergeAdapter.addView(showEmailBodyRow, true);
    }

    /**
     * Has no stored value; a tap goes to openPopupBlocker.
     */
    private void addPopupBlockerRow() {
        View popupBlockerRow =
                RowViews.createTextRow(getActivity(), R.string.popup_blocker,
                        R.string.hint_popup_blocker);
        popupBlockerRow.setId(R.id.popup_blocker);
        mergeAdapter.addView(popupBlockerRow, true);
    }

    private void openCanned() {
        IntentHelper.startActivity(getActivity(), CannedActivity.class);
    }

    /**
     * The left command comes from popup_command1, which defaults to 8. This row's preview uses
     * CommandMapper.commandShortName resolved to a string, while its hint and icon come from
     * commandHintName and commandMenuIcon.
     */
    private void addPopupCommand1Row() {

        int cmd = prefs.getInt("popup_command1", 8);
        int cText = CommandMapper.commandShortName(cmd);
        String sText = getString(cText);
        popupLeftCommandRow =
                getActivity().getLayoutInflater().inflate(R.layout.row_text_preview_icon,
                        getListView(), false);
        popupLeftCommandRow.setId(R.id.popup_left_command);
        TextView txt =
                ((TextView) popupLeftCommandRow
                        .findViewById(R.id.txt));
        txt.setText(R.string.popup_left_command);
        TextView pre =
                ((TextView) popupLeftCommandRow
                        .findViewById(R.id.txt_preview));
        pre.setText(sText);
        TextView hint =
                ((TextView) popupLeftCommandRow
                        .findViewById(R.id.txt_hint));
        hint.setVisibility(View.VISIBLE);
        hint.setText(CommandMapper.commandHintName(cmd));
        int cmdIcon = CommandMapper.commandMenuIcon(cmd);
        ImageView iconView =
                ((ImageView) popupLeftCommandRow
                        .findViewById(R.id.img_icon));
        iconView.setBackgroundResource(R.drawable.bg_image);
        iconView.setImageResource(cmdIcon);
        iconView.setVisibility(View.VISIBLE);

        mergeAdapter.addView(popupLeftCommandRow, true);
    }

    /**
     * Middle slot, stored under popup_command2 with default 10, and built the same way as the left
     * slot.
     */
    private void addPopupCommand2Row() {

        int cmd = prefs.getInt("popup_command2", 10);
        int cText = CommandMapper.commandShortName(cmd);
        String sText = getString(cText);
        popupMiddleCommandRow =
                getActivity().getLayoutInflater().inflate(R.layout.row_text_preview_icon,
                        getListView(), false);
        popupMiddleCommandRow.setId(R.id.popup_middle_command);
        TextView txt =
                ((TextView) popupMiddleCommandRow
                        .findViewById(R.id.txt));
        txt.setText(R.string.popup_middle_command);
        TextView pre =
                ((TextView) popupMiddleCommandRow
                        .findViewById(R.id.txt_preview));
        pre.setText(sText);
        TextView hint =
                ((TextView) popupMiddleCommandRow
                        .findViewById(R.id.txt_hint));
        hint.setVisibility(View.VISIBLE);
        hint.setText(CommandMapper.commandHintName(cmd));
        int cmdIcon = CommandMapper.commandMenuIcon(cmd);
        ImageView iconView =
                ((ImageView) popupMiddleCommandRow
                        .findViewById(R.id.img_icon));
        iconView.setBackgroundResource(R.drawable.bg_image);
        iconView.setImageResource(cmdIcon);
        iconView.setVisibility(View.VISIBLE);

        mergeAdapter.addView(popupMiddleCommandRow, true);
    }

    /**
     * Right slot, stored under popup_command3 with default 0, and built the same way as the left
     * slot.
     */
    private void addPopupCommand3Row() {

        int cmd = prefs.getInt("popup_command3", 0);
        int cText = CommandMapper.commandShortName(cmd);
        String sText = getString(cText);
        popupRightCommandRow =
                getActivity().getLayoutInflater().inflate(R.layout.row_text_preview_icon,
                        getListView(), false);
        popupRightCommandRow.setId(R.id.popup_right_command);
        TextView txt =
                ((TextView) popupRightCommandRow
                        .findViewById(R.id.txt));
        txt.setText(R.string.popup_right_command);
        TextView pre =
                ((TextView) popupRightCommandRow
                        .findViewById(R.id.txt_preview));
        pre.setText(sText);
        TextView hint =
                ((TextView) popupRightCommandRow
                        .findViewById(R.id.txt_hint));
        hint.setVisibility(View.VISIBLE);
        hint.setText(CommandMapper.commandHintName(cmd));
        int cmdIcon = CommandMapper.commandMenuIcon(cmd);
        ImageView iconView =
                ((ImageView) popupRightCommandRow
                        .findViewById(R.id.img_icon));
        iconView.setBackgroundResource(R.drawable.bg_image);
        iconView.setImageResource(cmdIcon);
        iconView.setVisibility(View.VISIBLE);

        mergeAdapter.addView(popupRightCommandRow, true);
    }

    /**
     * Has no preview. The chosen overflow commands are saved as a string set by OverflowListener.
     */
    private void addPopupOverflowRow() {
        View popupOverflowRow =
                RowViews.createTextRow(getActivity(), R.string.popup_overflow_commands,
                        R.string.hint_popup_overflow_commands);
        popupOverflowRow.setId(R.id.popup_overflow_commands);
        mergeAdapter.addView(popupOverflowRow, true);
    }

    /**
     * On return, onResume restarts the popup loader, so a newly chosen style shows in the style
     * row.
     */
    private void openPopupStyleList() {
        IntentHelper.startActivity(getActivity(), PopupListActivity.class);
    }

    private void showPopupLeftCommandPicker() {
        showCommandPicker("dialog_left_cmd", popupLeftCommandListener);
    }

    private void showPopupMiddleCommandPicker() {
        showCommandPicker("dialog_middle_cmd", popupMiddleCommandListener);
    }

    private void showPopupRightCommandPicker() {
        showCommandPicker("dialog_right_cmd", popupRightCommandListener);
    }

    private void showPopupOverflowPicker() {
        showOverflowDialog(overflowListener);
    }

    @SuppressLint("CommitTransaction")
    private void showOverflowDialog(CommandOverflowDialog.OverflowListener listener) {
        dismissDialogs();
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        dialogFragment = CommandOverflowDialog.newInstance(listener);
        try {
            dialogFragment.show(ft, "dialog_overflow_commands");
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    private void onPopupHeightClick() {
        showPopupHeightDialog();
    }

    /**
     * Same pattern as the other toggles: invert the box, store the value, then set the box.
     */
    private void toggleCloseAfterOpen() {
        CompoundButton cb =
                (CompoundButton) closeAfterOpenRow
                        .findViewById(R.id.chk);
        boolean b = !cb.isChecked();
        prefs.edit().putBoolean("popup_close_after_open", b).apply();
        cb.setChecked(b);
    }

    private void toggleRemoveAfterReply() {
        CompoundButton cb =
                (CompoundButton) removeAfterReplyRow
                        .findViewById(R.id.chk);
        boolean b = !cb.isChecked();
        prefs.edit().putBoolean("popup_close_after_reply", b).apply();
        cb.setChecked(b);
    }

    private void toggleShowEmailBody() {
        CompoundButton cb =
                (CompoundButton) showEmailBodyRow
                        .findViewById(R.id.chk);
        boolean b = !cb.isChecked();
        prefs.edit().putBoolean("popup_show_email_body", b).apply();
        cb.setChecked(b);
    }

    /**
     * Opens ContainerActivity unless the app's package name equals one fixed package string. In
     * that case a long toast says the feature is only in the full version.
     */
    private void openPopupBlocker() {
        if (!AppConstants.PACKAGE_NAME.equals("com.hermes.enotifylite")) {
            IntentHelper.startActivity(getActivity(), ContainerActivity.class);
        } else {
            IntentHelper.showToast(getActivity(), "Only available in the full version",
                    Toast.LENGTH_LONG);
        }
    }

    /**
     * Dispatches on the id each row builder gave its row with setId. Any id not listed fails
     * Assert.assertTrue(false), which throws an AssertionFailedError.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        int vid = v.getId();
        if (vid == R.id.icon) {
            onIconClick();
        } else if (vid == R.id.sound) {
            launchSoundChooser();
        } else if (vid == R.id.vibrate) {
            launchVibrationChooser();
        } else if (vid == R.id.priority) {
            onPriorityClick();
        } else if (vid == R.id.visibility) {
            onVisibilityClick();
        } else if (vid == R.id.number_of_notifications) {
            onNumberClick();
        } else if (vid == R.id.summary) {
            toggleNotificationSummary();
        } else if (vid == R.id.notification_message_body) {
            toggleMessageBody();
        } else if (vid == R.id.preview) {
            openPreview();
        } else if (vid == R.id.led) {
            toggleLed();
        } else if (vid == R.id.led_color) {
            showLedColorPicker();
        } else if (vid == R.id.led_flash) {
            toggleLedFlash();
        } else if (vid == R.id.led_on) {
            showLedOnDialog();
        } else if (vid == R.id.led_off) {
            showLedOffDialog();
        } else if (vid == R.id.command_1) {
            showStatusCommand1Picker();
        } else if (vid == R.id.command_2) {
            showStatusCommand2Picker();
        } else if (vid == R.id.command_3) {
            showStatusCommand3Picker();
        } else if (vid == R.id.popup_style) {
            openPopupStyleList();
        } else if (vid == R.id.popup_height) {
            onPopupHeightClick();
        } else if (vid == R.id.close_after_open) {
            toggleCloseAfterOpen();
        } else if (vid == R.id.remove_after_reply) {
            toggleRemoveAfterReply();
        } else if (vid == R.id.show_email_body) {
            toggleShowEmailBody();
        } else if (vid == R.id.popup_blocker) {
            openPopupBlocker();
        } else if (vid == R.id.popup_left_command) {
            showPopupLeftCommandPicker();
        } else if (vid == R.id.popup_middle_command) {
            showPopupMiddleCommandPicker();
        } else if (vid == R.id.popup_right_command) {
            showPopupRightCommandPicker();
        } else if (vid == R.id.popup_overflow_commands) {
            showPopupOverflowPicker();
        } else if (vid == R.id.summary_commands) {
            toggleSummaryCommands();
        } else if (vid == R.id.canned) {
            openCanned();
        } else {
            Assert.assertTrue(false);
        }
    }

    /**
     * Dismisses and clears whichever dialogs are held. If a dismiss throws, the stack trace is
     * printed and that field keeps its reference, because the exception skips the line that clears
     * it.
     */
    private void dismissDialogs() {
        if (dialogFragment != null) {
            try {
                dialogFragment.dismiss();
                dialogFragment = null;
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
     * Only the checked variant of the text callback acts. The plain onTextEntered leaves
     * everything unchanged.
     */
    private class NumberListener implements TextDialog.CheckedTextListener {

        @Override
        public void onTextEntered(DialogFragment dialog,
                String text) {
        }

        /**
         * With unlimited checked, the text is replaced by the digits of Integer.MAX_VALUE.
         * Otherwise "12" saves 12. "-3" parses but fails the digit-only test, and "abc" or ""
         * throw while parsing and land in the catch; all three show the invalid number toast. The
         * dialog is closed and cleared in every case.
         */
        @SuppressWarnings("boxing")
        @Override
        public void onTextEnteredChecked(DialogFragment dialog,
                String text, boolean checked) {
            int numNotifications;
            if (checked) {
                text = Integer.MAX_VALUE + "";
            }
            try {
                numNotifications = Integer.parseInt(text);
                if (TextUtils.isEmpty(text) || !TextUtils.isDigitsOnly(text)) {
                    IntentHelper.showToast(getActivity(),
                            getString(R.string.invalid_number), Toast.LENGTH_SHORT);
                } else {
                    prefs.edit().putInt("number_of_notifications", numNotifications).apply();
                    TextView view = (TextView) numberRow.findViewById(
                            R.id.txt_preview);
                    view.setText(
                            numNotifications == Integer.MAX_VALUE ?
                                    getString(R.string.unlimited) :
                                    numNotifications + "");
                    // Keeps the summary row tied to a limit of exactly 1, passing true as the
                    // other user-driven refills do.
                    summaryAdapter.refill(numNotifications == 1, true);
                }
            } catch (Exception ex) {
                IntentHelper.showToast(getActivity(), getString(R.string.invalid_number),
                        Toast.LENGTH_SHORT);
            }
            dialog.dismiss();
            dialogFragment = null;
        }

        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            dialogFragment = null;
        }
    }

    /**
     * Saves the chosen icon value and shows its drawable through the same NotificationHelper
     * lookup that addIconRow uses. It closes the dialog through the dialogFragment field.
     */
    class IconListener implements IconPickerDialog.OnIconSelectedListener {

        @SuppressWarnings("boxing")
        @Override
        public void onIconSelected(DialogFragment dialog,
                int iconId) {
            prefs.edit().putInt("not_icon_id", iconId).apply();
            int iconRes = NotificationHelper.iconResAt(iconId);
            ((ImageView) iconRow.findViewById(R.id.img_icon))
                    .setImageResource(iconRes);
            dialogFragment.dismiss();
            dialogFragment = null;
        }
    }

    /**
     * Stores the chosen priority and shows its label from NotificationHelper.PriorityLabels.
     * Cancelling only closes the dialog and leaves the stored value as it was.
     */
    class PriorityListener implements PriorityDialog.PriorityListener {

        @SuppressWarnings("boxing")
        @Override
        public void onPrioritySelected(DialogFragment dialog,
                int priority) {
            prefs.edit().putInt("notification_priority", priority).apply();
            int labelRes = NotificationHelper.PriorityLabels.getPriorityLabelRes(priority);
            ((TextView) priorityRow.findViewById(R.id.txt_preview))
                    .setText(labelRes);
            dialog.dismiss();
            dialogFragment = null;
        }

        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            dialogFragment = null;
        }

    }

    /**
     * Stores the chosen visibility and shows its label resolved through
     * NotificationHelper.VisibilityLabels. Cancelling leaves the stored value unchanged.
     */
    class VisibilityListener implements VisibilityDialog.Listener {

        @SuppressWarnings("boxing")
        @Override
        public void onVisibilitySelected(DialogFragment dialog,
                int visibility) {
            prefs.edit().putInt("notification_visibility", visibility).apply();
            String label =
                    getString(NotificationHelper.VisibilityLabels.getVisibilityLabelRes(visibility));

            ((TextView) visibilityRow.findViewById(R.id.txt_preview))
                    .setText(label);
            dialog.dismiss();
            dialogFragment = null;
        }

        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            dialogFragment = null;
        }
    }

    /**
     * Called for every change to the default preferences while it is registered, between onCreate
     * and onPause. It takes no action.
     */
    private class PreferenceChangeListener
            implements SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                String key) {
        }
    }

    /**
     * The reverse of showLedOnDialog's conversion. Progress 25 gives 2.5 s, which is stored as
     * 2500 ms, and the preview shows the seconds through delay_format.
     */
    private class LedOnListener implements SliderDialog.SliderListener {
        @SuppressWarnings("boxing")
        @Override
        public void onValueSelected(DialogFragment dialog, int progress) {
            double secs = progress / 10.0;
            SharedPreferences.Editor editor = prefs.edit();
            int millis = (int) (1000.0 * secs);
            editor.putInt("led_on", millis);
            editor.apply();
            String secsString = String.format(getString(R.string.delay_format), secs);
            ((TextView) ledOnRow.findViewById(R.id.txt_preview))
                    .setText(secsString);
            dialog.dismiss();
            dialogFragment = null;
        }

        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            dialogFragment = null;
        }
    }

    /**
     * Same conversion for the off time. Progress 3 gives 0.3 s, which is stored as 300 ms under
     * led_off.
     */
    private class LedOffListener implements SliderDialog.SliderListener {
        @SuppressWarnings("boxing")
        @Override
        public void onValueSelected(DialogFragment dialog, int progress) {
            double secs = progress / 10.0;
            SharedPreferences.Editor editor = prefs.edit();
            int millis = (int) (1000.0 * secs);
            editor.putInt("led_off", millis);
            editor.apply();
            String secsString = String.format(getString(R.string.delay_format), secs);
            ((TextView) ledOffRow.findViewById(R.id.txt_preview))
                    .setText(secsString);
            dialog.dismiss();
            dialogFragment = null;
        }

        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            dialogFragment = null;
        }
    }

    /**
     * Stores the chosen code under status_command1 and refreshes the row's icon and full command
     * name from CommandMapper.
     */
    class StatusCommand1Listener implements StatusCommandDialog.CommandListener {

        @SuppressWarnings("boxing")
        @Override
        public void onCommandSelected(DialogFragment dialog, int choice) {
            prefs.edit().putInt("status_command1", choice).apply();
            ((ImageView) statusCommand1Row.findViewById(R.id.img_icon))
                    .setImageResource(CommandMapper.commandMenuIcon(choice));
            ((TextView) statusCommand1Row.findViewById(R.id.txt_preview))
                    .setText(CommandMapper.commandName(choice));
            dialog.dismiss();
            dialogFragment = null;
        }

        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            dialogFragment = null;
        }
    }

    /**
     * Stores the chosen code under status_command2 and refreshes the row's icon and command name.
     */
    class StatusCommand2Listener implements StatusCommandDialog.CommandListener {

        @SuppressWarnings("boxing")
        @Override
        public void onCommandSelected(DialogFragment dialog, int choice) {
            prefs.edit().putInt("status_command2", choice).apply();
            ((ImageView) statusCommand2Row.findViewById(R.id.img_icon))
                    .setImageResource(CommandMapper.commandMenuIcon(choice));
            ((TextView) statusCommand2Row.findViewById(R.id.txt_preview))
                    .setText(CommandMapper.commandName(choice));
            dialog.dismiss();
            dialogFragment = null;
        }

        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            dialogFragment = null;
        }
    }

    /**
     * Stores the chosen code under status_command3 and refreshes the row's icon and command name.
     */
    class StatusCommand3Listener implements StatusCommandDialog.CommandListener {

        @SuppressWarnings("boxing")
        @Override
        public void onCommandSelected(DialogFragment dialog, int choice) {
            prefs.edit().putInt("status_command3", choice).apply();
            ((ImageView) statusCommand3Row.findViewById(R.id.img_icon))
                    .setImageResource(CommandMapper.commandMenuIcon(choice));
            ((TextView) statusCommand3Row.findViewById(R.id.txt_preview))
                    .setText(CommandMapper.commandName(choice));
            dialog.dismiss();
            dialogFragment = null;
        }

        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            dialogFragment = null;
        }
    }

    /**
     * Stores the returned height as it is and relabels the row through heightToLabel. For example,
     * -1 shows the fill-screen label.
     */
    class PopupHeightListener implements DimenDialog.DimenListener {

        @SuppressWarnings("boxing")
        @Override
        public void onDimenSelected(DialogFragment dialog, int height) {
            prefs.edit()
                    .putInt("popup_height", height).apply();
            int label = heightToLabel(height);
            ((TextView) popupHeightRow.findViewById(R.id.txt_preview))
                    .setText(label);
            dialogFragment.dismiss();
            dialogFragment = null;
        }

        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            dialogFragment = null;
        }
    }

    /**
     * Besides the icon and the name, also refreshes the hint text, since each popup command row
     * shows a hint specific to its command.
     */
    class PopupLeftCommandListener implements StatusCommandDialog.CommandListener {

        @SuppressWarnings("boxing")
        @Override
        public void onCommandSelected(DialogFragment dialog, int choice) {
            prefs.edit().putInt("popup_command1", choice).apply();
            ((ImageView) popupLeftCommandRow.findViewById(R.id.img_icon))
                    .setImageResource(CommandMapper.commandMenuIcon(choice));
            ((TextView) popupLeftCommandRow.findViewById(R.id.txt_preview))
                    .setText(CommandMapper.commandName(choice));
            ((TextView) popupLeftCommandRow.findViewById(R.id.txt_hint))
                    .setText(CommandMapper.commandHintName(choice));
            dialog.dismiss();
            dialogFragment = null;
        }

        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            dialogFragment = null;
        }
    }

    /**
     * Stores the middle choice under popup_command2 and refreshes the icon, name and hint from
     * CommandMapper.
     */
    class PopupMiddleCommandListener implements StatusCommandDialog.CommandListener {

        @SuppressWarnings("boxing")
        @Override
        public void onCommandSelected(DialogFragment dialog, int choice) {
            prefs.edit().putInt("popup_command2", choice).apply();
            ((ImageView) popupMiddleCommandRow
                    .findViewById(R.id.img_icon))
                    .setImageResource(CommandMapper.commandMenuIcon(choice));
            ((TextView) popupMiddleCommandRow
                    .findViewById(R.id.txt_preview))
                    .setText(CommandMapper.commandName(choice));
            ((TextView) popupMiddleCommandRow
                    .findViewById(R.id.txt_hint))
                    .setText(CommandMapper.commandHintName(choice));
            dialog.dismiss();
            dialogFragment = null;
        }

        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            dialogFragment = null;
        }
    }

    /**
     * Stores the right choice under popup_command3 and refreshes the icon, name and hint from
     * CommandMapper.
     */
    class PopupRightCommandListener implements StatusCommandDialog.CommandListener {

        @SuppressWarnings("boxing")
        @Override
        public void onCommandSelected(DialogFragment dialog, int choice) {
            prefs.edit().putInt("popup_command3", choice).apply();
            ((ImageView) popupRightCommandRow.findViewById(
                    R.id.img_icon))
                    .setImageResource(CommandMapper.commandMenuIcon(choice));
            ((TextView) popupRightCommandRow.findViewById(
                    R.id.txt_preview)).setText(CommandMapper.commandName(choice));
            ((TextView) popupRightCommandRow.findViewById(
                    R.id.txt_hint))
                    .setText(CommandMapper.commandHintName(choice));
            dialog.dismiss();
            dialogFragment = null;
        }

        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            dialogFragment = null;
        }
    }

    /**
     * Saves the chosen codes as strings in a LinkedHashSet, which drops duplicates and keeps the
     * first occurrence. For example, [4, 2, 4] becomes {"4", "2"}. onCancelled only closes the
     * dialog and stores nothing.
     */
    class OverflowListener implements CommandOverflowDialog.OverflowListener {

        @Override
        public void onCommandsSaved(DialogFragment dialog, List<Integer> choices) {
            List<String> set = new ArrayList<String>(choices.size());
            for (Integer n : choices) {
                set.add(String.valueOf(n));
            }
            Set<String> overflowCommands = new LinkedHashSet<>(set);
            prefs.edit().putStringSet("popup_overflow_commands", overflowCommands)
                    .apply();
            dialog.dismiss();
            dialogFragment = null;
        }

        @Override
        public void onCancelled(DialogFragment dialog) {
            dialog.dismiss();
            dialogFragment = null;
        }
    }

}
