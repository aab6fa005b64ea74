/*
 * Builds and runs the settings screen for one alert as a single list. A MergeAdapter joins three
 * kinds of rows: fixed rows, small sub-adapters that slide option rows in and out, and cursor
 * adapters that list the alert's triggers and schedules. The alert id, profile id, default flag
 * and type arrive as fragment arguments and live in a parcelable AlertModel, together with the
 * pending trigger action and the copy-or-move flag. Three loaders read the alert row, its triggers
 * and its schedules; the alert row builds the rows only while loadingData is clear, and later
 * loads just refresh the cursor the handlers read. List taps are routed by row id to toggles that
 * write straight to MailProvider, to dialog fragments whose listeners store the choice, or to
 * other activities whose results reload the alert. Adding a trigger can wait on runtime
 * permissions and a contact pick, which finish through onRequestPermissionsResult,
 * onActivityResult and onResume.
 */
package com.pelvofen.mailapplib.fragment;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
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
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.commonsware.cwac.richedit.RichEditText;
import com.obtetra.intent.IntentHelper;
import com.pelvofen.mailapplib.AppConstants;
import com.pelvofen.mailapplib.AppHelper;
import com.pelvofen.mailapplib.AppHelper.RowViews;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.activity.ChooseSoundActivity;
import com.pelvofen.mailapplib.activity.ChooseVibrationActivity;
import com.pelvofen.mailapplib.activity.EditorActivity;
import com.pelvofen.mailapplib.activity.TtsActivity;
import com.pelvofen.mailapplib.adapter.NotificationRowAdapter;
import com.pelvofen.mailapplib.adapter.OverrideVolumeAdapter;
import com.pelvofen.mailapplib.customviews.CheckedSecondaryTextRow;
import com.pelvofen.mailapplib.customviews.CheckedTextRow2;
import com.pelvofen.mailapplib.dialog.AccountDialog;
import com.pelvofen.mailapplib.dialog.AccountDialog2;
import com.pelvofen.mailapplib.dialog.AlertStateDialog;
import com.pelvofen.mailapplib.dialog.CopyMoveDialog;
import com.pelvofen.mailapplib.dialog.EmailPickerDialog;
import com.pelvofen.mailapplib.dialog.PhoneNumberDialog;
import com.pelvofen.mailapplib.dialog.RepeatCountDialog;
import com.pelvofen.mailapplib.dialog.RepeatIntervalDialog;
import com.pelvofen.mailapplib.dialog.SenderDialog;
import com.pelvofen.mailapplib.dialog.TextDialog;
import com.pelvofen.mailapplib.dialog.TimeRangeDialog;
import com.pelvofen.mailapplib.dialog.TriggerDialog;
import com.pelvofen.mailapplib.dialog.TriggerDialog2;
import com.pelvofen.mailapplib.dialog.VolumeDialog;
import com.pelvofen.mailapplib.logging.Logger;
import com.pelvofen.mailapplib.provider.MailProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Displays all the available options for the specified alert.
 */
