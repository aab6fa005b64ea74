/*
 * Shows wifi and cellular usage totals kept in default shared preferences, plus a list of data
 * alerts loaded from the provider's data table, all merged into one scrolling list. A CursorLoader
 * feeds alert rows into the selectable cursor adapter, which sits first in the MergeAdapter.
 * Static rows for usage, plan percentage, reset and plan settings follow it. Preference changes
 * come back through the change listener, which refreshes the matching row, so the input dialogs
 * only write preferences and let that path update the screen. Long-pressing alert rows builds a
 * selection that the contextual action mode deletes.
 */
package com.pelvofen.mailapplib.fragment;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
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
import android.widget.TextView;
import android.widget.Toast;

import com.commonsware.cwac.merge.MergeAdapter;
import com.obtetra.file.FileUtils;
import com.obtetra.intent.IntentHelper;
import com.pelvofen.mailapplib.AppHelper;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.activity.DataEditActivity;
import com.pelvofen.mailapplib.customviews.CheckedTextRow;
import com.pelvofen.mailapplib.dialog.TextDialog;
import com.pelvofen.mailapplib.provider.MailProvider;
import com.pelvofen.mailapplib.service.DataUsageTracker;

import java.util.Hashtable;
import java.util.Set;

/**
 * List fragment showing the data usage and the cellular data alerts registered by the user.
 */

