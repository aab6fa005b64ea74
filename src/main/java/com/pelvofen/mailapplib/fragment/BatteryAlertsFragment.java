/*
 * Shows the battery alert rows from the provider's battery alert table in a list, loaded through a
 * CursorLoader and bound by an inner CursorAdapter that renders each row as its trigger level and
 * display name. Tapping a row opens the battery editor with that row's id, while long-pressing
 * toggles the row's _id in the adapter's selection map and starts a contextual action mode titled
 * with the selection count. The mode's delete item removes each selected id through the content
 * resolver, and ending the mode clears the selection. The options menu's add item opens the editor
 * with no id, and home finishes the activity.
 */
package com.pelvofen.mailapplib.fragment;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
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

import com.obtetra.intent.IntentHelper;
import com.pelvofen.mailapplib.AppConstants;
import com.pelvofen.mailapplib.AppHelper;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.activity.BatteryActivity;
import com.pelvofen.mailapplib.activity.BatteryEditActivity;
import com.pelvofen.mailapplib.customviews.CheckedTextRow;
import com.pelvofen.mailapplib.provider.MailProvider;

import java.util.Hashtable;
import java.util.Set;

public class BatteryAlertsFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	private static final String TAG = BatteryActivity.class.getName();
	/**
	 * The loader is registered on the activity's loader manager, so its id has to differ from
	 * other loaders in that activity; the class hash serves as that id.
	 */
	private static final int LOADER_ID = BatteryAlertsFragment.class.hashCode();

	private View rootView;
	private BatteryAlertAdapter adapter;
	/**
	 * Non-null only while the contextual mode is showing; set by the long-click listener and reset
	 * in onDestroyActionMode.
	 */
	private ActionMode actionMode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created with no cursor so it exists before onActivityCreated attaches it and before the
		// loader delivers data.
		adapter = new BatteryAlertAdapter(getActivity());
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout must contain a TextView with android.R.id.empty, as the cast below requires.
		rootView = inflater.inflate(R.layout.list, null);
		TextView empty = (TextView) rootView.findViewById(android.R.id.empty);
		empty.setText(R.string.battery_alert_empty);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final ActionBar ab =  ((android.support.v7.app.AppCompatActivity)getActivity()).getSupportActionBar();
		assert ab != null;
		ab.setTitle(R.string.battery_alerts);
		// This header shifts list positions one ahead of cursor positions, which is why both click
		// handlers subtract getHeaderViewsCount().
		getListView().addHeaderView(AppHelper.RowViews.createSpaceRow(getActivity()), null, false);
		getListView().setAdapter(adapter);
		getListView().addFooterView(AppHelper.RowViews.createSpaceRow(getActivity()), null, false);
		getListView().addFooterView(AppHelper.RowViews.createFooterView(getActivity(), R.string.battery_footer), null, false);
		getListView().setSelector(android.R.color.transparent);
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
				final ListView lv = getListView();
				// With the one header row, a long press on the first alert arrives as pos 1 and
				// becomes cursor position 0.
				pos -= lv.getHeaderViewsCount();
				final BatteryAlertAdapter a = adapter;
				// CursorAdapter.getItem moves the cursor to pos and returns it, or returns null
				// while no valid cursor is set.
				final Cursor c = (Cursor)a.getItem(pos);
				if(c == null || c.getCount() == 0) {
					return false;
				}
				c.moveToPosition(pos);
				// Rows are selected by their _id rather than by position, so the selection still
				// matches the right rows if a reload reorders them.
				final int rowID = c.getInt(c.getColumnIndex("_id"));
				a.toggleSelection(rowID);
				// The mode is started only once; further long presses just update its title.
				if(actionMode == null) {
					actionMode = getActivity().startActionMode(actionModeCallback);
				}
				final int selCount = a.selected.keySet().size();
				// The count picks the plural form, so selecting two rows passes 2 both as the
				// quantity and as the format argument.
				final String title = getResources().getQuantityString(R.plurals.num_selected, selCount, selCount);
				actionMode.setTitle(title);
				return true;
			}
		});
		// initLoader reuses a loader already registered under this id, otherwise it calls
		// onCreateLoader.
		getActivity().getSupportLoaderManager().initLoader(LOADER_ID, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Log.i(TAG, "onCreateLoader");
		// No projection, selection or sort order is given, so every column and row comes back in
		// the provider's default order.
		return new CursorLoader(getActivity(), MailProvider.batteryAlertUri, null, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		Log.i(TAG, "onCreateLoader");
		adapter.swapCursor(cursor);
		// A null cursor leaves the current visibility of the list and the empty text unchanged.
		if(cursor != null) {
			if(cursor.getCount() != 0) {
				getListView().setVisibility(View.VISIBLE);
				rootView.findViewById(android.R.id.empty).setVisibility(View.GONE);
			} else {
				getListView().setVisibility(View.GONE);
				rootView.findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		Log.d(TAG, "onLoaderReset");
		if(adapter != null) adapter.swapCursor(null);
	}

	public class BatteryAlertAdapter extends CursorAdapter {
		/**
		 * Keys are the _id values of the selected rows; the value is always 1, so only the
		 * presence of a key matters.
		 */
		public final Hashtable<Integer, Integer> selected;

		/**
		 * The doubled percent is a literal sign, so a trigger level of "20" and a name of "Chime"
		 * render as "20% - Chime".
		 */
		private final String format = "%s%% - %s";
		private final LayoutInflater inflater;

		public BatteryAlertAdapter(Context context) {
			super(context, null, 0);
			selected = new Hashtable<Integer, Integer>();
			inflater = LayoutInflater.from(context);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			final String text = String.format(format,
					cursor.getString(cursor.getColumnIndex("triggerLevel")),
					cursor.getString(cursor.getColumnIndex("displayName")));
			((TextView)view.findViewById(R.id.txt)).setText(text);
			final int rowID = cursor.getInt(cursor.getColumnIndex("_id"));
			// The checked state is rebuilt from the map on every bind, so recycled row views show
			// the current selection.
			final boolean selectedState = selected.containsKey(rowID);
			((CheckedTextRow)view).setChecked(selectedState);
			view.refreshDrawableState();
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return inflater.inflate(R.layout.row_text_layout, parent, false);
		}

		public void toggleSelection(int rowID) {
			if(!selected.containsKey(rowID)) {
				selected.put(rowID, 1);
			} else {
				selected.remove(rowID);
			}
			// Rebinds the visible rows so the toggled row redraws its checked state.
			notifyDataSetChanged();
		}
	}

    @Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Same header offset as in the long-click listener: list position 1 is cursor position 0.
		final int layoutOffset = l.getHeaderViewsCount();
		position -= layoutOffset;
		final BatteryAlertAdapter a = adapter;
		final Cursor c = (Cursor)a.getItem(position);
        c.moveToPosition(position);
        final int rowID = c.getInt(c.getColumnIndex("_id"));
        final Bundle data = new Bundle();
        data.putInt("id", rowID);
        // The editor receives the row's _id under the int extra "id".
        IntentHelper.startActivityWithExtras(getActivity(), BatteryEditActivity.class, data);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fragment_battery, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuId = item.getItemId();
        if (menuId == android.R.id.home) {
            closeActivity();
            return true;
        } else if (menuId == R.id.menu_add) {
            openEditor();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

	private void closeActivity() {
		getActivity().finish();
	}

	private void openEditor() {
		IntentHelper.startActivity(getActivity(), BatteryEditActivity.class);
	}

	// Fills the table with one default alert for every battery level from 1 to 100.
	private void insertLevelRows() {
		final ContentResolver cr = getActivity().getContentResolver();
		// Makes one provider insert per level, 100 calls in all, each with the same default sound
		// values.
		for(int i = 1; i <= 100; i++) {
			final ContentValues cv = new ContentValues();
			cv.put("triggerLevel", i);
			cv.put("displayName", AppConstants.defaultAlertSoundName);
			cv.put("soundFile", AppConstants.defaultAlertSoundPath);
			cv.put("soundType", AppConstants.DEFAULT_SOUND_TYPE);
			cr.insert(MailProvider.batteryAlertUri, cv);
		}
	}

	/**
	 * Shared by every action mode this fragment starts; its callbacks read and clear the adapter's
	 * selection.
	 */
	private final ActionMode.Callback actionModeCallback = new ActionMode.Callback () {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			final MenuInflater menuOb = mode.getMenuInflater();
			// Only menu_delete is handled below; any other item from this menu finishes the mode.
			menuOb.inflate(R.menu.context_history, menu);
			return true;
		}
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Clears the field only if the mode being destroyed is the one currently held.
			if(actionMode == mode) {
				actionMode = null;
			}
			// Dropping the selection here means the next long press starts a fresh selection.
			adapter.selected.clear();
			adapter.notifyDataSetChanged();
			Log.i(TAG, "destroyed");
		}
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			final int menuId = item.getItemId();
			if (menuId == R.id.menu_delete) {
				Log.i(TAG, "delete");
				deleteSelected();
				return true;
			} else {
				mode.finish();
				return false;
			}
		}
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			adapter.notifyDataSetChanged();
			// Returning false tells the framework the menu was not changed.
			return false;
		}

		private void deleteSelected() {
			// keySet is a live view of the Hashtable; the loop only reads it, and the map is
			// cleared later when finishing the mode calls onDestroyActionMode.
			final Set<Integer> set = adapter.selected.keySet();
			if (set.isEmpty()) {
				Log.i(TAG, "nothing selected to delete");
				return;
			}
			int res = 0;
			for (Integer integer : set) {
				// One delete per selected id, passing the id as a selection argument for "_id=?".
				int deleteCount = getActivity().getContentResolver().delete(MailProvider.batteryAlertUri,
						"_id=?", new String[]{Integer.toString(integer)});
				if (deleteCount <= 0) {
					Log.e(TAG, "delete failed: " + integer);
				}
				res = deleteCount;
			}
			if (res > 0) {
				IntentHelper.showToast(getActivity(), getString(R.string.deleted), Toast.LENGTH_SHORT);
			}
			// Finishing the mode runs onDestroyActionMode, which clears the selection and resets
			// actionMode.
			actionMode.finish();
		}
	};
}