public class AlertEditFragment extends ListFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Cursor adapter for the alert's schedules plus one trailing add row. It is created in
     * onCreate, fed by the schedule loader, and embedded in rowAdapter only for alerts that are
     * not the default alert.
     */
    private ScheduleAdapter scheduleAdapter;

    /**
	 * Implementation of the option to copy/move an alert to another profile.
	 */
    private class CopyMoveHandler implements CopyMoveDialog.CopyMoveListener {

        /*
		 * (non-Javadoc)
		 * 
		 * @see
		 * com.pelvofen.mailapplib.dialog.CopyMoveDialog.CopyMoveListener#onCopy
		 * (android.support.v4.app.DialogFragment)
		 */
        @Override
        public void onCopy(DialogFragment dialog) {
            (model).copying = true;
            // The flag is set on the model before the profile dialog opens because the choice is
            // acted on later, in ProfileSelectListener. The model is also what gets saved and
            // restored across recreation.
            dialog.dismiss();
            
            Bundle args = new Bundle();
            // Hands the alert's current profile to AccountDialog under exclude_id.
            args.putInt("exclude_id", 
                    (model).profileId);
            
            showProfileDialog(args, profileCallback);
       }

        /*
		 * (non-Javadoc)
		 * 
		 * @see
		 * com.pelvofen.mailapplib.dialog.CopyMoveDialog.CopyMoveListener#onMove
		 * (android.support.v4.app.DialogFragment)
		 */
        @Override
        public void onMove(DialogFragment dialog) {
            (model).copying = false;
            // Same path as onCopy but with copying cleared, so ProfileSelectListener moves the
            // alert instead of duplicating it.
            dialog.dismiss();
            
            Bundle args = new Bundle();
            args.putInt("exclude_id", 
                    (model).profileId);
            
            showProfileDialog(args, profileCallback);
        }

        /*
		 * (non-Javadoc)
		 * 
		 * @see
		 * com.pelvofen.mailapplib.dialog.CopyMoveDialog.CopyMoveListener#onCancel
		 * (android.support.v4.app.DialogFragment)
		 */
        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
        }
    }

    /**
	 * Callback interface that handles the user selecting a profile.
	 */
    private class ProfileSelectListener implements AccountDialog.AccountListener {

        /**
		 * Callback when the user selects a profile.
		 * 
		 * @param dialog
		 * @param profileId
		 */
        @Override
        public void onAccountSelected(DialogFragment dialog, int profileId) {
            // Branches on the flag stored by CopyMoveHandler. Copying inserts a duplicate of the
            // alert with its triggers and schedules under profileId; otherwise the alert row's
            // profile_id is rewritten.
            if ((model).copying)
                copyAlertToProfile(profileId);
            else
                moveToProfile(profileId);
            
            dialog.dismiss();
            // Clearing the tracked dialog keeps dismissDialog from dismissing an already closed
            // dialog the next time another dialog opens.
            AlertEditFragment.this.dialog = null;
        }

        /**
		 * Callback when the user cancels the dialog.
		 */
        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            AlertEditFragment.this.dialog = null;
        }

    }

    /**
     * Row Adapter.
     */
	private com.commonsware.cwac.merge.MergeAdapter rowAdapter = new com.commonsware.cwac.merge.MergeAdapter();

    /**
     * Model.
     */
    private AlertModel model = new AlertModel();
    
    /**
	 * Implementation of the dialog that shows a selection of the sound volume.
	 */
    private VolumeSelectListener volumeCallback = new VolumeSelectListener();
    /**
     * Listener objects are held in fields so that restoreDialogs can hand these same instances to
     * dialogs the fragment manager recreates.
     */
    private ProfileSelectListener profileCallback = new ProfileSelectListener();

    /**
	 * Implementation of the dialog that shows a selection of the repeat count.
	 */
    private RepeatCountSelectListener repeatCountCallback = new RepeatCountSelectListener();
    /**
     * Receives the number chosen for a picked contact and stores it as a trigger of whatever type
     * model.action holds at that moment.
     */
    private PhoneNumberCallback phoneCallback = new PhoneNumberCallback();
    /**
     * Receives the address chosen for a picked contact and stores it as a trigger of type 2.
     */
    private EmailAddressListener emailCallback = new EmailAddressListener();

    /**
     * Handles the result of PhoneNumberDialog, which onResume opens after a contact pick for
     * alerts of type 1.
     */
    private class PhoneNumberCallback implements
            PhoneNumberDialog.PhoneNumberListener {
        @Override
        public void onPhoneNumberSelected(DialogFragment dialog, String num) {
            // Dismissal is wrapped in try/catch so that a failing dismiss, such as one after the
            // activity state was saved, still lets the number be stored below.
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            AlertEditFragment.this.dialog = null;
            
            // A null number means nothing was chosen, so no trigger is added. Otherwise the
            // trigger type is model.action, which was set by TriggerTypeListener or
            // SmsTriggerListener when the trigger kind was picked.
            if (num != null) {
                addTrigger(Integer.toString(model.alertId),
                        model.action, num);
            }
        }
        
        @Override
        public void onCancel(DialogFragment dialog) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            AlertEditFragment.this.dialog = null;
        }
    }

    /**
     * Handles EmailPickerDialog, which onResume opens after a contact pick for alerts whose type
     * is not 1.
     */
    private class EmailAddressListener implements
            EmailPickerDialog.EmailPickerListener {

        @Override
        public void onEmailSelected(DialogFragment dialog, String email) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            AlertEditFragment.this.dialog = null;
            
            // A null address adds nothing. A chosen address becomes a trigger of type 2, whatever
            // model.action holds.
            if (email != null) {
                addTrigger(Integer.toString(model.alertId), 2, email);
            }
        }

        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            AlertEditFragment.this.dialog = null;
        }
    }

    /**
     * Persists a repeat count chosen in RepeatCountDialog and refreshes the count row in place
     * instead of rebuilding the list.
     */
    class RepeatCountSelectListener implements RepeatCountDialog.RepeatCountListener {

        /**
		 * Callback when the user selects a value for the repeat count.
		 * 
		 * @param dialog
		 * @param count
		 */
        @Override
        public void onRepeatCountSelected(DialogFragment dialog, int count) {
            // Writes repeatCount on the alert row matched by model.alertId. The row on screen is
            // updated separately because onLoadFinished does not rebuild rows while loadingData is
            // set.
            ContentResolver cr = getActivity().getContentResolver();
            ContentValues cv = new ContentValues();
            cv.put("repeatCount", count);
            cr.update(MailProvider.alertUri, cv, "_id=?",
                    new String[] { Integer.toString(model.alertId) });
            
            // setRepeatCount stores the value and calls notifyDataSetChanged, so the count row is
            // recreated with the new label.
            repeatOptions.setRepeatCount(count);
            
            dialog.dismiss();
            
            AlertEditFragment.this.dialog = null;
        }

        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            AlertEditFragment.this.dialog = null;
        }
    }

    /**
     * Implementation of the dialog that shows a selection of the repeat interval.
     */
    private RepeatIntervalSelectListener intervalCallback = new RepeatIntervalSelectListener();

    /**
     * Same pattern as the count listener, applied to the repeatInterval column and the interval
     * row.
     */
    private class RepeatIntervalSelectListener implements
            RepeatIntervalDialog.RepeatIntervalListener {

        /**
		 * Callback when the user selects a value for the repeat interval.
		 * 
		 * @param dialog
		 * @param interval
		 */
        @Override
        public void onRepeatIntervalSelected(DialogFragment dialog, int interval) {
            ContentResolver cr = getActivity().getContentResolver();
            ContentValues cv = new ContentValues();
            cv.put("repeatInterval", interval);
            cr.update(MailProvider.alertUri, cv, "_id=?",
                    new String[] { Integer.toString(model.alertId) });
            
            repeatOptions.setRepeatInterval(interval);
            
            dialog.dismiss();
            
            AlertEditFragment.this.dialog = null;
        }

        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            AlertEditFragment.this.dialog = null;
        }
    }

	/**
	 * Implementation of the dialog that shows a selection of the sound volume.
	 */
    private OverrideVolumeListener overrideVolumeCallback = new OverrideVolumeListener();
    
    /**
     * Implementation of the dialog that allows the alert state to be changed.
     */
    private AlertStateSelectListener alertStateCallback = new AlertStateSelectListener();
    
    /**
     * Implementation of the dialog that allows a text string to be entered.
     */
    private TextInputListener textCallback = new TextInputListener();

    /**
     * Implementation of the dialog used to enter a time range.
     */
    private TimeRangeListener timeCallback = new TimeRangeListener();

	/**
     * Alert name callback.
     */
    private AlertNameListener nameCallback = new AlertNameListener();

    /**
     * Currently open dialog.
     */
    private DialogFragment dialog;
    
    /**
     * Action mode.
     */
    private ActionMode actionMode;

    /**
	 * ID of a pending alert ID.
	 */
    private int pendingAlertId = -1;

    /**
     * Request code of the vibration chooser.
     */
    private final int vibrationRequestCode = 49156;

	/**
	 * Contextual action mode for bulk deletion of triggers and schedules picked by long press. The
	 * selection itself lives in each adapter's checkedIds.
	 */
	private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(android.view.ActionMode mode,
                Menu menu) {
            // Inflates the context_history menu; of its items only menu_delete is acted on.
            mode.getMenuInflater().inflate(R.menu.context_history, menu);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // The field is cleared only when the mode being destroyed is the stored one, so a
            // newer mode started meanwhile is kept.
            if (actionMode == mode) {
                actionMode = null;
            }
            
            // However the mode ends, through deletion, back or another item, both selections are
            // dropped and the rows redrawn so no check marks remain.
            triggerAdapter.checkedIds.clear();
            triggerAdapter.notifyDataSetChanged();
            
            scheduleAdapter.checkedIds.clear();
            scheduleAdapter.notifyDataSetChanged();
            
            Log.i(TAG, "destroyed");
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Only delete is handled here. Any other item ends the mode and is reported as
            // unhandled.
            if (item.getItemId() == R.id.menu_delete) {
                Log.i(TAG, "delete");
                deleteSelected();
                return true;
            }
            
            mode.finish();
            return false;
        }

        // Deletes triggers before schedules and shows one toast for both. It then finishes the
        // mode, which clears the selections in onDestroyActionMode.
        private void deleteSelected() {
            deleteSelectedTriggers();
            deleteSelectedSchedules();
            
            IntentHelper.showToast(getActivity(), 
                    getString(R.string.deleted), Toast.LENGTH_SHORT);
            
            // Uses the stored actionMode rather than the mode passed to onActionItemClicked; the
            // two are the same object while this mode is the current one.
            actionMode.finish();
        }

        // Deletes each checked trigger by _id and keeps the alert's trigger_count in step with the
        // number of triggers left.
        private void deleteSelectedTriggers() {
            Set<Integer> ids = triggerAdapter.checkedIds.keySet();
            // Nothing checked means nothing is deleted and no count is written.
            if (ids.isEmpty()) {
                return;
            }
            
            ContentValues cv = new ContentValues();
            // The count starts from the loaded cursor and drops by one for each successful delete.
            // With 5 triggers and 2 checked, trigger_count is written as 4 and then 3.
            int count = triggerAdapter.getCursor().getCount();
            for (Integer id : ids) {
                ContentResolver cr = getActivity().getContentResolver();
                int changed = cr.delete(MailProvider.triggerUri,
                        "_id=?",
                        new String[] { Integer.toString(id) });
                // A failed delete is only logged, and the count is not reduced for it.
                if (changed <= 0) {
                    Log.e(TAG, "delete failed: " + id);
                }
                else {
                    --count;
                    cv.clear();
                    cv.put("trigger_count", count);
                    cr.update(MailProvider.alertUri, cv, "_id=?",
                            new String[] { Integer.toString((model).alertId) });
                }
            }
        }

        // Mirrors deleteSelectedTriggers for schedules and the schedule_count column.
        private void deleteSelectedSchedules() {
            Set<Integer> ids = scheduleAdapter.checkedIds.keySet();
            if (ids.isEmpty()) {
                return;
            }
            
            ContentValues cv = new ContentValues();
            // With 3 schedules loaded and 1 checked and deleted, schedule_count is written as 2.
            int count = scheduleAdapter.getCursor().getCount();
            for (Integer id : ids) {
                ContentResolver cr = getActivity().getContentResolver();
                int changed = cr.delete(MailProvider.scheduleUri,
                        "_id=?",
                        new String[] { Integer.toString(id) });
                if (changed <= 0) {
                    Log.e(TAG, "delete failed: " + id);
                }
                else {
                    --count;
                    cv.clear();
                    cv.put("schedule_count", count);
                    cr.update(MailProvider.alertUri, cv, "_id=?",
                            new String[] { Integer.toString((model).alertId) });
                }
            }
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Redraws the merged list so rows show their checked state. Returning false tells the
            // framework the menu itself was not changed.
            rowAdapter.notifyDataSetChanged();
            return false;
        }
    };
    
    /**
     * Cursor adapter for the alert's triggers plus one trailing add row. It is created in onCreate
     * and fed by the trigger loader.
     */
    private TriggerAdapter triggerAdapter;
    
    private static final String TAG = "AlertEditFragment";

    /**
     * Supplies the two rows under the repeat toggle: position 0 is the count and position 1 the
     * interval. Its items only mark how many rows exist.
     */
    private static class RepeatAdapter extends ArrayAdapter<Integer> {
        /**
         * True while rows built by getView should slide in. configure sets it, and the end of an
         * entry animation clears it.
         */
        private boolean animating;

        private int repeatCount;
        private int repeatInterval;

		private final Context context;

        /**
         * In addRepeatRow the list passed in starts empty, so no rows show until configure is
         * called with enabled true.
         */
        RepeatAdapter(Context context, List<Integer> list, int repeatCount,
                int repeatInterval) {
        	
            super(context, 0, list);
            
            this.repeatCount = repeatCount;
            this.repeatInterval = repeatInterval;
            this.context = context;
        }

        private void setRepeatCount(int count) {
        	this.repeatCount = count;
        	
        	this.notifyDataSetChanged();
        }

        private void setRepeatInterval(int interval) {
        	this.repeatInterval = interval;
        	
        	this.notifyDataSetChanged();
        }
        
        /**
         * enabled adds the items 0 and 1, so two rows appear, and clearing removes both. The item
         * values are never read, since getView picks the row by position.
         */
        public void configure(boolean enabled, boolean animate) {
            this.animating = animate;
            if (enabled) {
                this.add(0);
                this.add(1);
            } else {
                this.clear();
            }
        }

        /**
         * Builds a fresh row on every call and ignores convertView, so the labels follow the
         * current repeatCount and repeatInterval.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if (position == 0) {
                view = createCountRow(repeatCount);
            } else {
                view = createIntervalRow(repeatInterval);
            }

            // Rows built before the first animation ends all slide in, so both rows animate when
            // the section opens with animation.
            if (animating) {
                animateIn((ViewGroup) view);
            }

            return view;
        }

        /**
         * Slides the row in from 600 pixels to the right over 250 ms. ObjectAnimator needs API
         * level 11, hence the annotation.
         */
        @TargetApi(11)
        private void animateIn(ViewGroup view) {
            final Animator animator = ObjectAnimator.ofFloat(view,
                    "translationX", new float[] { 600, 0 });

            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    // Ending the animation turns animating off, so later redraws, such as after a
                    // count change, do not slide the rows in again.
                    animating = false;
                }

                @Override
                public void onAnimationCancel(Animator arg0) {
                }

                @Override
                public void onAnimationRepeat(Animator arg0) {
                }

                @Override
                public void onAnimationStart(Animator animator) {
                }
            });
            animator.setDuration(250);
            animator.start();
        }

        /**
         * The row id repeat_count is what onListItemClick matches to open the count dialog.
         */
        private View createCountRow(int count) {
			View view = RowViews.createTextPreviewRow(context, R.string.repeat_count,
					MailProvider.Alert.RepeatCount.getRepeatCountLabel(context, count),
                    R.string.hint_repeat_number);
			view.setId(R.id.repeat_count);
            return view;
        }

        /**
         * The row id repeat_interval is what onListItemClick matches to open the interval dialog.
         */
        private View createIntervalRow(int interval) {
			View view = RowViews.createTextPreviewRow(context, R.string.repeat_interval,
					MailProvider.Alert.RepeatInterval.getRepeatIntervalLabel(context,
                            interval),
                    R.string.hint_repeat_interval);
			view.setId(R.id.repeat_interval);
            return view;
        }
    }

    // the user's preferences
    private SharedPreferences preferences;

    /**
     * Option rows under the override-notifications toggle. The tray, popup and accessory toggles
     * change their checked state through this adapter's setters.
     */
    private NotificationRowAdapter notificationsOptions;

    /**
     * Holds the single auto-response body row that sits under the auto-respond toggle.
     */
    private AutoResponseAdapter autoRespondOptions;

    /**
     * Called when the fragment is created.
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Supplies audio_stream, which is read whenever a volume value is turned into display
        // text.
        preferences = PreferenceManager.getDefaultSharedPreferences(this.getActivity());

        // On recreation, the saved model and any dialogs the fragment manager still holds are
        // recovered before the arguments are read.
        if (savedInstanceState != null) {
            restoreDialogs(savedInstanceState);
        }

        // Arguments are read after the restore, so alertId, profileId, defaultAlert and alertType
        // come from them while action and copying keep their saved values. Without arguments these
        // fields keep what they had, which is 0 for a fresh model.
        Bundle args = this.getArguments();
        if (args != null) {
            (model).alertId = args.getInt("alert_id", 0);
            (model).profileId = args.getInt("profile_id", 0);
            (model).defaultAlert = args.getInt("is_default_alert", 0);
            (model).alertType = args.getInt("alert_type", -1);
            Log.i(TAG, "alert ID: " + (model).alertId);
        } else {
            Log.e(TAG, "error no arguments");
        }

		// Replaces the MergeAdapter from the field initializer; onLoadFinished replaces it again
		// when the rows are built.
		rowAdapter = new com.commonsware.cwac.merge.MergeAdapter();
        triggerAdapter = new TriggerAdapter(this.getActivity());
        scheduleAdapter = new ScheduleAdapter(this.getActivity());

        // Required for onCreateOptionsMenu to run, which adds the copy/move item.
        this.setHasOptionsMenu(true);

        // The loaders are registered on the activity's LoaderManager rather than the fragment's,
        // so their IDs share a namespace with every other loader of that activity.
        LoaderManager allManager = this.getActivity().getSupportLoaderManager();
        allManager.initLoader(ALERT_LOADER_ID, null, this);

        // Default alerts show no trigger or schedule sections, so their two loaders are not
        // started.
        if ((model).defaultAlert != 1) {
            allManager.initLoader(TRIGGER_LOADER_ID, null, this);
            allManager.initLoader(SCHEDULE_LOADER_ID, null, this);
        }
    }

    /**
     * Restores the model and reattaches the listeners of dialogs that are still open.
     *
     * @param savedInstanceState
     */
    private void restoreDialogs(Bundle savedInstanceState) {
        // Replaces the model with the saved one. Each dialog the fragment manager recreated is
        // then found by the tag it was shown with and given the matching listener field of this
        // instance.
        model = savedInstanceState.getParcelable("model");
        FragmentManager fm = getActivity().getSupportFragmentManager();
        Fragment frag = fm.findFragmentByTag("alertName");
        if (frag != null) {
            // The last dialog found ends up in the dialog field, where dismissDialog can close it.
            dialog = (DialogFragment) frag;
            ((TextDialog)dialog).setListener(nameCallback);
        }
        
        // showVolumeSetter uses this tag for both volume dialogs, and a dialog restored under it
        // is given the override-volume listener.
        frag = fm.findFragmentByTag("override_OVERRIDE_VOLUME_DIALOG_TAG");
        if (frag != null) {
            dialog = (DialogFragment) frag;
            ((VolumeDialog)dialog).setListener(overrideVolumeCallback);
        }

        frag = fm.findFragmentByTag("VOLUME_DIALOG_TAG");
        if (frag != null) {
            dialog = (DialogFragment) frag;
            ((VolumeDialog)dialog).setListener(volumeCallback);
        }
        
        frag = fm.findFragmentByTag("repeat_count_dialog_tag");
        if (frag != null) {
            dialog = (DialogFragment) frag;
            ((RepeatCountDialog)dialog).setListener(repeatCountCallback);
        }

        frag = fm.findFragmentByTag("interval_dialog_tag");
        if (frag != null) {
            dialog = (DialogFragment) frag;
            ((RepeatIntervalDialog)dialog).setListener(intervalCallback);
        }

        // Alerts of type 0 add triggers through TriggerDialog2, and other types through
        // TriggerDialog, each under its own tag.
        frag = fm.findFragmentByTag("trigger_dialog_tag");
        if (frag != null) {
            dialog = (DialogFragment) frag;
            ((TriggerDialog2)dialog).setListener(triggerCallback);
        }

        frag = fm.findFragmentByTag("sms_trigger_dialog_tag");
        if (frag != null) {
            dialog = (DialogFragment) frag;
            ((TriggerDialog)dialog).setListener(smsTriggerCallback);
        }

        // The text tag serves every trigger value typed as free text. The alert name uses its own
        // alertName tag with a different listener.
        frag = fm.findFragmentByTag("text");
        if (frag != null) {
            dialog = (DialogFragment) frag;
            ((TextDialog)dialog).setListener(textCallback);
        }
        
        frag = fm.findFragmentByTag("account_dialog_tag");
        if (frag != null) {
            dialog = (DialogFragment) frag;
            ((AccountDialog2)dialog).setListener(accountCallback);
        }

        frag = fm.findFragmentByTag("sender_dialog_tag");
        if (frag != null) {
            dialog = (DialogFragment) frag;
            ((SenderDialog)dialog).setListener(senderCallback);
        }

        frag = fm.findFragmentByTag("email_address_dialog_tag");
        if (frag != null) {
            dialog = (DialogFragment) frag;
            ((EmailPickerDialog)dialog).setListener(emailCallback);
        }

        frag = fm.findFragmentByTag("time_dialog_tag");
        if (frag != null) {
            dialog = (DialogFragment) frag;
            ((TimeRangeDialog)dialog).setListener(timeCallback);
        }

        frag = fm.findFragmentByTag("copy_move_dialog_tag");
        if (frag != null) {
            dialog = (DialogFragment) frag;
            ((CopyMoveDialog)dialog).setListener(copyMoveCallback);
        }
        
        frag = fm.findFragmentByTag("profile_dialog_tag");
        if (frag != null) {
            dialog = (DialogFragment) frag;
            ((AccountDialog)dialog).setListener(profileCallback);
        }
        
        frag = fm.findFragmentByTag("tag_phone_number");
        if (frag != null) {
            dialog = (DialogFragment) frag;
            ((PhoneNumberDialog) dialog).setListener(phoneCallback);
        }
        
        frag = fm.findFragmentByTag("alert_state_dialog_tag");
        if (frag != null) {
            dialog = (DialogFragment) frag;
            ((AlertStateDialog) dialog).setListener(alertStateCallback);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflates the plain list layout. The rows come from rowAdapter once the alert row has
        // loaded.
        return inflater.inflate(
                R.layout.list,
                container, 
                false);
    }
    
    /*
     * (non-Javadoc)
     *
     * @see
     * android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ActionBar actionbar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        assert actionbar != null;
        actionbar.setTitle(R.string.edit_alert);
        
        // Long-pressing a trigger or schedule row toggles its selection and either opens the
        // contextual action mode or retitles it.
        getListView()
                .setOnItemLongClickListener(
                        new AdapterView.OnItemLongClickListener() {
                            @Override
                            public boolean onItemLongClick(
                                    AdapterView<?> adapterView, View view, int i,
                                    long rowId) {
                                boolean mustStartActionMode = false;

                                // Only rows whose id is trigger or schedule, as set in each
                                // adapter's newView, take part in selection.
                                if (view.getId() == R.id.trigger) {
                                    // The tag holds the cursor position stored by bindView and is
                                    // used to read the row's _id. The selection is kept by _id
                                    // rather than by position.
                                    int position = (Integer) view.getTag();

                                    Log.i(TAG, "long click trigger");

                                    Cursor cursor = triggerAdapter.getCursor();
                                    // With no loaded rows there is nothing to select, and the long
                                    // press is left unhandled.
                                    if (cursor == null || cursor.getCount() == 0) {
                                        return false;
                                    }

                                    cursor.moveToPosition(position);
                                    int id = cursor.getInt(cursor.getColumnIndex("_id"));
                                    triggerAdapter.toggleChecked(id);
                                    mustStartActionMode = true;
                                }
                                else if (view.getId() == R.id.schedule) {
                                    int position = (Integer) view.getTag();

                                    Log.i(TAG, "long click schedule");

                                    Cursor cursor = scheduleAdapter.getCursor();
                                    if (cursor == null || cursor.getCount() == 0) {
                                        return false;
                                    }

                                    cursor.moveToPosition(position);
                                    int id = cursor.getInt(cursor.getColumnIndex("_id"));
                                    scheduleAdapter.toggleChecked(id);
                                    mustStartActionMode = true;
                                }
                                
                                if (mustStartActionMode) {
                                    // Only the first selection starts a mode; later ones reuse it
                                    // and just update its title.
                                    if (actionMode == null) {
                                        actionMode = getActivity().startActionMode(
                                                actionModeCallback);
                                    }
                                    
                                    // The title counts selections across both adapters. For
                                    // example, 2 triggers and 1 schedule give a count of 3 for the
                                    // num_selected plural.
                                    int count = triggerAdapter.checkedIds.keySet().size();
                                    count += scheduleAdapter.checkedIds.keySet().size();
                                    String selected = getResources().getQuantityString(
                                            R.plurals.num_selected, count, count);
                                    actionMode.setTitle(selected);
                                }
                                
                                // Returns false, reporting the long press as unconsumed even when
                                // a selection was made.
                                return false;
                            }
                        });
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.app.Fragment#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();

        // finish pending processing
        if (pendingAlertId >= 0) {
            // Completes a contact pick stored by onActivityResult. Type 1 alerts ask for one of
            // the contact's phone numbers, other types for one of its email addresses.
            if ((model).alertType == 1) {
                showEmailDialog(pendingAlertId, phoneCallback);
            }
            else {
                showEmailAddressDialog(pendingAlertId, emailCallback);
            }
        }
        
		// Reset so the dialog is shown only once, even if the fragment resumes again.
		pendingAlertId = -1;
    }

    /**
     * Shows the dialog to choose a phone number of the contact.
     *
     * @param alertId
     */
    @SuppressLint("CommitTransaction") 
	private void showEmailDialog(int alertId, PhoneNumberDialog.PhoneNumberListener listener) {
        // Closes any tracked dialog first so that only one dialog is open at a time.
        dismissDialog();
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        
        // Shows PhoneNumberDialog, passing the picked row's id as contact_id.
        dialog = PhoneNumberDialog.newInstance(listener);
        Bundle args = new Bundle();
        args.putInt("contact_id", alertId);
        dialog.setArguments(args);
        
        try {
            dialog.show(ft, "tag_phone_number");
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Reads the _id of the row behind the picked contact URI into pendingAlertId for onResume. If
     * the query finds nothing, pendingAlertId keeps its old value; the cursor is closed in any
     * case.
     */
    private void loadAlertIdFromUri(Uri uri) {
        Cursor cur = null;
        try {
            ContentResolver cr = getActivity().getContentResolver();
            cur = cr.query(uri, null, null, null, null);

            if (cur != null && cur.moveToFirst()) {
                pendingAlertId = cur.getInt(cur.getColumnIndex("_id"));
            }
        } finally {
            if (cur != null)
                cur.close();
        }
    }

    /**
     * Preserve the state of the model.
     *
     * @param outState
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Open dialogs are dismissed before saving, and setRetainInstance(true) keeps this
        // fragment instance across configuration changes.
        dismissDialog();
        setRetainInstance(true);
        saveModel(outState);
    }

    /**
     * Saves the model in case the activity is pushed into the background.
     *
     * @param outState
     */
    private void saveModel(Bundle outState) {
        // restoreDialogs reads the model back under the key model. AlertModel's writeToParcel and
        // its Parcel constructor must keep the same field order.
        outState.putParcelable("model", model);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.app.Fragment#onPause()
     */
    @Override
    public void onPause() {
        // Closes any tracked dialog whenever the screen pauses, including when another activity
        // starts for a result.
        dismissDialog();
        super.onPause();
    }

    /**
     * Process the result from activities started from this activity.
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 comes back from the sound chooser and from the speech options screen.
        // Only a result that carries data triggers a reload.
        if (requestCode == 1
                && data != null) {

            // reload the data
            LoaderManager allManager = this.getActivity().getSupportLoaderManager();
            // Clearing loadingData before restarting the alert loader lets onLoadFinished rebuild
            // every row from the changed alert. Without it, only alertCursor would be replaced.
            loadingData = false;
            allManager.restartLoader(ALERT_LOADER_ID, null, this);
        }
        else if (requestCode == 49156) {
            // reload the data
            LoaderManager allManager = this.getActivity().getSupportLoaderManager();
            // 49156 is the code chooseVibration starts with, the same value as
            // vibrationRequestCode. The list is rebuilt whether or not data came back.
            loadingData  = false;
            allManager.restartLoader(ALERT_LOADER_ID, null, this);
        }
        else if (requestCode == 49152
                && data != null) {
            // 49152 is the contact picker started by pickContact. The picked id is kept for
            // onResume, and loadingData is cleared so the next alert load rebuilds the rows.
            loadingData = false;
            loadAlertIdFromUri(data.getData());
        }
        else if (requestCode == 512
                && data != null) {
        	
            // 512 is the editor opened for the auto-response text. Without extras, nothing is
            // saved.
            Bundle args = data.getExtras();
            if (args == null) {
                return;
            }
            
            // The text is written as returned, even when null. The body row is refreshed only if
            // it has been built and a value came back.
            String value = args.getString("text");
            
            ContentResolver cr = getActivity().getContentResolver();
            ContentValues cv = new ContentValues();
            cv.put("auto_response", 
                    value);
            cr.update(MailProvider.alertUri, 
                    cv, 
                    "_id=?",
                    new String[] { Integer.toString(model.alertId) });
            
            if (autoResponseView != null) {
                RichEditText edt = (RichEditText) autoResponseView
                        .findViewById(R.id.edt);
                if (value != null)
                    edt.setText(AppHelper.fromHtml(value));
            }
        }
        else {
        	Log.w(TAG, "Unrecognised request code: " + requestCode);
		}
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_alert_edit, menu);

        // Copy/move is hidden for the default alert and when at most one profile exists, since
        // there would be no other profile to pick.
        if (
                (model).defaultAlert == 1
                || countProfiles() <= 1
                ) {
            // remove the copy/move option
            MenuItem item = menu
                    .findItem(R.id.menu_copy);
            if (item != null) {
                item.setVisible(false);
            }
        }
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the hosting activity, copy opens the copy-or-move choice, and anything
        // else goes to the superclass.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            closeScreen();
            return true;
        }
        else if (id == R.id.menu_copy) {
            copyAlert();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the options to copy or move the alert to another profile.
     */
    private void copyAlert() {
        showCopyMoveDialog(copyMoveCallback);
    }

    /**
     * Exits the screen.
     */
    private void closeScreen() {
        getActivity().finish();
    }

    /**
     * Creates the loaders of the alert, its triggers and its schedules.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    	Log.i(TAG, "onCreateLoader: Loading");
        Loader<Cursor> loader = null;
        // The alert loader fetches the single row whose _id is model.alertId. Null projections
        // request every column.
        if (id == ALERT_LOADER_ID) {
            loader = new CursorLoader(this.getActivity(), MailProvider.alertUri,
                    alertProjection, "_id=?",
                    new String[] { Integer.toString((model).alertId) }, null);
        } else if (id == TRIGGER_LOADER_ID) {
            // Triggers and schedules are selected by alert_id and sorted by fireOrder, the
            // numbering that addTrigger and TimeRangeListener assign.
            loader = new CursorLoader(this.getActivity(),
                    MailProvider.triggerUri,
                    triggerProjection, "alert_id=?",
                    new String[] { Integer.toString((model).alertId) },
                    "fireOrder ASC");
        } else if (id == SCHEDULE_LOADER_ID) {
            loader = new CursorLoader(this.getActivity(),
                    MailProvider.scheduleUri,
                    scheduleProjection, "alert_id=?",
                    new String[] { Integer.toString((model).alertId) },
                    "fireOrder ASC");
        }
        else {
            // An unknown id is logged and null is returned.
            Log.w(TAG, "Unknown cursor loader ID: " + id);
        }
        return loader;
   }

    /**
     * The latest alert row from the loader. Row builders and click handlers read current values
     * from it, many after moving to its first row.
     */
    private Cursor alertCursor;

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader,
            Cursor data) {
    	Log.i(TAG, "onLoadFinished(): Finishing");
        int id = loader.getId();
        // The cursor is stored on every load with data. Rows are rebuilt only while loadingData is
        // false, which holds on the first load and after onActivityResult clears it; other reloads
        // leave the rows as they are.
        if (id == ALERT_LOADER_ID && data != null) {
            alertCursor = data;
            alertCursor.moveToFirst();
            
            // get alert details
            if (!loadingData) {
				// A fresh MergeAdapter is needed because populateFromCursor appends rows rather
				// than replacing them.
				rowAdapter = new com.commonsware.cwac.merge.MergeAdapter();
                populateFromCursor(data);
                setListAdapter(rowAdapter);
            }
        } else if (id == TRIGGER_LOADER_ID) {
            // swapCursor returns the old cursor without closing it, leaving that to the loader
            // that owns it.
            triggerAdapter.swapCursor(data);
        } else if (id == SCHEDULE_LOADER_ID) {
            scheduleAdapter.swapCursor(data);
        }
        else {
            Log.w(TAG, "Unknown cursor loader ID: " + id);
        }
    }
    
    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
        // when the loader resets, it will clear the cursor
        // and so, it is a MANDATORY callback to implement
        // as the cursor adapter can no longer use
        // the old cursor (or it will crash and burn)
    	int id = loader.getId();
    	Log.i(TAG, "onLoadFinished(): reset: " + id);
        if (id == TRIGGER_LOADER_ID) {
        	Log.i(TAG, "onLoadFinished(): clear trigger adapter");
            triggerAdapter.swapCursor(null);
        } else if (id == SCHEDULE_LOADER_ID) {
        	Log.i(TAG, "onLoadFinished(): clear schedule adapter");
            scheduleAdapter.swapCursor(null);
        }
    }

    /**
     * Prevents the rows from being built twice. populateFromCursor sets it, and onActivityResult
     * clears it to allow one rebuild.
     */
    private boolean loadingData = false;
    
    /**
     * Adds the configurable views on the screen.
     * 
     * @param data
     */
    private void populateFromCursor(Cursor data) {
        if (loadingData)
            return;
        
        loadingData = true;
        
		// Rows are appended in screen order. In MergeAdapter, views added with true are enabled
		// for clicks, and spacers and headers added with false or without the flag are not.
		rowAdapter.addView(RowViews.createSpaceRow(getActivity()), false);
        addEnabledRow(data.getInt(data.getColumnIndex("enabled")));
        addNameRow(data.getString(data.getColumnIndex("name")));
        addSoundRow(data.getString(data.getColumnIndex("displayName")));

        // The volume row is offered only on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            addVolumeRow(data.getInt(data.getColumnIndex("volume")));
        }
        
        // The vibration name is looked up in VibrateStore by vibrateId, but the row reads none
        // when vibrateOnSound is 0.
        ContentValues vibrate = MailProvider.VibrateStore.readVibrate(getActivity(),
                data.getString(data.getColumnIndex("vibrateId")));
        String vName = vibrate.getAsString("name");
        addVibrationRow(
                data.getInt(data.getColumnIndex("vibrateOnSound")) == 0 ? 
                        getString(R.string.none) : 
                            vName);
		rowAdapter.addView(RowViews.createSpaceRow(getActivity()));
		rowAdapter.addView(RowViews.createHeaderView(getActivity(),
                R.string.speech_options));
        addSpeechRow(data.getInt(data.getColumnIndex("ttsOn")) == 1);
        addSpeechOptionsRow();
		rowAdapter.addView(RowViews.createSpaceRow(getActivity()), false);
		rowAdapter.addView(RowViews.createHeaderView(
				getActivity(), R.string.override_silent), false);
        addOverrideSilentRow(
				(data.getInt(data.getColumnIndex("overrideSilent")) == 1), 
                data.getInt(data.getColumnIndex("overrideVolume")));
		rowAdapter.addView(RowViews.createSpaceRow(getActivity()), false);
		rowAdapter.addView(RowViews.createHeaderView(
				getActivity(), R.string.repeat_alert), false);
        addRepeatRow(
				(data.getInt(data.getColumnIndex("repeat")) == 1), 
                data.getInt(data.getColumnIndex("repeatCount")),
                data.getInt(data.getColumnIndex("repeatInterval")));
		rowAdapter.addView(RowViews.createSpaceRow(getActivity()), false);
		rowAdapter.addView(RowViews.createHeaderView(
				getActivity(), R.string.override_notifications), false);
        addNotificationRows(
				(data.getInt(data.getColumnIndex("overrideNotifications")) == 1), 
				(data.getInt(data.getColumnIndex("showSystemTray")) == 1), 
				(data.getInt(data.getColumnIndex("showPopup")) == 1),
				(data.getInt(data.getColumnIndex("showAccessory")) == 1));

        // Trigger and schedule sections, with their add rows, appear only for alerts that are not
        // the default, matching the loaders started in onCreate.
        if ((model).defaultAlert != 1) {
			rowAdapter.addView(RowViews.createSpaceRow(getActivity()));
			rowAdapter.addView(RowViews.createHeaderView(getActivity(),
                    R.string.triggers));
			// The trigger adapter is embedded as a whole, so its rows follow its cursor as the
			// loader swaps it.
			rowAdapter.addAdapter(triggerAdapter);
			rowAdapter.addView(RowViews.createFooterView(getActivity(),
                    R.string.trigger_instructions));
			rowAdapter.addView(RowViews.createSpaceRow(getActivity()));
			rowAdapter.addView(RowViews.createHeaderView(getActivity(),
                    R.string.trigger_mode));
            
            addTriggerModeRow();
            
			rowAdapter.addView(RowViews.createSpaceRow(getActivity()));
			rowAdapter.addView(RowViews.createSpaceRow(getActivity()));
			rowAdapter.addView(RowViews.createHeaderView(getActivity(),
                    R.string.schedules));
			rowAdapter.addAdapter(scheduleAdapter);
			rowAdapter.addView(RowViews.createFooterView(getActivity(),
                    R.string.schedule_instructions));
        }

		rowAdapter.addView(RowViews.createSpaceRow(getActivity()));

		rowAdapter.addView(RowViews.createHeaderView(
                getActivity(), R.string.miscellaneous));
        addAutoRespondRow(
        		data.getInt(data.getColumnIndex("auto_respond")) == 1);
        // The move-to-spam row is added only when messageType is 0.
        if (alertCursor.getInt(alertCursor
        		.getColumnIndex("messageType")) == 0) {
            addMoveToSpamRow(data.getInt(data
            		.getColumnIndex("isSpam")) == 1);
        }
        
        addPriorityDowntimeRow();
        
		rowAdapter
                .addView(RowViews.createFooterView(getActivity(),
                        R.string.alert_downtime_footer));
		rowAdapter.addView(RowViews.createSpaceRow(getActivity()), false);
    }

    /**
     * Priority downtime option.
     */
    private void addPriorityDowntimeRow() {
        // The checkbox starts from overrideDowntime. The row id alert_priority_downtime routes
        // clicks to toggleDowntime.
        View row = RowViews.createToggleRow(this.getActivity(),
                R.string.alert_priority_downtime,
                R.string.hint_alert_priority_donwtime);
        row.setId(R.id.alert_priority_downtime);

        CompoundButton button = (CompoundButton) row
                .findViewById(R.id.chk);
        button.setChecked(alertCursor.getInt(alertCursor
                .getColumnIndex("overrideDowntime")) == 1);

        rowAdapter.addView(row, true);
    }

	/**
	 * Kept so AlertStateSelectListener can change the preview text after a new state is chosen.
	 */
	private View enabledView;
    
    /**
     * Enabled option.
     * 
     * @param val
     */
    private void addEnabledRow(int val) {
        // The preview shows the label AlertStateText gives for the stored enabled value.
        enabledView = RowViews.createTextPreviewRow(this.getActivity(), 
                R.string.enabled, 
                getString(MailProvider.AlertStateText.getStateText(val),
                        R.string.enabled),
                R.string.hint_alerts_enabled); 
        enabledView.setId(R.id.enabled);
        
		rowAdapter.addView(enabledView, true);
    }
    
    private void addTriggerModeRow() {
        LayoutInflater li = (LayoutInflater)
                getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = li.inflate(R.layout.row_trigger_mode, getListView(), false);
        RadioGroup rgp = (RadioGroup) v.findViewById(R.id.rgp_mode);
        
        v.findViewById(R.id.and);
        
        // A trigger_mode of 0 selects the and button; any other value selects or.
        int mode = alertCursor.getInt(alertCursor
        		.getColumnIndex("trigger_mode"));
        rgp.check(mode == 0 ? 
                R.id.and : R.id.or);
        
		rowAdapter.addView(v, true);

        // The listener is attached after check, so setting the initial state does not write back
        // to the provider.
        rgp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int flag = group.getCheckedRadioButtonId();
                ContentResolver cr = getActivity().getContentResolver();
                ContentValues cv = new ContentValues();
                
                // Choosing or stores 1; anything else stores 0.
                cv.put("trigger_mode",
                        flag == R.id.or ? 1 : 0);
                cr.update(MailProvider.alertUri, cv, "_id=?", 
                        new String[] { Integer.toString((model).alertId) });
            }
        });
    }

    /**
     * Alert name option.
     *
     * @param name
     */
    private void addNameRow(String name) {
        // The default alert gets no editable name row.
        if ((model).defaultAlert != 1) {
			View nameView = RowViews.createTextPreviewRow(this.getActivity(),
					R.string.alert_name, name, R.string.hint_alert_name);
            nameView.setId(R.id.alert_name);

			rowAdapter.addView(nameView, true);
        }
    }

    /**
     * Alert sound option.
     * 
     * @param name
     */
    private void addSoundRow(String name) {
        View soundView = RowViews.createTextPreviewRow(this.getActivity(),
                R.string.sound, name,
                R.string.hint_sound);
        soundView.setId(R.id.sound);

		rowAdapter.addView(soundView, true);
    }

    /**
     * Volume option.
     *
     * @param vol
     */
    private void addVolumeRow(int vol) {
    	// The stored volume is turned into display text for the preferred audio stream by
    	// AppHelper.getVolumePercent. When audio_stream is unset, 5 is used.
    	int stream = preferences.getInt("audio_stream", 5);
    	String val = AppHelper.getVolumePercent(getActivity().getApplicationContext(), stream, vol);
        
        View soundView = RowViews.createTextPreviewRow(this.getActivity(),
                R.string.volume, val,
                R.string.hint_alert_volume);
        soundView.setId(R.id.volume);

		rowAdapter.addView(soundView, true);
    }

    /**
     * Vibration option.
     *
     * @param val
     */
    private void addVibrationRow(String val) {
        View row = RowViews.createTextPreviewRow(this.getActivity(),
                R.string.vibration, val,
                R.string.hint_vibration);
        row.setId(R.id.vibrate);

		rowAdapter.addView(row, true);
    }

    /**
     * Kept so toggleSpeech can reach the checkbox without needing the clicked view.
     */
    private View speechView;

	private void addSpeechRow(boolean speechOn) {
        speechView = RowViews.createToggleRow(this.getActivity(),
				R.string.speech, R.string.hint_speech);
        speechView.setId(R.id.speech);

        CompoundButton button = (CompoundButton) speechView
                .findViewById(R.id.chk);
        button.setChecked(speechOn);
        
        rowAdapter.addView(speechView, true);
    }

    // add speech options row
    private void addSpeechOptionsRow() {
        // The options row has no preview text; tapping it opens TtsActivity through
        // openSpeechOptions.
        View row = RowViews.createTextPreviewRow(this.getActivity(),
                R.string.speech_options, "",
                R.string.hint_speech_options);
        row.setId(R.id.speech_options);

		rowAdapter.addView(row, true);
    }

    private void addOverrideSilentRow(boolean overrideSilent, int volume) {
        View silentHeaderView = RowViews.createToggleRow(this.getActivity(),
                R.string.override_silent,
                R.string.hint_override_silent);
        silentHeaderView.setId(R.id.override_silent);

        CompoundButton button = (CompoundButton) silentHeaderView
                .findViewById(R.id.chk);
        button.setChecked(overrideSilent);

		rowAdapter.addView(silentHeaderView, true);

        // The sub-adapter starts empty and shows its row only when override silent is on.
        // configure runs without animation while the list is being built.
        volumeOptions = new OverrideVolumeAdapter(
				getActivity(), new ArrayList<Integer>(1));
        volumeOptions.configure(overrideSilent, false);
        
        // render volume
        int stream = preferences.getInt("audio_stream", 5);
        // The override volume text uses the same stream preference as the main volume row.
        String val = AppHelper.getVolumePercent(
                getActivity().getApplicationContext(), stream, volume);
        volumeOptions.setVolumeText(val);

		rowAdapter.addAdapter(volumeOptions);
    }

    private OverrideVolumeAdapter volumeOptions;

    private void addRepeatRow(boolean repeat, int repeatCount,
            int repeatInterval) {
        View repeatHeaderView = RowViews.createToggleRow(this.getActivity(),
                R.string.repeat_alert,
                R.string.hint_repeat);
        repeatHeaderView.setId(R.id.repeat_alert);

        CompoundButton rb = (CompoundButton) repeatHeaderView
                .findViewById(R.id.chk);
        rb.setChecked(repeat);

        rowAdapter.addView(repeatHeaderView, true);

        repeatOptions = new RepeatAdapter(
				getActivity(), new ArrayList<Integer>(2),
                repeatCount, repeatInterval);
        // Adds both repeat rows at once when repeat is on, without sliding them in.
        repeatOptions.configure(repeat, false);

        rowAdapter.addAdapter(repeatOptions);
    }

    private RepeatAdapter repeatOptions;
    

    private void addNotificationRows(boolean override, boolean systemTray,
            boolean popup, boolean accessory) {
        View notificationsHeaderView = RowViews.createToggleRow(this.getActivity(),
                R.string.override_notifications,
                R.string.hint_override);
        notificationsHeaderView.setId(R.id.override_notifications);

        CompoundButton button = (CompoundButton) notificationsHeaderView
                .findViewById(R.id.chk);
        button.setChecked(override);

		rowAdapter.addView(notificationsHeaderView, true);

        // The three stored flags are passed in so the option rows start in the stored state. The
        // rows are shown only while override is on.
        notificationsOptions = new NotificationRowAdapter(
				getActivity(), new ArrayList<Integer>(3),
                systemTray, popup, accessory);

        notificationsOptions.configure(override, false);
		rowAdapter.addAdapter(notificationsOptions);
        
    }


    /**
     * Set whenever AutoResponseAdapter builds the body row, so onActivityResult can update the
     * text shown in it.
     */
    private View autoResponseView;

	/**
	 * The auto-respond toggle row, kept so the SEND_SMS permission result can flip it later.
	 */
	private View autoRespondView;

    /**
     * Row with Auto Respond option.
     * 
     * @param val
     */
    private void addAutoRespondRow(boolean val) {
        View row = RowViews.createToggleRow(this.getActivity(), 
                R.string.auto_respond, 
                R.string.hint_alert_auto_respond);
        
        row.setId(R.id.auto_respond);
        CompoundButton button = (CompoundButton) row
                .findViewById(R.id.chk);
        button.setChecked(val);
        
        rowAdapter.addView(row, true);
        
        // The body row exists only while auto respond is on.
        autoRespondOptions = new AutoResponseAdapter(
                getActivity(), 
                new ArrayList<Integer>(1));
        autoRespondOptions.configure(val, false);
        rowAdapter.addAdapter(autoRespondOptions);
        
        autoRespondView = row;
    }
    
    /**
     * Move to spam option.
     * 
     * @param spam is TRUE if it is an spam email
     */
    private void addMoveToSpamRow(boolean spam) {
        View row = RowViews.createToggleRow(this.getActivity(), 
                R.string.move_to_spam, 
                R.string.hint_alert_move_to_spam);
        
        row.setId(R.id.move_to_spam);
        CompoundButton button = (CompoundButton) row
                .findViewById(R.id.chk);
        button.setChecked(spam);
        
        rowAdapter.addView(row, true);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position,
            long id) {
        // Dispatches on the id each row was given when built, including ids set inside the
        // sub-adapters. Rows without a known id are only logged.
        long viewId = v.getId();
        if (viewId == R.id.enabled) {
            showEnabledDialog();
        }
        else if (viewId == R.id.alert_name) {
            editAlertName();
        }
        else if (viewId == R.id.override_silent) {
            toggleOverrideSilent(v);
        }
        else if (viewId == R.id.override_volume) {
            showOverrideVolumeDialog();
        }
        else if (viewId == R.id.alert_priority_downtime) {
            toggleDowntime(v);
        }
        else if (viewId == R.id.vibrate) {
            chooseVibration();
        }
        else if (viewId == R.id.repeat_alert) {
            toggleRepeat(v);
        }
        else if (viewId == R.id.repeat_count) {
            showRepeatCountOptions();
        }
        else if (viewId == R.id.repeat_interval) {
            showIntervalOptions();
        }
        else if (viewId == R.id.override_notifications) {
            toggleNotifications(v);
        }
        else if (viewId == R.id.system_tray_notifications) {
            toggleSystemTray(v);
        }
        else if (viewId == R.id.popup_notifications) {
            togglePopup(v);
        }
        else if (viewId == R.id.accessory) {
            toggleAccessory(v);
        }
        else if (viewId == R.id.auto_respond) {
            toggleAutoRespond(v);
        }
        else if (viewId == R.id.move_to_spam) {
            toggleSpam(v);
        }
        else if (viewId == R.id.sound) {
            chooseSound();
        }
        else if (viewId == R.id.speech) {
            toggleSpeech();
        }
        else if (viewId == R.id.speech_options) {
            openSpeechOptions();
        }
        else if (viewId == R.id.volume) {
            showVolumeDialog();
        }
        else if (viewId == R.id.auto_response) {
            editAutoResponse();
        }
        else {
        	Log.d(TAG, "Ignoring: " + viewId);
        }
    }

    private void showEnabledDialog() {
        showAlertStateDialog(alertStateCallback);
    }

    /**
     * Edit the alert name.
     */
    private void editAlertName() {
        // Moves to the single loaded row and reads the stored name, which prefills the dialog.
        alertCursor.moveToFirst();
        String name = alertCursor.getString(alertCursor
                .getColumnIndex("name"));
        // Shown under the alertName tag with nameCallback, the pair restoreDialogs reattaches
        // after recreation.
        showNamedTextDialog("alertName", 
        		getString(R.string.new_alert_name),
        		name, "", 0, nameCallback);
    }

    private void toggleOverrideSilent(View v) {
        CompoundButton button = (CompoundButton) v
                .findViewById(R.id.chk);
        // The new state is the inverse of the checkbox. The volume row slides in or is removed
        // before the value is stored as a boolean.
        boolean check = !button.isChecked();
        volumeOptions.configure(check, true);
        button.setChecked(check);
        
        ContentResolver cr = getActivity().getContentResolver();
        ContentValues cv= new ContentValues();
        cv.put("overrideSilent", check);
        cr.update(MailProvider.alertUri, cv, "_id=?",
                new String[] { Integer.toString((model).alertId) });
    }

    /**
     * Prefills the dialog with the stored volume; showVolumeSetter is called with isDefault true,
     * so the dialog gets default set to 1.
     */
    private void showVolumeDialog() {
        alertCursor.moveToFirst();
        int volume = alertCursor.getInt(alertCursor.getColumnIndex("volume"));
        
        showVolumeSetter(volume, true, volumeCallback);
    }

    private void chooseVibration() {
        alertCursor.moveToFirst();
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(getActivity()
				.getApplicationContext(), ChooseVibrationActivity.class));

        Bundle args = new Bundle();
        // Passes the alert id, current vibration id, vibrate-on-sound flag and message type to
        // ChooseVibrationActivity. The result is handled under request code 49156.
        args.putString("id", alertCursor.getString(alertCursor
                .getColumnIndex("_id")));
        args.putString("vibrate_id",
                alertCursor.getString(alertCursor
                        .getColumnIndex("vibrateId")));
        args.putInt("vibrate_on_sound", alertCursor
                .getInt(alertCursor.getColumnIndex("vibrateOnSound")));
        args.putInt("alert_type",
                alertCursor.getInt(alertCursor
                        .getColumnIndex("messageType")));
        
        intent.putExtras(args);
        startActivityForResult(intent, 49156);
    }

    private void chooseSound() {
        alertCursor.moveToFirst();
        
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(getActivity()
				.getApplicationContext(), ChooseSoundActivity.class));

        String id = alertCursor.getString(alertCursor
                .getColumnIndex("_id"));
        // Any messageType other than 1 is passed to the chooser as 0.
        int alertType = alertCursor.getInt(alertCursor
                .getColumnIndex("messageType")) == 1 ? 1 : 0;
        String name = alertCursor.getString(alertCursor
                .getColumnIndex("displayName"));
        int type = alertCursor.getInt(alertCursor
                .getColumnIndex("soundType"));

        String ttsBefore = alertCursor.getString(alertCursor
                .getColumnIndex("ttsBefore"));
        int ttsReadSender = alertCursor.getInt(alertCursor
                .getColumnIndex("ttsReadSender"));
        String ttsPreSender = alertCursor.getString(alertCursor
                .getColumnIndex("ttsPreSender"));
        int ttsReadSubj = alertCursor.getInt(alertCursor
                .getColumnIndex("ttsReadSubject"));
        // The column is spelled ttsPreSubjecct; this bundle stores its value under the key
        // tts_pre_subject.
        String ttsPreSubj = alertCursor.getString(alertCursor
                .getColumnIndex("ttsPreSubjecct"));
        int ttsReadBody = alertCursor.getInt(alertCursor
                .getColumnIndex("ttsReadBody"));
        String ttsPreBody = alertCursor.getString(alertCursor
                .getColumnIndex("ttsPreBody"));
        int ttsReadN = alertCursor.getInt(alertCursor
                .getColumnIndex("ttsBodyN"));
        String ttsAfter = alertCursor.getString(alertCursor
                .getColumnIndex("ttsAfter"));
        String vibrateId = alertCursor.getString(alertCursor
                .getColumnIndex("vibrateId"));
        int vibrateOnSound = alertCursor.getInt(alertCursor
                .getColumnIndex("vibrateOnSound"));

        Bundle args = new Bundle();
        args.putString("id", id);
        args.putInt("alert_type", alertType);
        args.putString("name", name);
        args.putInt("type", type);
        args.putString("tts_before", ttsBefore);
        args.putInt("tts_read_sender", ttsReadSender);
        args.putString("tts_pre_sender", ttsPreSender);
        args.putInt("tts_read_subject", ttsReadSubj);
        args.putString("tts_pre_subject", ttsPreSubj);
        args.putInt("tts_read_body", ttsReadBody);
        args.putString("tts_pre_body", ttsPreBody);
        args.putInt("tts_body_n", ttsReadN);
        args.putString("tts_after", ttsAfter);
        args.putInt("tts_speed", alertCursor.getInt(alertCursor
                .getColumnIndex("ttsSpeed")));
        args.putInt("tts_pauses", alertCursor.getInt(alertCursor
                .getColumnIndex("ttsPauses")));
        args.putInt("tts_pitch", alertCursor.getInt(alertCursor
                .getColumnIndex("ttsPitch")));
        args.putString("vibrate_id", vibrateId);
        args.putInt("vibrate_on_sound", vibrateOnSound);
        
        intent.putExtras(args);
        
        // If the chooser cannot be started, a toast is shown and the error logged.
        try {
            this.startActivityForResult(intent, 1);
        } catch (Exception e) {
			Toast.makeText(getActivity(),
                    getString(R.string.generic_problem), 
                    Toast.LENGTH_SHORT).show();
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Flips the checkbox reached through speechView and stores ttsOn as 1 or 0.
     */
    private void toggleSpeech() {
        CompoundButton button = (CompoundButton) speechView
                .findViewById(R.id.chk);
        button.setChecked(!button.isChecked());
        
        ContentValues cv = new ContentValues();
        cv.put("ttsOn", button.isChecked() ? 1 : 0);
        getActivity().getContentResolver().update(MailProvider.alertUri, cv, 
                "_id=?", 
                new String[] { Integer.toString((model).alertId) });
    }

    private void openSpeechOptions() {
        Logger.info(TAG, "onSpeechOptions");

        Cursor cursor = alertCursor;
        Logger.info(TAG, "onSpeechOptions: Obtaining alert data");

        // Does nothing when the alert row has not loaded or is empty.
        if (cursor != null && cursor.getCount() != 0) {

            cursor.moveToFirst();

            Logger.info(TAG, "onSpeechOptions: assembling data");
            
            String id = cursor.getString(cursor.getColumnIndex("_id"));
            int alertType = cursor.getInt(cursor
                    .getColumnIndex("messageType"));

            String ttsBefore = cursor.getString(cursor
                    .getColumnIndex("ttsBefore"));
            int ttsReadSender = cursor.getInt(cursor
                    .getColumnIndex("ttsReadSender"));
            String ttsPreSender = cursor.getString(cursor
                    .getColumnIndex("ttsPreSender"));
            int ttsReadSubj = cursor.getInt(cursor
                    .getColumnIndex("ttsReadSubject"));
            String ttsPreSubj = cursor.getString(cursor
                    .getColumnIndex("ttsPreSubjecct"));
            int ttsReadBody = cursor.getInt(cursor
                    .getColumnIndex("ttsReadBody"));
            String ttsPreBody = cursor.getString(cursor
                    .getColumnIndex("ttsPreBody"));
            int ttsReadN = cursor.getInt(cursor
                    .getColumnIndex("ttsBodyN"));
            String ttsAfter = cursor.getString(cursor
                    .getColumnIndex("ttsAfter"));

            Bundle args = new Bundle();
            args.putString("id", id);
            args.putInt("alert_type", alertType);
            args.putString("tts_before", ttsBefore);
            args.putInt("tts_read_sender", ttsReadSender);
            args.putString("tts_pre_sender", ttsPreSender);
            args.putInt("tts_read_subject", ttsReadSubj);
            // Here the subject prefix goes under the key tts_pre_subjecct, spelled like the
            // column.
            args.putString("tts_pre_subjecct", ttsPreSubj);
            args.putInt("tts_read_body", ttsReadBody);
            args.putString("tts_pre_body", ttsPreBody);
            args.putInt("tts_body_n", ttsReadN);
            args.putString("tts_after", ttsAfter);

            Logger.info(TAG, "onSpeechOptions: Adding new settings");
            args.putInt("tts_speed",
                    cursor.getInt(cursor
                            .getColumnIndex("ttsSpeed")));
            args.putInt("tts_pauses",
                    cursor.getInt(cursor
                            .getColumnIndex("ttsPauses")));
            args.putInt("tts_pitch",
                    cursor.getInt(cursor
                            .getColumnIndex("ttsPitch")));

            Intent intent = new Intent();
            intent.setComponent(new ComponentName(getActivity()
					.getApplicationContext(), TtsActivity.class));
            intent.putExtras(args);

            Logger.info(TAG, "onSpeechOptions: Starting activity");
            // Shares request code 1 with the sound chooser, so a result that carries data reloads
            // and rebuilds the list.
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Updates the checkbox, then configure makes the count and interval rows appear or vanish, and
     * finally the repeat flag is stored as a boolean.
     */
    private void toggleRepeat(View v) {
        CompoundButton button = (CompoundButton) v
                .findViewById(R.id.chk);
        boolean check = !button.isChecked();
        button.setChecked(check);

        repeatOptions.configure(check, true);
        
        ContentResolver cr = getActivity().getContentResolver();
        ContentValues cv= new ContentValues();
        cv.put("repeat", check);
        cr.update(MailProvider.alertUri, cv, "_id=?",
                new String[] { Integer.toString((model).alertId) });
    }

    private void showRepeatCountOptions() {
        showRepeatCountDialog(repeatCountCallback);
    }

    /**
     * Same sequence as toggleRepeat, for overrideNotifications and the tray, popup and accessory
     * rows.
     */
    private void toggleNotifications(View v) {
        CompoundButton button = (CompoundButton) v
                .findViewById(R.id.chk);
        boolean check = !button.isChecked();
        button.setChecked(check);
        
        notificationsOptions.configure(check, true);

        ContentResolver cr = getActivity().getContentResolver();
        ContentValues cv= new ContentValues();
        cv.put("overrideNotifications", check);
        cr.update(MailProvider.alertUri, cv, "_id=?",
                new String[] { Integer.toString((model).alertId) });
    }
    
    /**
     * Auto respond needs SEND_SMS. Without it, the permission is requested under code 128, and
     * onSendSmsPermission applies the toggle once it is granted.
     */
    private void toggleAutoRespond(View v) {
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.SEND_SMS)
                    != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted
            ActivityCompat.requestPermissions(
                    getActivity(),
                    new String[]{ Manifest.permission.SEND_SMS },
                    128);
        } else {
            // Permission has already been granted
            setAutoRespond(v);
        }
    }

    /**
     * Unlike the other toggles, the value is written to the provider before the checkbox and body
     * row change.
     */
    private void setAutoRespond(View v) {
        CompoundButton button = (CompoundButton) v
                .findViewById(R.id.chk);
        boolean check = !button.isChecked();
        
        ContentResolver cr = getActivity().getContentResolver();
        ContentValues cv= new ContentValues();
        cv.put("auto_respond", check);
        cr.update(MailProvider.alertUri, cv, "_id=?", 
                new String[] { Integer.toString((model).alertId) });
        
        button.setChecked(check);
        
        autoRespondOptions.configure(check, true);
    }

    private void toggleSpam(View v) {
        CompoundButton button = (CompoundButton) v
                .findViewById(R.id.chk);
        boolean check = !button.isChecked();
        button.setChecked(check);
        
        ContentResolver cr = getActivity().getContentResolver();
        ContentValues cv= new ContentValues();
        cv.put("isSpam", check);
        cr.update(MailProvider.alertUri, cv, "_id=?", 
                new String[] { Integer.toString((model).alertId) });
    }

    /**
     * Opens the editor with the default auto-response text. The body row's own click handler
     * passes the stored text instead; both return under code 512.
     */
    private void editAutoResponse() {
        Bundle args = new Bundle();
        args.putString("text", getString(R.string
                .default_auto_response));
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(getActivity(),
                EditorActivity.class));
        intent.putExtras(args);
        startActivityForResult(intent, 512);
    }

    /**
     * Reads the current state from the clicked row, leaves the visible change to
     * NotificationRowAdapter, then stores 1 or 0.
     */
    private void toggleSystemTray(View v) {
        CompoundButton button = (CompoundButton) v
                .findViewById(R.id.chk);
        boolean check = !button.isChecked();
        notificationsOptions.setSystemTrayChecked(
                check);
        
        ContentResolver cr = getActivity().getContentResolver();
        ContentValues cv= new ContentValues();
        cv.put("showSystemTray", check ? 1 : 0);
        cr.update(MailProvider.alertUri, cv, "_id=?",
                new String[] { Integer.toString((model).alertId) });
    }

    private void togglePopup(View v) {
        // While POPUP_LOCKED is set, the popup option cannot change and only a toast is shown.
        if (AppConstants.POPUP_LOCKED) {
            IntentHelper.showToast(getActivity(),
                    getString(R.string.cannot_change),
                    Toast.LENGTH_SHORT);
            return;
        }

        CompoundButton button = (CompoundButton) v
                .findViewById(R.id.chk);
        boolean check = !button.isChecked();
        notificationsOptions.setPopupChecked(
                check);
        
        ContentResolver cr = getActivity().getContentResolver();
        ContentValues cv= new ContentValues();
        cv.put("showPopup", check ? 1 : 0);
        cr.update(MailProvider.alertUri, cv, "_id=?",
                new String[]{Integer.toString((model).alertId)}
        );
    }

    private void toggleAccessory(View v) {
        CompoundButton button = (CompoundButton) v
                .findViewById(R.id.chk);
        boolean check = !button.isChecked();
        notificationsOptions.setAccessoryChecked(
                check);
        
        ContentResolver cr = getActivity().getContentResolver();
        ContentValues cv= new ContentValues();
        cv.put("showAccessory", check ? 1 : 0);
        cr.update(MailProvider.alertUri, cv, "_id=?",
                new String[] { Integer.toString((model).alertId) });
    }

    private void showIntervalOptions() {
        showIntervalDialog(intervalCallback);
    }

    /**
     * Callback when trigger options are added.
     */
    private TriggerTypeListener triggerCallback = new TriggerTypeListener();
    /**
     * Callbacks for the add-trigger and copy/move flows, held as fields so restoreDialogs can
     * reattach them.
     */
    private SmsTriggerListener smsTriggerCallback = new SmsTriggerListener();
    private CopyMoveHandler copyMoveCallback = new CopyMoveHandler();
    private AccountTriggerListener accountCallback = new AccountTriggerListener();

    /**
     * Shows a trigger dialog.
     */
    @SuppressLint("CommitTransaction") 
	private void showTriggerDialog(TriggerDialog2.Listener listener) {
        // Shows TriggerDialog2 with mode 2 as its only argument, under trigger_dialog_tag.
        dismissDialog();
        
        FragmentTransaction ft = getActivity()
                .getSupportFragmentManager().beginTransaction();
        try {
            dialog = TriggerDialog2.newInstance(listener);
            Bundle args = new Bundle();
			args.putInt("mode", 2);
            dialog.setArguments(args);
            dialog.show(ft, "trigger_dialog_tag");
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Null projections make the trigger and schedule loaders return every column.
     */
    private static final String[] triggerProjection = null;
    
    private static final String[] scheduleProjection = null;

    @SuppressLint("CommitTransaction") 
	private void showSmsTriggerDialog(TriggerDialog.TriggerListener listener) {
        dismissDialog();
        
        FragmentTransaction ft = getActivity()
                .getSupportFragmentManager().beginTransaction();
        try {
            dialog = TriggerDialog.newInstance(listener);
            Bundle args = new Bundle();
			args.putInt("mode", 2);
            dialog.setArguments(args);
            dialog.show(ft, "sms_trigger_dialog_tag");
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    @SuppressLint("CommitTransaction") 
	private void showTimeDialog(TimeRangeDialog.Listener listener) {
        dismissDialog();
        
        FragmentTransaction ft = getActivity()
                .getSupportFragmentManager().beginTransaction();
        dialog = TimeRangeDialog.newInstance(listener);
        try {
            Calendar calendar = Calendar.getInstance();
            // Start and end are both prefilled with the current time. Calendar.HOUR gives the
            // 12-hour clock value, from 0 to 11.
            int hour = calendar.get(Calendar.HOUR);
            int min = calendar.get(Calendar.MINUTE);
            
            Bundle args = new Bundle();
            args.putInt("start_hour", hour);
            args.putInt("start_min", min);
            args.putInt("end_hour", hour);
            args.putInt("end_min", min);
            // every day of the week
            args.putInt("days", 127);

            dialog.setArguments(args);
            
            dialog.show(ft, "time_dialog_tag");
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }


    /**
     * Resolves the three string resources and shows TextDialog under the shared text tag.
     */
    private void showTextDialogFor(
            int title, 
            int text, 
            int hint, 
            int inputMask, 
            TextDialog.TextListener listener) {
        showNamedTextDialog("text", 
                getString(title),
                getString(text), 
                getString(hint),
                inputMask,
                listener);
    }

    /**
     * Shared by the main and override volume dialogs, which differ only in their listener and in
     * default being set to 1 for the main one.
     */
    @SuppressLint("CommitTransaction") 
	private void showVolumeSetter(int volume, boolean isDefault, VolumeDialog.VolumeListener listener) {
        dismissDialog();
        
        FragmentTransaction ft = getActivity()
                .getSupportFragmentManager().beginTransaction();
        dialog = VolumeDialog.newInstance(listener);
        try {
            // pass current volume to dialog
            Bundle args = new Bundle();
            args.putInt("volume", volume);
            if (isDefault) {
                args.putInt("default", 1);
            }
            dialog.setArguments(args);
            
            // show dialog
            dialog.show(ft, "override_OVERRIDE_VOLUME_DIALOG_TAG");
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Stores overrideVolume and updates the override row's text through volumeOptions.
     */
    private class OverrideVolumeListener implements
            VolumeDialog.VolumeListener {

        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            AlertEditFragment.this.dialog = null;
        }

        @Override
        public void onVolumeSelected(DialogFragment dialog, int value) {
            ContentResolver cr = getActivity().getContentResolver();
            ContentValues cv = new ContentValues();
			cv.put("overrideVolume", value);
            int rows = cr.update(MailProvider.alertUri, cv,
                    "_id=?",
					new String[]{Integer.toString((model).alertId)});
            // A failed update is only logged, and the row text still changes to the chosen value.
            if (rows <= 0) {
                Log.e(TAG, "update error: " + cv);
            }
            
			int stream = preferences.getInt("audio_stream", 5);
			volumeOptions
                    .setVolumeText(AppHelper.getVolumePercent(
                            getActivity().getApplicationContext(), 
                            stream, 
                            value));
            
            // clean up and exit
            dialog.dismiss();
            AlertEditFragment.this.dialog = null;
        }

    }

    /**
     * Stores the main volume column and rewrites the preview text of the row whose id is volume.
     */
    private class VolumeSelectListener implements
            VolumeDialog.VolumeListener {

        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            AlertEditFragment.this.dialog = null;
        }

        @Override
        public void onVolumeSelected(DialogFragment dialog, int value) {
            ContentResolver cr = getActivity().getContentResolver();
            ContentValues cv = new ContentValues();
            cv.put("volume", value);
            int rows = cr.update(MailProvider.alertUri, cv,
                    "_id=?",
                    new String[]{Integer.toString((model).alertId)});
            if (rows <= 0) {
                Log.e(TAG, "update error: " + cv);
            }

            TextView txt = (TextView) rowAdapter.a(R.id.volume)
                    .findViewById(R.id.txt_preview);
            int stream = preferences.getInt("audio_stream", 5);
            txt.setText(AppHelper.getVolumePercent(
                    getActivity().getApplicationContext(),
                    stream,
                    value));

            // clean up and exit
            dialog.dismiss();
            AlertEditFragment.this.dialog = null;
        }

    }

    @SuppressLint("CommitTransaction") 
	private void showAlertStateDialog(AlertStateDialog.AlertStateListener listener) {
        dismissDialog();
        
        FragmentTransaction ft = getActivity()
                .getSupportFragmentManager().beginTransaction();
        dialog = AlertStateDialog.newInstance(listener);
        try {
            Bundle args = new Bundle();
            dialog.setArguments(args);
            
            // show dialog
            dialog.show(ft, "alert_state_dialog_tag");
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Stores the chosen enabled state and relabels enabledView's preview using AlertStateText.
     */
    private class AlertStateSelectListener implements
            AlertStateDialog.AlertStateListener {

        @Override
        public void onStateSelected(DialogFragment dialog,
                int state) {
            ContentResolver cr = getActivity().getContentResolver();
            ContentValues cv = new ContentValues();
            cv.put("enabled", state);
            cr.update(MailProvider.alertUri, cv, "_id=?",
                    new String[] { Integer.toString((model).alertId) });
            
            TextView view = (TextView) enabledView
                    .findViewById(R.id.txt_preview);
            view.setText(MailProvider.AlertStateText.getStateText(state));
            
            // clean up and exit
            dialog.dismiss();
            AlertEditFragment.this.dialog = null;
        }

        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            AlertEditFragment.this.dialog = null;
        }

    }

    /**
     * Show the text dialog.
     */
	private void showNamedTextDialog(String tag, String title, String text,
            String hint, int inputType, TextDialog.TextListener listener) {
        // The dialog arguments are title, text, hint and input type. The tag decides which
        // listener restoreDialogs reattaches.
        dismissDialog();
        
        FragmentTransaction ft = getActivity()
                .getSupportFragmentManager().beginTransaction();
        dialog = TextDialog.newInstance(listener);
        try {
            Bundle args = new Bundle();
            args.putString("title", title);
            args.putString("text", text);
            args.putString("hint", hint);
            args.putInt("type", inputType);
            dialog.setArguments(args);
            
            dialog.show(ft, tag);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Show the CopyMove dialog.
     */
	private void showCopyMoveDialog(CopyMoveDialog.CopyMoveListener listener) {
        dismissDialog();

        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        dialog = CopyMoveDialog.newInstance(listener);
        try {
            dialog.show(ft, "copy_move_dialog_tag");
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Handles the choice between typing a sender address and picking one from contacts.
     */
    private SenderSelectListener senderCallback = new SenderSelectListener();

    /**
	 * Show the repeat count dialog.
     *
     * @param listener
     */
	private void showRepeatCountDialog(RepeatCountDialog.RepeatCountListener listener) {
        dismissDialog();
        
        FragmentTransaction ft = getActivity()
                .getSupportFragmentManager().beginTransaction();
        dialog = RepeatCountDialog.newInstance(listener);
        dialog.show(ft, "repeat_count_dialog_tag");
    }

    /**
     * Show the repeat interval dialog.
     *
     * @param listener
     */
    private void showIntervalDialog(RepeatIntervalDialog.RepeatIntervalListener listener) {
        dismissDialog();
        
        FragmentTransaction ft = getActivity()
                .getSupportFragmentManager().beginTransaction();
        dialog = RepeatIntervalDialog.newInstance(listener);
        dialog.show(ft, "interval_dialog_tag");
    }

    /**
     * Show the profile selection dialog.
     *
     * @param args
     * @param listener
     */
	private void showProfileDialog(Bundle args, AccountDialog.AccountListener listener) {
        // args carries exclude_id from CopyMoveHandler.
        dismissDialog();
        
        FragmentTransaction ft = getActivity()
                .getSupportFragmentManager().beginTransaction();
        dialog = AccountDialog.newInstance(listener);
        dialog.setArguments(args);
        dialog.show(ft, "profile_dialog_tag");
    }

    /**
     * Dismisses any previously opened dialog.
     */
    private void dismissDialog() {
        // Any exception from dismiss is caught and printed, so a dialog that is already gone does
        // not block the next one. The field itself is not cleared here.
        try {
            if (dialog != null) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the alert to another profile.
     *
     * @param profileId
     */
    private void copyAlertToProfile(int profileId) {
        // The alert row is copied column by column. _id is removed so the provider assigns a new
        // one, and profile_id is set to the target profile.
        ContentValues alertValues = loadAlertValues();
        alertValues.remove("profile_id");
        String oldAlertId = alertValues.getAsString("_id");
        alertValues.remove("_id");
        alertValues.put("profile_id",
                profileId);

        Uri uri;
        ContentResolver cr = getActivity().getContentResolver();

        // insert the alert
        uri = cr.insert(MailProvider.alertUri, alertValues);
        // If the alert itself cannot be inserted, nothing else is copied and a generic error is
        // shown.
        if (uri == null) {
            IntentHelper.showGenericError(getActivity());
            return;
        }
        
        // retrieve the rowId of the new alert.
        String str = uri.getPathSegments().get(1);
        int rowId = Integer.parseInt(str);

        // insert triggers
        for (ContentValues cv : AppHelper.getAlertValues(getActivity(), oldAlertId)) {
            cv.remove("_id");
            cv.remove("alert_id");
            cv.put("alert_id", rowId);
            uri = cr.insert(MailProvider.triggerUri, cv);
            if (uri == null) {
                Log.e(TAG, "could not insert trigger: "
                        + cv.toString());
                return;
            }
        }
        
        // insert schedules
        for (ContentValues cv : AppHelper.getQueryValues(getActivity(), oldAlertId)) {
            cv.remove("_id");
            cv.remove("alert_id");
            cv.put("alert_id", rowId);
            uri = cr.insert(MailProvider.scheduleUri, cv);
            if (uri == null) {
                Log.e(TAG, "could not insert schedule: "
                        + cv.toString());
                return;
            }
        }
    }
    
    /**
     * Reads the alert row.
     *
     * @return the alert values.
     */
    private ContentValues loadAlertValues() {
        // Returns the alert row as ContentValues. The result is empty when the row is missing or
        // the query throws.
        Cursor c = null;
        ContentResolver cr = getActivity().getContentResolver();

        ContentValues values = new ContentValues();
        try {
            // obtain alert
            c = cr.query(
                    MailProvider.alertUri,
                    null,
                    "_id=?",
                    new String[] { String.valueOf((model).alertId) },

                    null);
            if (c != null && c.moveToFirst()) {
                DatabaseUtils.cursorRowToContentValues(c, values);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if( c != null) {
                c.close();
            }
        }
        
        return values;
    }

    /**
     * Move the alert to another profile
     *
     * @param profileId
     */
    private void moveToProfile(int profileId) {
        // The model's profileId is updated only when exactly one row changed, so later copy or
        // move dialogs exclude the new profile.
        ContentValues cv = new ContentValues();
        cv.put("profile_id", 
                Integer.toString(profileId));
        ContentResolver cr = getActivity().getContentResolver();
        int updated = cr.update(MailProvider.alertUri, cv,
                "_id=?", 
                new String[] { Integer.toString((model).alertId) });
        if (updated == 1) {
            (model).profileId = profileId;
        }
    }

    /**
     * Returns the number of profiles in the database.
     */
    private int countProfiles() {
        // Counts profile rows by querying only _id; a null cursor counts as 0.
        ContentResolver cr = getActivity().getContentResolver();
        Cursor c = null;
        int count = 0;
        try {
            c = cr.query(
                    MailProvider.profileUri,
                    new String[] { "_id" },
                    null,
                    null,
                    null);
            if (c != null) {
                count = c.getCount();
            }
        }
        finally {
            if (c != null) {
                c.close();
            }
        }
        return count;
    }

    /**
     * Screen state that must survive recreation: the ids from the arguments, the pending trigger
     * action, and whether a profile choice means copy or move.
     */
    public static class AlertModel implements Parcelable {
        private boolean copying;
        /**
         * Trigger type picked in a trigger dialog, read later by the text and phone number
         * callbacks.
         */
        private int action;
        private int profileId;
        private int alertId;
        /**
         * A value of 1 marks the default alert, which hides the name row, the trigger and schedule
         * sections, and copy/move.
         */
        private int defaultAlert;
        /**
         * 0 selects TriggerDialog2 and other values TriggerDialog. After a contact pick, 1 selects
         * the phone number dialog and other values the email dialog.
         */
        private int alertType;

        @Override
        public int describeContents() {
            return AlertModel.class.hashCode();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // Written in a fixed order that the Parcel constructor reads back in the same order;
            // copying travels as an int, 1 for true.
            out.writeInt(profileId);
            out.writeInt(alertId);
            out.writeInt(defaultAlert);
            out.writeInt(alertType);
            out.writeInt(action);
            out.writeInt(copying ? 1 : 0);
        }
        
        public AlertModel(Parcel in){
            profileId = in.readInt();
            alertId = in.readInt();
            defaultAlert = in.readInt();
            alertType = in.readInt();
            action = in.readInt();
            copying = in.readInt() == 1;
          }
        
        public AlertModel() {
        }
        
        /**
         * Used by Bundle.getParcelable in restoreDialogs to rebuild the model.
         */
        public static final Parcelable.Creator<AlertModel> CREATOR = new Parcelable.Creator<AlertModel>() {

            @Override
            public AlertModel createFromParcel(Parcel source) {
                AlertModel m = new AlertModel(source);
                return m;
            }

            @Override
            public AlertModel[] newArray(int size) {
                return new AlertModel[size];
            }
        };

    }

    /**
     * Appends a trigger after the loaded ones and keeps trigger_count equal to its fireOrder. With
     * 2 triggers loaded, the new one gets fireOrder 3 and trigger_count becomes 3.
     */
    private void addTrigger(String alertId, int field, String value) {
        ContentResolver cr = getActivity().getContentResolver();
        ContentValues cv = new ContentValues();
        
        // Relies on the trigger cursor being loaded. fireOrder comes from the rows on screen, not
        // from a fresh provider query.
        int fireOrder = triggerAdapter.getCursor().getCount() + 1;
        
        cv.put("alert_id",
                alertId);
        cv.put("triggerType",
                field);
        cv.put("triggerValue", value);
        cv.put("fireOrder", fireOrder);
        
        Uri uri = cr.insert(MailProvider.triggerUri, cv);
        // A failed insert is only logged, and trigger_count is left as it was.
        if (uri == null) {
            Log.e(TAG, "insert failed: " + cv);
        }
        else {
            cv.clear();
            cv.put("trigger_count", fireOrder);
            cr.update(MailProvider.alertUri, cv, "_id=?",
                    new String[] { Integer.toString((model).alertId) });
        }
    }

    /**
     * A chosen account becomes a trigger of type 1 that holds the account string.
     */
    private class AccountTriggerListener implements AccountDialog2.AccountListener {

        @Override
        public void onAccountSelected(DialogFragment dialog,
                String account) {
            addTrigger(Integer.toString((model).alertId), 
            		1, account);
            dialog.dismiss();
            AlertEditFragment.this.dialog = null;
        }

        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            AlertEditFragment.this.dialog = null;
        }

    }

    private class TextInputListener implements TextDialog.TextListener {

        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            AlertEditFragment.this.dialog = null;
        }

        @SuppressLint("CommitTransaction") 
		@Override
        public void onTextEntered(DialogFragment dialog, String text) {
            dialog.dismiss();
            AlertEditFragment.this.dialog = null;
            
            // The entered text, even when empty, becomes a trigger of the type saved in
            // model.action.
            addTrigger(Integer.toString(model.alertId),
                    model.action, text);
        }
    }

    private class SenderSelectListener implements SenderDialog.SenderListener {
        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            AlertEditFragment.this.dialog = null;
        }

        @Override
        public void onItemSelected(DialogFragment dialog, int index) {
            dialog.dismiss();
            AlertEditFragment.this.dialog = null;
			// Index 1 asks for the sender address as text. Index 2 picks a contact, which needs
			// READ_CONTACTS. Any other index only closes the dialog.
			switch (index) {
			case 1:
				showEmptyTextDialog(R.string.sender_email_address,
						R.string.sender_email_address, 0);
                break;
                
			case 2:
                    if (ContextCompat
                            .checkSelfPermission(
                                getActivity(), 
                                Manifest.permission.READ_CONTACTS) 
                                == PackageManager.PERMISSION_GRANTED) {
                        pickContact();
                    }
                    else {
                        // The request code depends on the alert type: 129 for type 0 and 130
                        // otherwise. Either result calls pickContact when granted.
                        int permission = (model).alertType == 0 ?
                                129 :
                                130;
                        
                        // Permission is not granted
                        requestPermissions(
                                new String[]{
                            			Manifest.permission.READ_CONTACTS },
                                permission
                            );
                    }
                break;
                
                default:
                break;
            }
        }
    }

    /**
     * Handles the trigger kind picked for alerts of type 0.
     */
    private class TriggerTypeListener implements
            TriggerDialog2.Listener {

        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            AlertEditFragment.this.dialog = null;
        }

		/**
		 * model.action is saved first because the text and contact paths finish in other callbacks
		 * that read it.
		 */
		@Override
        public void onOptionSelected(DialogFragment dialog, int value) {
            (model).action = value;

            // Kinds 6, 9 and 11 take no value and are stored at once with an empty value. Kinds 9
            // and 11 first need READ_CONTACTS; without it they finish in
            // onRequestPermissionsResult under codes 131 and 132.
            if (value == 6) {
                addTrigger(Integer.toString((model).alertId), 
                		6, "");
            }
            else if (value == 9) {
                if (ContextCompat
                        .checkSelfPermission(
                            getActivity(), 
                            Manifest.permission.READ_CONTACTS) 
                            != PackageManager.PERMISSION_GRANTED) {
                    // Permission is not granted
                    requestPermissions(
                            new String[]{ Manifest.permission.READ_CONTACTS },
                            131
                        );
                }
                else {
                    addTrigger(Integer.toString((model).alertId), 
                    		9, "");
                }
            }
            else if (value == 11) {
                if (ContextCompat
                        .checkSelfPermission(
                            getActivity(), 
                            Manifest.permission.READ_CONTACTS) 
                            != PackageManager.PERMISSION_GRANTED) {
                    // Permission is not granted
                    requestPermissions(
                            new String[]{ Manifest.permission.READ_CONTACTS },
                            132
                        );
                }
                else {
                    addTrigger(Integer.toString((model).alertId), 
                    		11, "");
                }
            }
            else if (value == 1) {
                // Kind 1 continues in the account dialog, and kind 2 in the sender dialog.
                showAccountDialog(accountCallback);
            }
            else if (value == 2) {
                showSenderDialog(senderCallback);
            }
            else {
                // The remaining kinds prompt for free text, with a title and hint chosen per kind.
                // TextInputListener stores the text under model.action.
                int title, text;
                if (value == 0) {
                    title = R.string.email_domain;
                    text = R.string.email_domain;
                }
                else if (value == 10) {
                    title = R.string.email_body;
                    text = R.string.email_body;
                }
                else if (value == 3) {
                    title = R.string.subject_keyword_or_phrase;
                    text = R.string.keyword_or_phrase;
                }
                else if (value == 4) {
                    title = R.string.recipient_email_address;
                    text = R.string.email_address;
                }
                else if (value == 5) {
                    title = R.string.new_alert_name;
                    text = R.string.name;
                }
                else {
                    title = text = 0;
                }
                showEmptyTextDialog(title, text, 0);
            }
            dialog.dismiss();
            AlertEditFragment.this.dialog = null;
        }
    }

    /**
     * Handles the trigger kind picked for alerts whose type is not 0, saving it in model.action
     * for the text and sender paths.
     */
    class SmsTriggerListener implements TriggerDialog.TriggerListener {

        @Override
        public void onCancel(DialogFragment dialog) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            AlertEditFragment.this.dialog = null;
        }

        @Override
        public void onItemSelected(DialogFragment dialog, int index) {
            (model).action = index;

            // Kind 7 continues in the sender dialog, kinds 9 and 11 are stored at once with an
            // empty value, and kind 8 prompts for message text.
            if (index == 7) {
                showSenderDialog(senderCallback);
            }
            else if (index == 9) {
                addTrigger(Integer.toString((model).alertId), 
                		9, "");
            }
            else if (index == 11) {
                addTrigger(Integer.toString((model).alertId), 
                		11, "");
            }
            else {
                int title, text;
                if (index == 8) {
                    title = R.string.message_text;
                    text = R.string.message_text;
                }
                else {
                    title = text = 0;
                }
                showEmptyTextDialog(title, text, 0);
            }

            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            AlertEditFragment.this.dialog = null;
        }
    }

    /**
	 * Show the text dialog with an empty text.
	 */
	private void showEmptyTextDialog(int titleId, int textId, int hintId) {
		// Arguments reach showTextDialogFor so that the dialog's text is R.string.empty, textId
		// becomes its hint, and hintId its input type, which is 0 at every call here.
		showTextDialogFor(titleId, R.string.empty, textId, hintId, textCallback);
    }

    /**
     * Show the account dialog.
     *
     * @param listener
     */
    @SuppressLint("CommitTransaction") 
	private void showAccountDialog(
            AccountDialog2.AccountListener listener) {
        dismissDialog();
        
        FragmentTransaction ft = getActivity()
                .getSupportFragmentManager().beginTransaction();
        dialog = AccountDialog2.newInstance(listener);
        Bundle args = new Bundle();
        dialog.setArguments(args);
        
        try {
            dialog.show(ft, "account_dialog_tag");
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Show the sender dialog.
     *
     * @param listener
     */
    @SuppressLint("CommitTransaction") 
	private void showSenderDialog(
            SenderDialog.SenderListener listener) {
        dismissDialog();
        
        FragmentTransaction ft = getActivity()
                .getSupportFragmentManager().beginTransaction();
        dialog = SenderDialog.newInstance(listener);
        Bundle args = new Bundle();
        dialog.setArguments(args);
        try {
            dialog.show(ft, "sender_dialog_tag");
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Show the dialog allowing the user to specify an email address.
     *
     * @param alertId
     * @param listener
     */
    @SuppressLint("CommitTransaction") 
	private void showEmailAddressDialog(int alertId, EmailPickerDialog.EmailPickerListener listener) {
        // pendingAlertId is passed to the dialog as contact_id.
        dismissDialog();
        
        FragmentTransaction ft = getActivity()
                .getSupportFragmentManager().beginTransaction();
        dialog = EmailPickerDialog.newInstance(listener);
        Bundle args = new Bundle();
        args.putInt("contact_id", alertId);
        dialog.setArguments(args);
        try {
            dialog.show(ft, "email_address_dialog_tag");
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Supplies the single auto-response body row. It is an inner class because the row reads
     * alertCursor and starts the editor through the fragment.
     */
    class AutoResponseAdapter extends ArrayAdapter<Integer> {

        private boolean animating;

        AutoResponseAdapter(Context context, List<Integer> list) {
            super(context, 0, list);
        }

        /**
         * enabled adds one item, so one row appears; the item's value is not read.
         */
        public void configure(boolean enabled, boolean animate) {
            this.animating = animate;
            if (enabled) {
                this.add(0);
            } else {
                this.clear();
            }
        }

        @Override
        public View getView(int position,
                View convertView, ViewGroup parent) {

            // Builds a new body view on every call, which also refreshes autoResponseView.
            View view = createBodyView();

            if (animating) {
                animateIn((ViewGroup) view);
            }

            return view;
        }

        @TargetApi(11)
        private void animateIn(ViewGroup view) {
            final Animator animator = ObjectAnimator.ofFloat(view,
                    "translationX", new float[] { 600, 0 });

            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    animating = false;
                }

                @Override
                public void onAnimationCancel(Animator arg0) {
                }

                @Override
                public void onAnimationRepeat(Animator arg0) {
                }

                @Override
                public void onAnimationStart(Animator animator) {
                }
            });
            animator.setDuration(250);
            animator.start();
        }

        private View createBodyView() {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View bodyView = inflater.inflate(
                    R.layout.row_body,
                    getListView(), false);
            // Stored so onActivityResult can update the text after editing.
            autoResponseView = bodyView;
            
            bodyView.setId(R.id.auto_response);
            RichEditText edt = (RichEditText) bodyView
                    .findViewById(R.id.edt);
            
            String val = 
                    alertCursor.getString(alertCursor.getColumnIndex(
                    		"auto_response"));
            // The stored value is converted by AppHelper.fromHtml before display. A null value
            // leaves the editor empty.
            if (val != null) {
                edt.setText(AppHelper.fromHtml(val));
            }
            // The editor is made unfocusable, so a tap runs the click listener and opens
            // EditorActivity instead of editing in place.
            edt.setFocusable(false);
            edt.setFocusableInTouchMode(false);
            edt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle args = new Bundle();
                    // Passes the stored auto_response as read from alertCursor; the edited result
                    // arrives under request code 512.
                    args.putString("text", 
                            alertCursor.getString(alertCursor.getColumnIndex(
                                    "auto_response")));
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName(getActivity(),
                            EditorActivity.class));
                    intent.putExtras(args);
                    startActivityForResult(intent, 512);
                }
            });
            
            return bodyView;
        }
    }
    
    /**
     * Lists the alert's schedules followed by one extra add-schedule row, and tracks long-press
     * selections by schedule _id.
     */
    public class ScheduleAdapter extends CursorAdapter {
        /**
         * Keys are the _ids of selected schedules; the value 1 only marks presence.
         */
        public final Hashtable<Integer, Integer> checkedIds = new Hashtable<Integer, Integer>();

        private final addScheduleListener addClickListener = new addScheduleListener();
       
        ScheduleAdapter(Context ctx) {
            // Starts without a cursor; the schedule loader supplies one through swapCursor.
            super(ctx, null, 0);
        }
        
        /*
         * (non-Javadoc)
         * 
         * @see
         * android.widget.CursorAdapter#bindView(android.view.View,
         * android.content.Context, android.database.Cursor)
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            int startHour = cursor.getInt(cursor
                    .getColumnIndex("startHour"));
            int startMin = cursor.getInt(cursor
                    .getColumnIndex("startMin"));
            int endHour = cursor.getInt(cursor
                    .getColumnIndex("endHour"));
            int endMin = cursor.getInt(cursor
                    .getColumnIndex("endMin"));
            
            // Times are zero padded: startHour 7, startMin 5, endHour 18 and endMin 30 give 07:05
            // - 18:30.
            String textDesc = String.format(Locale.getDefault(),
                    "%02d:%02d - %02d:%02d",
                    startHour, startMin, endHour, endMin);
            
            String daysDesc = MailProvider.Schedule.ScheduleText.getDaysText(context, 
                    cursor.getInt(cursor
                            .getColumnIndex("days")));
            
            ((TextView) view.findViewById(R.id.txt))
                    .setText(textDesc);
            ((TextView) view.findViewById(R.id.txt2))
                    .setText(daysDesc);
            // The position tag lets the long-press handler in onActivityCreated find this row in
            // the cursor.
            view.setTag(Integer.valueOf(cursor.getPosition()));

            int id = cursor.getInt(cursor
                    .getColumnIndex("_id"));
            boolean checked = checkedIds.containsKey(id);
            CheckedTextRow2 rowView = (CheckedTextRow2) view;
            rowView.setChecked(checked);
            view.refreshDrawableState();
            
            view.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					Log.i(TAG, "called");
					return false;
				}
			});
            
            view.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater li = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View rowView = li.inflate(
                    R.layout.row_text_layout2,
                    parent, false);
            // The schedule id marks rows that getView may recycle and that the long-press handler
            // treats as selectable.
            rowView.setId(R.id.schedule);

            return rowView;
        }

        @Override
        public int getCount() {
            Cursor cursor = getCursor();
            // One more than the cursor rows, for the add row: 3 schedules give 4 rows, with the
            // add row at position 3. No cursor gives 0 rows.
            return (cursor == null ? 0 : cursor.getCount() + 1);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Positions inside the cursor go to CursorAdapter. Only a recycled schedule row is
            // reused, with its old click listener removed first; anything else is dropped so a new
            // row is inflated.
            if (position < getCursor().getCount()) {
                if (convertView != null && 
                    convertView.getId() == R.id.schedule) {
                    convertView.setOnClickListener(null);
                }
                else {
                    convertView = null;
                }

                return super.getView(position, convertView, parent);
            } else {
				// The add row is built anew each time and wired to the shared addScheduleListener.
				convertView = RowViews.createTextRow(
						getActivity(),
						R.string.add_schedule);
                convertView.setOnClickListener(addClickListener);
                return convertView;
            }
        }

        /**
         * Adds or removes the id and redraws, so bindView shows the new checked state.
         */
        void toggleChecked(int id) {
            if (!checkedIds.containsKey(id)) {
                checkedIds.put(id, 1);
            }
            else {
                checkedIds.remove(Integer.valueOf(id));
            }
            
            notifyDataSetChanged();
        }
        
        private class addScheduleListener implements View.OnClickListener {

            @Override
            public void onClick(View arg0) {
                // Opens the time range dialog; TimeRangeListener inserts the result.
                showTimeDialog(timeCallback);
            }
        };
    }

    class TimeRangeListener implements
            TimeRangeDialog.Listener {

        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            AlertEditFragment.this.dialog = null;
        }

        @Override
        public void onSave(DialogFragment dialog, int startHour,
                int startMin, int endHour, int endMin, int days) {
            
            ContentResolver cr = getActivity().getContentResolver();
            ContentValues cv = new ContentValues();
            
            cv.put("alert_id",
                    (model).alertId);
            cv.put("startHour", startHour);
            cv.put("startMin", startMin);
            cv.put("endHour", endHour);
            cv.put("endMin", endMin);
            cv.put("days", days);

            // fireOrder continues after the loaded schedules and is also written as
            // schedule_count. With 2 schedules loaded, both values become 3.
            int fireOrder = scheduleAdapter.getCursor().getCount() + 1;
            cv.put("fireOrder", fireOrder);
            
            Uri uri = cr.insert(MailProvider.scheduleUri, cv);
            if (uri == null) {
                // A failed insert is only logged, and schedule_count is left unchanged.
                Log.e(TAG, "insert failed: " + cv);
            }
            else {
               cv.clear();
               cv.put("schedule_count", fireOrder);
               cr.update(MailProvider.alertUri, cv, "_id=?",
                       new String[] { Integer.toString((model).alertId) });
            }

            dialog.dismiss();
            AlertEditFragment.this.dialog = null;
        }

    }

    /**
     * Sets the alert name.
     */
    private class AlertNameListener implements TextDialog.TextListener {

        @Override
        public void onTextEntered(DialogFragment dialog, String text) {
            // Empty text is ignored: the dialog stays open and neither the row nor the database
            // changes.
            if (TextUtils.isEmpty(text)) {
                return;
            }
            
            // set the text
            View nameRowView = rowAdapter.a(R.id.alert_name);
            TextView nameView = (TextView) nameRowView
                    .findViewById(R.id.txt_preview);
            nameView.setText(text);

            // write the changes
            ContentResolver cr = getActivity().getContentResolver();
            ContentValues cv = new ContentValues();
            cv.put("name", text);
            cr.update(MailProvider.alertUri, cv,
                    "_id=?",
                    new String[] { Integer
                            .toString(model.alertId) });
            
            // clean up and exit
            dialog.dismiss();
            AlertEditFragment.this.dialog = null;
        }

        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            AlertEditFragment.this.dialog = null;
        }

    }
    
    /**
     * Lists the alert's triggers followed by one add-trigger row, with long-press selection
     * tracked by trigger _id.
     */
    public class TriggerAdapter extends CursorAdapter {
        public final Hashtable<Integer, Integer> checkedIds = new Hashtable<Integer, Integer>();

        final addTriggerListener addClickListener = new addTriggerListener();
        
        TriggerAdapter(Context ctx) {
            super(ctx, null, 0);
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * android.widget.CursorAdapter#bindView(android.view.View,
         * android.content.Context, android.database.Cursor)
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            int type = cursor.getInt(cursor
                    .getColumnIndex("triggerType"));
            String value = cursor.getString(cursor
                    .getColumnIndex("triggerValue"));
            // TriggerFormat builds the label from the trigger's type and stored value.
            String desc = MailProvider.Trigger.TriggerFormat.getTriggerLabel(getActivity(),
                    type, value);
            ((TextView) view.findViewById(R.id.txt)).setText(desc);
            view.setTag(Integer.valueOf(cursor.getPosition()));

            int id = cursor.getInt(cursor
                    .getColumnIndex("_id"));
            boolean checked = checkedIds.containsKey(id);
            CheckedSecondaryTextRow rowView = (CheckedSecondaryTextRow) view;
            rowView.setChecked(checked);
            
            view.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					Log.i(TAG, "called");
					return false;
				}
			});

            view.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    notifyDataSetChanged();
                }
            });
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * android.widget.CursorAdapter#newView(android.content.Context,
         * android.database.Cursor, android.view.ViewGroup)
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater li = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View rowView = li.inflate(
                    R.layout.row_text_secondary_layout,
                    parent, false);
            // The trigger id marks these rows for the long-press handler.
            rowView.setId(R.id.trigger);
            return rowView;
        }

        /*
         * (non-Javadoc)
         * @see android.widget.BaseAdapter#getCount()
         */
        @Override
        public int getCount() {
            Cursor cursor = getCursor();
            // As with schedules, one extra row is added for the add row, so 0 triggers give a
            // single add row.
            return cursor == null? 0 : cursor.getCount() + 1;
        }

        /** {@inheritDoc} */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Positions inside the cursor go to CursorAdapter. A recycled view is passed on unless
            // it is null or has the id row_text_primary, in which case a new row is inflated.
            if (position < getCursor().getCount()) {
                if (convertView == null ||
                    convertView.getId() == R.id.row_text_primary) {
                    convertView = null;
                }
                
                return super.getView(position, convertView, parent);
            }
            else {
				convertView = RowViews.createTextRow(
						getActivity(),
						R.string.add_trigger);
                convertView.setOnClickListener(addClickListener);
                return convertView;
            }
        }
        
        void toggleChecked(int id) {
            if (!checkedIds.containsKey(id)) {
                checkedIds.put(id, 1);
            }
            else {
                checkedIds.remove(Integer.valueOf(id));
            }
            
            notifyDataSetChanged();
        }

        private class addTriggerListener implements View.OnClickListener {

            @Override
            public void onClick(View arg0) {
                // Picks the trigger dialog by alert type through showAddTrigger.
                showAddTrigger();
            }

        };

    }
    
    private static final String[] alertProjection = null;

    /**
     * Three consecutive IDs derived from the class hash; consecutive values stay distinct even if
     * the addition wraps around.
     */
    private static final int ALERT_LOADER_ID = AlertEditFragment.class.hashCode();

    private static final int TRIGGER_LOADER_ID = AlertEditFragment.class.hashCode()+1;

    private static final int SCHEDULE_LOADER_ID = AlertEditFragment.class.hashCode()+2;

    /**
     * Add the trigger to the alert.
     */
    private void showAddTrigger() {
        // Type 0 alerts use TriggerDialog2 with triggerCallback; all other types use TriggerDialog
        // with smsTriggerCallback.
        if ((model).alertType == 0) {
            showTriggerDialog(triggerCallback);
        }
        else {
            showSmsTriggerDialog(smsTriggerCallback);
        }
    }

    /**
     * Enables or disables the Downtime.
     *
     * @param v
     */
    private void toggleDowntime(View v) {
        // Stores the inverted state first. The checkbox is updated even if the update fails, in
        // which case the error is logged.
        CompoundButton button = (CompoundButton) v
                .findViewById(R.id.chk);
        boolean check = !button.isChecked();
        
        ContentResolver cr = getActivity().getContentResolver();
        ContentValues cv = new ContentValues();
        cv.put("overrideDowntime", check ? 1 : 0);
        int rows = cr.update(MailProvider.alertUri, cv,
                "_id=?",
                new String[] { Integer.toString(model.alertId) });
        if (rows <= 0) {
            Log.e(TAG, "update error: " + cv);
        }
        
        button.setChecked(check);
    }

    /**
     * Prefills the dialog with overrideVolume and leaves default unset.
     */
    private void showOverrideVolumeDialog() {
        alertCursor.moveToFirst();
        int volume = alertCursor.getInt(alertCursor
                .getColumnIndex("overrideVolume"));
        showVolumeSetter(volume, false, overrideVolumeCallback);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        
        // Routes each request code to its follow-up: 128 applies auto respond, 129 and 130 pick a
        // contact, and 131 and 132 add triggers of kinds 9 and 11.
        switch (requestCode) {
            case 129:
                onContactsPermission(grantResults);
                break;
                
            case 130:
                onSmsPermission(grantResults);
                break;
                
            case 128:
                onSendSmsPermission(grantResults);
                break;
                
            case 132:
                onReadGrouppermission(grantResults);
                break;
                
            case 131:
                onReadContactsPermission(grantResults);
                break;
                
            default:
                Logger.info(TAG, "Unknown case:"+ requestCode);
                break;
        }
    }

    private void onContactsPermission(int[] results) {
        // An interrupted request can arrive with empty results, which is treated as denied.
        if (results.length > 0
                && results[0] == PackageManager.PERMISSION_GRANTED) {
            // permission was granted
            pickContact();
        }
        else {
            IntentHelper.showToast(getActivity(), 
                    getString(R.string.permission_denied), 
                    Toast.LENGTH_SHORT);
        }
    }

    private void onSmsPermission(int[] results) {
        if (results.length > 0
                && results[0] == PackageManager.PERMISSION_GRANTED) {
            // permission was granted
            pickContact();
        }
        else {
            IntentHelper.showToast(getActivity(), 
                    getString(R.string.permission_denied), 
                    Toast.LENGTH_SHORT);
        }
    }

    /**
     * Applies the toggle to the stored auto-respond row, since the clicked view is not available
     * here.
     */
    private void onSendSmsPermission(int[] results) {
        if (results.length > 0
                && results[0] == PackageManager.PERMISSION_GRANTED) {
            // permission was granted
            setAutoRespond(this.autoRespondView);
        }
        else {
            IntentHelper.showToast(getActivity(), 
                    getString(R.string.permission_denied), 
                    Toast.LENGTH_SHORT);
        }
    }

    private void onReadContactsPermission(int[] results) {
        if (results.length > 0
                && results[0] == PackageManager.PERMISSION_GRANTED) {
            // permission was granted
            addTrigger(Integer.toString((model).alertId), 
                    9, "");
        }
        else {
            IntentHelper.showToast(getActivity(), 
                    getString(R.string.permission_denied), 
                    Toast.LENGTH_SHORT);
        }
    }

    private void onReadGrouppermission(int[] results) {
        if (results.length > 0
                && results[0] == PackageManager.PERMISSION_GRANTED) {
            // permission was granted
            addTrigger(Integer.toString((model).alertId), 
                    11, "");
        }
        else {
            IntentHelper.showToast(getActivity(), 
                    getString(R.string.permission_denied), 
                    Toast.LENGTH_SHORT);
        }
    }

	private void pickContact() {
		// Lets the user pick a contact; the result returns to onActivityResult under 49152.
		startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), 49152);
	}
}