public class DataUsageFragment extends ListFragment
		implements SharedPreferences.OnSharedPreferenceChangeListener,
		LoaderManager.LoaderCallbacks<Cursor> {

	private static final String TAG = "DataUsageFragment";

	/**
	 * The class's identity hash is stable for the life of the process, so initLoader finds the
	 * same loader again when the fragment is recreated in that process.
	 */
	private static final int LOADER_ID = DataUsageFragment.class.hashCode();
	/**
	 * Created in onActivityCreated; the action mode, click handlers and loader callbacks all
	 * dereference it, so they assume that method has run.
	 */
	private CheckedCursorAdapter checkedAdapter;
	private SharedPreferences prefs;
	/**
	 * The currently shown input dialog; listeners set it back to null once input is accepted or
	 * cancelled.
	 */
	private DialogFragment inputDialog;
	/**
	 * Non-null while the contextual mode is showing, so a long press starts it only once and later
	 * presses just retitle it.
	 */
	private ActionMode actionMode;
	private View wifiUsageView;
	private View cellularUsageView;
	private View planUseView;
	private View cellularLimitView;
	private View planResetView;
	private final MergeAdapter listAdapter = new MergeAdapter();
	private final DataUsageFragment.CellularLimitInputListener cellularLimitListener = new DataUsageFragment.CellularLimitInputListener();
	private final DataUsageFragment.ResetDayInputListener resetDayListener = new DataUsageFragment.ResetDayInputListener();
	private AlertDialog confirmDialog = null;
	/**
	 * Drives the contextual delete mode; selection state lives in checkedAdapter.checkedIds, not
	 * in the ListView.
	 */
	private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

		@Override
		public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
			final MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.context_history, menu);
			return true;
		}

		@Override
		public void onDestroyActionMode(final ActionMode mode) {
			if (actionMode == mode) {
				actionMode = null;
			}
			// Clearing here covers every way the mode ends (delete, back, or another action), and
			// the notify rebinds rows so their check marks disappear.
			checkedAdapter.checkedIds.clear();
			checkedAdapter.notifyDataSetChanged();
			Log.i(TAG, "destroyed");
		}

		@Override
		public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
			if (item.getItemId() == R.id.menu_delete) {
				Log.i(TAG, "delete");
				deleteSelected();
			} else {
				mode.finish();
				return false;
			}
			return true;
		}

		@Override
		public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
			listAdapter.notifyDataSetChanged();
			// Returns false because the menu itself is not changed here.
			return false;
		}

		private void deleteSelected() {
			// Keys are provider _id values, so each one maps directly to the "_id=?" selection
			// below.
			final Set<Integer> idSet = checkedAdapter.checkedIds.keySet();
			int updated = 0;
			if (idSet.isEmpty()) {
				Log.i(TAG, "nothing selected to delete");
			} else {
				for (final int id : idSet) {
					updated = getActivity().getContentResolver().delete(MailProvider.dataUri, "_id=?", new String[]{Integer.toString(id)});
					if (updated <= 0) {
						Log.e(TAG, "delete failed: " + id);
					}
				}
				// The check uses the count from the final delete of the loop.
				if (updated > 0) {
					IntentHelper.showToast(getActivity(), getString(R.string.deleted), Toast.LENGTH_SHORT);
				}
				// Finishing the mode runs onDestroyActionMode, which empties the selection.
				actionMode.finish();
			}
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Registered for the fragment's whole life and unregistered in onDestroy, so updates may
		// arrive while row views are not yet built; updatePreview checks several of them for null.
		prefs.registerOnSharedPreferenceChangeListener(this);

		setHasOptionsMenu(true);
	}

	@Override
	public void onSharedPreferenceChanged(final SharedPreferences prefs, final String key) {
		// The fragment may already be detached when a preference write lands; with no activity
		// there is no UI thread to post to.
		if (getActivity() == null) {
			Log.e(TAG, "activity null");
			return;
		}
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				updatePreview(prefs, key);
			}

		});
	}

	/**
	 * Refreshes only the row tied to the changed key; other keys are ignored. Cellular usage and
	 * the limit also recompute the plan percentage, since that value depends on both.
	 */
	private void updatePreview(final SharedPreferences prefs, final String key) {
		if (key.equals("wifi_usage")) {
			if (wifiUsageView != null) {
				final TextView textView = (TextView) wifiUsageView.findViewById(R.id.txt_preview);
				textView.setText(FileUtils.formatBytes(prefs.getLong(key, 0)));
			}
		} else if (key.equals("cellular_usage")) {
			if (cellularUsageView != null) {
				final TextView textView = (TextView) cellularUsageView.findViewById(R.id.txt_preview);
				textView.setText(FileUtils.formatBytes(prefs.getLong(key, 0)));
				updatePlanUse(planUseView);
			}
		} else if (key.equals("cellular_data_limit")) {
			final TextView view = (TextView) cellularLimitView.findViewById(R.id.txt_preview);
			if (view != null) {
				// The limit is stored as a whole number of megabytes, e.g. 500 is formatted
				// through the mb string.
				view.setText(String.format(getString(R.string.mb), prefs.getInt(key, 0)));
				updatePlanUse(planUseView);
			}
		} else if (key.equals("plan_rests_on_day")) {
			final TextView view = (TextView) planResetView.findViewById(R.id.txt_preview);
			if (view != null) {
				final int day = prefs.getInt(key, 0);
				view.setText(String.format(getString(R.string.x), day));
			}
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
	                         final Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView()");
		return inflater.inflate(R.layout.list, null);
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The cursor adapter must enter the MergeAdapter before buildViews adds the static rows,
		// so alert rows occupy merge positions 0 to n-1; long-click and openItem depend on that
		// mapping.
		checkedAdapter = new CheckedCursorAdapter(getActivity());
		listAdapter.addAdapter(checkedAdapter);

		final ActionBar actionBar = ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar();
		assert actionBar != null;
		actionBar.setSubtitle(R.string.cellular_data_alerts);
		// One non-selectable header row, which onListItemClick subtracts from the ListView
		// position.
		getListView().addHeaderView(AppHelper.RowViews.createSpaceRow(getActivity()), null, false);
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// the row's tag holds its cursor position
				final Integer pos = (Integer) view.getTag();
				// Rows that carry no tag are not alert rows; the press is still consumed.
				if (pos == null) {
					return true;
				}
				final int actualPositon = pos.intValue();
				final Cursor cursor = (Cursor) listAdapter.getItem(actualPositon);
				// Only positions inside the cursor are alert rows; anything past the count belongs
				// to the static views.
				if (actualPositon < cursor.getCount()) {
					if (cursor.getCount() == 0) {
						return false;
					}
					cursor.moveToPosition(actualPositon);
					final int rowId = cursor.getInt(cursor.getColumnIndex("_id"));
					checkedAdapter.toggleChecked(rowId);
					if (actionMode == null) {
						actionMode = getActivity().startActionMode(actionModeCallback);
					}
					final int checkCount = checkedAdapter.checkedIds.keySet().size();
					// Plural title from the selection size, e.g. three checked rows pick the
					// plural form with 3.
					final CharSequence title = getResources().getQuantityString(R.plurals.num_selected, checkCount, checkCount);
					actionMode.setTitle(title);
				}
				return true;
			}
		});

		buildViews();

		setListAdapter(listAdapter);

		// The handler binds to the current thread's Looper, here the UI thread, and reads the
		// application context's preferences, not the activity's.
		new UsageTrackingHandler(getActivity().getApplicationContext());
		// initLoader reuses an existing loader with this id, so a recreated fragment receives the
		// last cursor without a new query.
		getActivity().getSupportLoaderManager().initLoader(LOADER_ID, null, this);

		// Dialog fragments only survive when there is saved state to restore them from.
		if (savedInstanceState != null) {
			restoreDialogs();
		}
	}

	/**
	 * FragmentManager restores the dialog fragments by their tags, and each one is reattached to
	 * this instance's listener objects. The tags must match those passed to showInputDialog.
	 */
	private void restoreDialogs() {
		final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		Fragment fragment = fragmentManager.findFragmentByTag("cellularDataLimit");
		if (fragment != null) {
			inputDialog = (DialogFragment) fragment;
			((TextDialog) inputDialog).setListener(cellularLimitListener);
		}
		fragment = fragmentManager.findFragmentByTag("playResetsOnDay");
		if (fragment != null) {
			inputDialog = (DialogFragment) fragment;
			((TextDialog) inputDialog).setListener(resetDayListener);
		}
	}

	@Override
	public void onResume() {
		AppHelper.sendStartBroadcast(getActivity().getApplicationContext());
		super.onResume();
	}

	@Override
	public void onDestroy() {
		// Open dialogs are closed before teardown so they do not outlive the fragment.
		dismissDialogs();
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, final MenuInflater inflater) {
		inflater.inflate(R.menu.fragment_data, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Defaults to handled; only unknown items fall through to the superclass result.
		boolean consumed = true;
		final int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			finishActivity();

		} else if (itemId == R.id.menu_add) {
			openEditor();

		} else if (itemId == R.id.menu_refresh) {
			Log.i(TAG, "refresh");
			pingServer();

		} else {
			consumed = super.onOptionsItemSelected(item);
		}
		return consumed;
	}

	private void finishActivity() {
		getActivity().finish();
	}

	private void openEditor() {
		IntentHelper.startActivity(getActivity(), DataEditActivity.class);
	}

	private void pingServer() {
		Log.i(TAG, "pinging server");
		// Refresh sends the stop broadcast and shows a toast; it does no other work here.
		AppHelper.sendStopBroadcast(getActivity().getApplicationContext());
		IntentHelper.showToast(getActivity(), getString(R.string.refreshing_dots), Toast.LENGTH_SHORT);
	}

	/**
	 * Rows appear in the order added, after all alert rows. In the MergeAdapter, views added with
	 * addView(view) are not selectable, while the three added with the true flag can be clicked.
	 */
	private void buildViews() {

		listAdapter.addView(AppHelper.RowViews.createSpaceRow(getActivity()));
		listAdapter.addView(AppHelper.RowViews.createFooterView(getActivity(), R.string.data_instructions));
		listAdapter.addView(AppHelper.RowViews.createSpaceRow(getActivity()));
		addWifiUsageRow();
		addCellularUsageRow();
		addPlanUseRow();
		listAdapter.addView(AppHelper.RowViews.createSpaceRow(getActivity()));
		addResetRow();
		listAdapter.addView(AppHelper.RowViews.createSpaceRow(getActivity()));
		addCellularLimitRow();
		addPlanResetRow();
		listAdapter.addView(AppHelper.RowViews.createSpaceRow(getActivity()));
		listAdapter.addView(AppHelper.RowViews.createFooterView(getActivity(), R.string.data_footer));
		listAdapter.addView(AppHelper.RowViews.createSpaceRow(getActivity()));
	}

	private void addWifiUsageRow() {
		final String usage = FileUtils.formatBytes(prefs.getLong("wifi_usage", 0));
		wifiUsageView = AppHelper.RowViews.createTextPreviewRow(getActivity(), R.string.wifi_usage, usage);
		wifiUsageView.setId(R.id.wifi_usage);
		listAdapter.addView(wifiUsageView);
	}

	private void addCellularUsageRow() {
		final String usage = FileUtils.formatBytes(prefs.getLong("cellular_usage", 0));
		cellularUsageView = AppHelper.RowViews.createTextPreviewRow(getActivity(), R.string.cellular_usage, usage);
		cellularUsageView.setId(R.id.cellular_usage);
		listAdapter.addView(cellularUsageView);
	}

	private void addPlanUseRow() {
		planUseView = AppHelper.RowViews.createTextPreviewRow(getActivity(), R.string.plan_use,
				"");
		planUseView.setId(R.id.plan_use);
		listAdapter.addView(planUseView);

		// Fills the empty placeholder straight away from the stored usage and limit.
		updatePlanUse(planUseView);
	}

	/**
	 * Percent of the cellular limit used, e.g. a limit of 500 gives 524,288,000 bytes, and a usage
	 * of 262,144,000 bytes gives 50.
	 */
	private void updatePlanUse(View view) {
		final long cellularUsage = prefs.getLong("cellular_usage", 0);
		// The int is widened to long by the first 1024L, so limits such as 4096 MB (4,294,967,296
		// bytes) do not overflow.
		final long cellularLimitBytes = prefs.getInt("cellular_data_limit", 0) * 1024L * 1024L; // limit is stored in MB
		// A zero or unset limit shows 0 percent instead of dividing by zero; the double result is
		// truncated, so 49.9 becomes 49.
		final int usePercent = cellularLimitBytes == 0 ? 0 : (int) (100 * ((double) cellularUsage / cellularLimitBytes));
		final TextView textView = (TextView) view.findViewById(R.id.txt_preview);
		textView.setText(String.format(getString(R.string.x_percent), usePercent));
	}

	private void addResetRow() {
		final View view = AppHelper.RowViews.createTextRow(getActivity(), R.string.reset_data_usage,
				R.string.hint_data_alert_reset_data_usage);
		view.setId(R.id.reset_data_usage);
		listAdapter.addView(view, true);
	}

	private void addCellularLimitRow() {
		final int cellularDataLimit = prefs.getInt("cellular_data_limit", 0);
		cellularLimitView = AppHelper.RowViews.createTextPreviewRow(
				getActivity(), R.string.cellular_data_limit, String.format(getString(R.string.mb), cellularDataLimit),
				R.string.hint_data_alert_cellular_data_limit);
		cellularLimitView.setId(R.id.cellular_data_limit);
		listAdapter.addView(cellularLimitView, true);
	}

	private void addPlanResetRow() {
		// An unset reset day reads as 0 and is shown as "0".
		final int planResetsOnDay = prefs.getInt("plan_rests_on_day", 0);
		planResetView = AppHelper.RowViews.createTextPreviewRow(
				getActivity(), R.string.plan_rests_on_day, planResetsOnDay + "",
				R.string.hint_data_alert_plan_reset_day);
		planResetView.setId(R.id.plan_resets_on_day);
		listAdapter.addView(planResetView, true);
	}

	@Override
	public void onListItemClick(final ListView l, final View v, final int position, final long id) {
		super.onListItemClick(l, v, position, id);
		// compensate for the list header
		final int adjustedPosition = position - getListView().getHeaderViewsCount();
		// The three settings rows are recognised by the ids set when they were built; every other
		// clickable row is an alert row.
		final long vId = v.getId();
		if (vId == R.id.reset_data_usage) {
			confirmReset();
		} else if (vId == R.id.cellular_data_limit) {
			showCellularLimitDialog();
		} else if (vId == R.id.plan_resets_on_day) {
			showPlanResetDialog();
		} else {
			openItem(adjustedPosition);
		}
	}

	// Reset the cellular data usage tracking
	private void confirmReset() {
		showResetConfirmDialog();
	}

	private void showCellularLimitDialog() {
		showInputDialog("cellularDataLimit", getString(R.string.cellular_data_limit),
				getString(R.string.dialog_cellular_data_limit_message), cellularLimitListener);
	}

	private void showPlanResetDialog() {
		showInputDialog("playResetsOnDay", getString(R.string.plan_rests_on_day),
				getString(R.string.dialog_plan_resets_on_day_message), resetDayListener);
	}

	/**
	 * Because the cursor adapter is first in the merge, the header-adjusted list position equals
	 * the cursor row. The row's _id is passed to the editor under "id".
	 */
	private void openItem(final int position) {
		// get row id
		final Cursor cursor = (Cursor) checkedAdapter.getItem(position);
		cursor.moveToPosition(position);
		final int id = cursor.getInt(cursor.getColumnIndex("_id"));
		final Bundle extras = new Bundle();
		extras.putInt("id", id);
		IntentHelper.startActivityWithExtras(getActivity(), DataEditActivity.class, extras);
	}

	/**
	 * Dialog warning user of reset
	 */

	private void showResetConfirmDialog() {
		// A yes answer resets tracking, refreshes the plan percentage, clears every alert's
		// triggered flag, zeroes "plan_rests_on_day_time" and sends the start broadcast.
		final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
		dialog.setTitle(R.string.are_you_sure);
		dialog.setMessage(getString(R.string.dialog_data_rest_message));
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.yes), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				DataUsageTracker.startReset(getActivity().getApplicationContext());
				IntentHelper.showToast(getActivity(), getString(R.string.reset), Toast.LENGTH_SHORT);
				updatePlanUse(planUseView);
				// All alerts are re-armed because usage starts counting again.
				resetTriggers(true);
				PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putLong(
						"plan_rests_on_day_time", 0).apply();
				AppHelper.sendStartBroadcast(getActivity().getApplicationContext());
			}
		});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.no),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						// nothing to do
					}
				});
		dialog.show();
		// Kept so dismissDialogs can close it if the fragment is destroyed while it is showing.
		confirmDialog = dialog;
	}

	/**
	 * Clears the triggered flag of the alerts.
	 *
	 * @param all true for all alerts, false only for the alerts of trigger type 2
	 */

	private void resetTriggers(boolean all) {
		// Writes the string "0" to the triggered column through the provider's data uri; a null
		// selection updates every row.
		final ContentResolver resolver = getActivity().getContentResolver();
		final ContentValues values = new ContentValues();
		if (all) {
			values.put("triggered", "0");
			final int updated = resolver.update(MailProvider.dataUri, values, null, null);
			Log.i(TAG, "reset triggers: " + updated);
		} else {
			values.put("triggered", "0");
			// Only type 2 rows are cleared. In bindView, type 1 alerts are megabyte thresholds and
			// all others are shown as a percent of the plan, so a new limit moves those.
			final int updated = resolver.update(MailProvider.dataUri, values, "triggerType=2", null);
			Log.i(TAG, "reset triggers: " + updated);
		}
	}

	/**
	 * Displays a dialog with input.
	 *
	 * @param tag      identifier for finding the dialog
	 * @param title    dialog title
	 * @param text     instructions shown in the dialog
	 * @param listener receives the entered text
	 */

	private void showInputDialog(final String tag, final String title,
	                             final String text, TextDialog.TextListener listener) {
		// Closing any earlier dialog first keeps at most one input dialog open.
		dismissDialogs();

		final FragmentTransaction xaction = getActivity().getSupportFragmentManager().beginTransaction();
		inputDialog = TextDialog.newInstance(listener);
		final Bundle arguments = new Bundle();
		arguments.putString("title", title);
		arguments.putString("instructions", text);
		arguments.putString("text", "");
		arguments.putString("hint", "");
		arguments.putInt("type", 2);
		inputDialog.setArguments(arguments);
		// The tag is how restoreDialogs finds the dialog again after recreation.
		inputDialog.show(xaction, tag);

	}

	/**
	 * Dismiss all dialogs.
	 */

	private void dismissDialogs() {
		// Each dismissal has its own try block, so a failure closing one dialog still lets the
		// other close; failures are only printed.
		if (inputDialog != null) {
			try {
				inputDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (confirmDialog != null) {
			try {
				confirmDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Listener for the custom plan reset dialog.
	 */

	private class ResetDayInputListener implements TextDialog.TextListener {

		@Override
		public void onCancel(DialogFragment dialog) {
			dialog.dismiss();
			inputDialog = null;
		}

		@Override
		public void onTextEntered(DialogFragment dialog, String text) {
			// Non-digit input such as "12a" is rejected here and the dialog stays open.
			if (!TextUtils.isDigitsOnly(text)) {
				IntentHelper.showToast(getActivity(), getString(R.string.digits_only), Toast.LENGTH_SHORT);
				return;
			}
			// An empty string passes isDigitsOnly, so parseInt("") throws and lands in the catch;
			// so does an oversized value such as "99999999999".
			try {
				if (!TextUtils.isDigitsOnly(text)) {
					IntentHelper.showToast(getActivity(), getString(R.string.data_reset_day_invalid_input), Toast.LENGTH_SHORT);
				} else {
					final int day = Integer.parseInt(text);
					// Only days 1 to 31 are stored; any other value leaves the dialog open for
					// another try.
					if (day < 1 || day > 31) {
						IntentHelper.showToast(getActivity(), getString(R.string.data_reset_day_invalid_input), Toast.LENGTH_SHORT);
					} else {
						// The write fires the preference listener, which updates the plan reset
						// row.
						prefs.edit().putInt("plan_rests_on_day", day).apply();
						dialog.dismiss();
						inputDialog = null;
					}
				}
			} catch (Exception e) {
				IntentHelper.showToast(getActivity(), getString(R.string.invalid_number), Toast.LENGTH_SHORT);
			}
		}
	}

	/**
	 * Listener for the custom plan limit dialog.
	 */

	private class CellularLimitInputListener implements TextDialog.TextListener {

		@Override
		public void onCancel(DialogFragment dialog) {
			dialog.dismiss();
			inputDialog = null;
		}

		@Override
		public void onTextEntered(DialogFragment dialog, String text) {
			// Empty text is rejected explicitly because isDigitsOnly alone accepts it.
			if (TextUtils.isEmpty(text) || !TextUtils.isDigitsOnly(text)) {
				IntentHelper.showToast(getActivity(), getString(R.string.bad_input), Toast.LENGTH_SHORT);
			} else {
				final int limit;
				try {
					// Digit strings beyond int range, e.g. "3000000000", throw here and show the
					// invalid number toast.
					limit = Integer.parseInt(text);
				} catch (NumberFormatException e) {
					IntentHelper.showToast(getActivity(), getString(R.string.invalid_number), Toast.LENGTH_SHORT);
					return;
				}
				// A limit of 0 is accepted; updatePlanUse then shows 0 percent.
				prefs.edit().putInt("cellular_data_limit", limit).apply();
				// The stored limit is written first, then the percent-based alerts are re-armed
				// against it.
				resetTriggers(false);
				dialog.dismiss();
				inputDialog = null;
			}
		}

	}

	/**
	 * Adds simulated wifi and cellular usage when it receives message 32.
	 */

	private static class UsageTrackingHandler extends Handler {

		/**
		 * Default preferences of the context passed in; the same file the fragment listens to, so
		 * writes here refresh the usage rows.
		 */
		final SharedPreferences prefs;

		UsageTrackingHandler(Context context) {
			prefs = PreferenceManager.getDefaultSharedPreferences(context);
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 32) {
				final long bytes = 1024;
				final long cellularUsage = prefs.getLong("cellular_usage", 0);
				final long wifiUsage = prefs.getLong("wifi_usage", 0);
				final SharedPreferences.Editor editor = prefs.edit();

				// 1024 × 1024 × 5 = 5,242,880 bytes of wifi and 1024 × 1024 × 2 = 2,097,152 bytes
				// of cellular per message.
				editor.putLong("wifi_usage", wifiUsage + bytes * bytes * 5);
				editor.putLong("cellular_usage", cellularUsage + bytes * bytes * 2);
				editor.apply();
			}
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Log.i(TAG, "onCreateLoader");
		// Queries every row and column of the data table in the provider's default order.
		return new CursorLoader(getActivity(), MailProvider.dataUri, null, null, null,
				null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		Log.i(TAG, "onCreateLoader");
		// Old cursors are released by the loader, which owns them; the adapter only swaps
		// references.
		checkedAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		Log.d(TAG, "onLoaderReset");
		// Null here means the adapter was never built, so there is no cursor to drop.
		if (checkedAdapter != null) checkedAdapter.swapCursor(null);
	}

	/**
	 * Cursor adapter for the alert rows that keeps track of the checked rows.
	 */

	public class CheckedCursorAdapter extends CursorAdapter {

		/**
		 * Row _id to a placeholder value of 1; only key presence matters. The set survives
		 * rebinding and is cleared when the action mode ends.
		 */
		public final Hashtable<Integer, Integer> checkedIds = new Hashtable<Integer, Integer>();

		private final LayoutInflater inflater;

		public CheckedCursorAdapter(final Context context) {
			// Starts with no cursor and flags 0, so no automatic requery; the loader supplies each
			// cursor.
			super(context, null, 0);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public void bindView(final View view, final Context context, final Cursor cursor) {
			// Reads the trigger level, display name and trigger type for each alert row.
			final int triggerLevel = cursor.getInt(cursor.getColumnIndex("triggerLevel"));
			final String name = cursor.getString(cursor.getColumnIndex("displayName"));
			final int triggerType = cursor.getInt(cursor.getColumnIndex("triggerType"));
			String config;
			if (triggerType == 1) {
				config = String.format(getString(R.string.format_mb_used_list), triggerLevel, name);
			} else {
				// The "%" sign is passed as a format argument so the template can place it.
				config = String.format(getString(R.string.format_percent_plan_used_list), triggerLevel, "%", name);
			}
			final TextView txt = (TextView) view.findViewById(R.id.txt);
			txt.setText(config);

			final int id = cursor.getInt(cursor.getColumnIndex("_id"));
			final boolean checked = checkedIds.containsKey(id);
			((CheckedTextRow) view).setChecked(checked);
			// Recycled views keep old state, so the checked state is set from checkedIds on every
			// bind.
			view.refreshDrawableState();

			// The position lets the long-click handler find this row's cursor entry.
			view.setTag(Integer.valueOf(cursor.getPosition()));
		}

		@Override
		public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
			// Inflated without attaching, since the ListView adds the row itself.
			final View view = inflater.inflate(R.layout.row_text_layout, parent, false);
			return view;
		}

		/**
		 * Adds the id if absent, otherwise removes it, then rebinds so the check mark reflects the
		 * new state.
		 */
		public void toggleChecked(final int id) {
			if (!checkedIds.containsKey(id)) {
				checkedIds.put(id, 1);
			} else {
				checkedIds.remove(Integer.valueOf(id));
			}
			notifyDataSetChanged();
		}

	}

}
