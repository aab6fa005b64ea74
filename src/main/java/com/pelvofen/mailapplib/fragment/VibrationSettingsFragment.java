/*
 * Shows a list of vibration patterns for one alert: a "none" row, an optional section of
 * user-recorded patterns with a row that opens the recorder, and the built-in patterns. Two cursor
 * loaders on the same vibration table, split by user_created, feed two SoundAdapter instances,
 * which a MergeAdapter stacks with the fixed rows. A tap plays the pattern, marks the row and
 * writes the choice to the alert's row through the content resolver. A long press on a recorded
 * pattern starts an action mode for multi-select delete. The home button puts the choice into the
 * activity result.
 */
package com.pelvofen.mailapplib.fragment;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obtetra.intent.IntentHelper;
import com.pelvofen.mailapplib.activity.RecordVibrationActivity;
import com.pelvofen.mailapplib.AppConstants;
import com.pelvofen.mailapplib.customviews.SoundRow;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.AppHelper;
import com.pelvofen.mailapplib.provider.MailProvider;

import java.util.Hashtable;
import java.util.Set;

public class VibrationSettingsFragment
	extends ListFragment
	implements LoaderManager.LoaderCallbacks<Cursor>
{

	private static final String LOG_TAG = "VibrationSettingsFragment";
	/**
	 * The class hash code keeps these loader ids apart from other loaders on the activity's shared
	 * LoaderManager; adding 1 still gives a distinct id even if the hash is Integer.MAX_VALUE,
	 * since it wraps to Integer.MIN_VALUE.
	 */
	private static final int LOADER_BUILT_IN = VibrationSettingsFragment.class.hashCode();
	private static final int LOADER_CUSTOM = LOADER_BUILT_IN+1;
	private ActionMode actionMode;			// nullable
	private String itemId;
	/**
	 * selectedId is one field shared by both adapters: setSelectedId on either one overwrites it,
	 * so at most one row across both lists can show the tick.
	 */
	private String selectedId,
			selectedVibrateId;			// nullable
	/**
	 * Passed to MailProvider.AlertTypeIcon.getTypeUri to pick the table that saveVibrationSetting
	 * updates.
	 */
	private int alertType;
	private com.commonsware.cwac.merge.MergeAdapter mergedAdapter;
	private SoundAdapter presetAdapter,
			customAdapter;
	private View silentRow;
	/**
	 * When false the "none" row is ticked and no pattern row is ticked, whatever selectedVibrateId
	 * holds.
	 */
	private boolean vibrateOnSound;
	/**
	 * 0 writes to the vibrateId and vibrateOnSound columns; any other value writes to the
	 * accessory columns.
	 */
	private int vibrationType = 0;
	private final RowLongClickListener longClickListener = new RowLongClickListener();

	// constructor

	public VibrationSettingsFragment() {
		super();
	}

	// base class overrides
 	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.mergedAdapter = new com.commonsware.cwac.merge.MergeAdapter();
		this.presetAdapter = new SoundAdapter(getActivity());
		this.customAdapter = new SoundAdapter(getActivity());
		this.customAdapter.markCustom();
		Bundle args = this.getArguments();
		if (args!=null) {
			this.itemId = args.getString("id");
			this.selectedVibrateId = args.getString("vibrate_id");
			// The argument is an int flag: only 1 turns vibration on, and a missing key reads as 0
			// (off).
			this.vibrateOnSound = (args.getInt("vibrate_on_sound")==1);
			this.vibrationType = args.getInt("vibration_type", 0);
			// Both adapters get the same id, which in effect sets the one shared selectedId.
			this.presetAdapter.setSelectedId(this.selectedVibrateId);
			this.customAdapter.setSelectedId(this.selectedVibrateId);
			this.alertType = args.getInt("alert_type");
		}
		this.setHasOptionsMenu(true);		// tell the OS we have an options menu
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i(LOG_TAG, "onCreateView()");
		// Inflated with a null parent, so the layout's own root params are not applied against a
		// container.
		return inflater.inflate(R.layout.list, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.getListView().setSelector(android.R.color.transparent);
		// With no choice mode the ListView keeps no checked state; ticks and checks are drawn by
		// bindView and the silent-row helpers instead.
		this.getListView().setChoiceMode(ListView.CHOICE_MODE_NONE);
		this.getListView().setOnItemLongClickListener(longClickListener);
		// The adapters are attached before the loaders start so that onLoadFinished always finds
		// them in the merged list.
		this.setupAdapters();
		this.setListAdapter(this.mergedAdapter);
		LoaderManager lm = this.getActivity().getSupportLoaderManager();
		lm.initLoader(LOADER_BUILT_IN, null, this);
		lm.initLoader(LOADER_CUSTOM, null, this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch(id) {
       		case android.R.id.home:
				// The result is set before finish so the caller receives it.
				this.returnResult();
				this.getActivity().finish();
       			break;

      		default:
				Log.w(LOG_TAG, "Unknown command: " + id);
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Adds no items; setHasOptionsMenu is still needed so the home item reaches
	 * onOptionsItemSelected.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		int viewId = v.getId();
		// The silent and record rows are fixed views from setupAdapters, told apart by the ids set
		// on them; any other enabled row comes from a SoundAdapter.
		if (viewId==R.id.silent) {
			this.handleSilentDoubleTap();
			return;
		}
		else if (viewId==R.id.record_my_own) {
			this.startRecordActivity();
			return;
		}
		// we need to manually maintain the row check state transition 
		// because we've set the ListView's choice mode to none
		this.onRowSelected(v);
		// Passing true un-ticks "none" and sets vibrateOnSound, then saves again, so the second
		// write carries both the new id and vibration on.
		this.updateSilentCheck(true);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Log.i(LOG_TAG, "onCreateLoader: Loading");
		if (id==LOADER_BUILT_IN) {
			return new CursorLoader(this.getActivity(), MailProvider.vibrateUri,
					null, "user_created=0", null, null);
		}
		else if (id==LOADER_CUSTOM) {
			return new CursorLoader(this.getActivity(), MailProvider.vibrateUri,
					null, "user_created=1", null, null);
		}
		// Unknown ids get no loader.
		return null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		Log.i(LOG_TAG, "onLoadFinished(): Finishing");
		int id = loader.getId();
		if (id==LOADER_BUILT_IN) {
			// The id says which half of the table the cursor holds; swapCursor leaves closing the
			// old cursor to the loader.
			this.presetAdapter.swapCursor(data);
		}
		else if (id==LOADER_CUSTOM) {
			this.customAdapter.swapCursor(data);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		Log.i(LOG_TAG, "onLoadFinished(): reset");
		int id = loader.getId();
		if (id==LOADER_BUILT_IN) {
			this.presetAdapter.swapCursor(null);
		}
		else if (id==LOADER_CUSTOM) {
			this.customAdapter.swapCursor(null);
		}
	}

	/****************************************************
	 * RowLongClickListener
	 ****************************************************/

	// custom vibrations
	
	private class RowLongClickListener 
		implements AdapterView.OnItemLongClickListener
	{

		/**
		 * tag.position is the row's place in the custom cursor, not in the merged list, which is
		 * why the position argument is not used. Returning true in every branch consumes the long
		 * press so no click follows it.
		 */
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			SoundAdapter.RowTag tag = (SoundAdapter.RowTag) view.getTag();
			if (tag==null) { return true; } // return if we haven't bound data yet
			if (tag.custom==false) { return true; } // we can only edit custom vibrations
			Cursor c = (Cursor) customAdapter.getItem(tag.position);
			int serverId = c.getInt(c.getColumnIndex("_id"));
			customAdapter.toggleSelection(Integer.toString(serverId));
			if (actionMode==null) { // lazily enter ActionMode on first long click
				actionMode = getActivity().startActionMode(actionModeCallback);
			}
			// The title shows the selection count, e.g. two rows toggled on gives the plural form
			// for 2.
			int numSelected = customAdapter.selection.keySet().size();
			String title = getResources().getQuantityString(R.plurals.secs, numSelected, numSelected);
			actionMode.setTitle(title);				
			return true;
		}

	}

	/****************************************************
	 * ActionModeCallback
	 ****************************************************/

	private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

		// destroy the ActionMode
		
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			
			// reset the nullable ActionMode so it'll be recreated by the next click
			
			if (actionMode==mode) { actionMode = null; }

			// forget which rows are selected
			
			customAdapter.selection.clear();			
			// The merged adapter is refreshed so every row rebinds and drops its checked state.
			mergedAdapter.notifyDataSetChanged();
			Log.i(LOG_TAG, "destroyed");
		}

		// create the ActionMode
		
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.context_history, menu);
			return true;
		}
		
		// user clicked a contextual option
		
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// Only the delete item is handled; anything else closes the mode and reports it as not
			// handled.
			if (item.getItemId()==R.id.menu_delete) {
				Log.i(LOG_TAG, "delete");
				this.deleteSelected();
				return true;
			}
			// unknown command otherwise
			mode.finish();
			return false;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the framework the menu was not changed; the call only
			// refreshes row drawing.
			mergedAdapter.notifyDataSetChanged();
			return false;
		}

		// Each selected key is a custom row's _id, so each delete removes one row by primary key.
		private void deleteSelected() {
			Set<String> serverIds = customAdapter.selection.keySet();
			if (serverIds.isEmpty()) {
				Log.i(LOG_TAG, "nothing selected to delete");
				return;
			}
			// delete in database
			for (String s : serverIds) {
				getActivity().getContentResolver().delete(MailProvider.vibrateUri,
						"_id=?",
						new String[] { s });
				customAdapter.notifyDataSetChanged();
			}

			// give feedback and close the ActionMode, which clears the selection
			
			IntentHelper.showToast(getActivity(), getString(R.string.deleted), Toast.LENGTH_SHORT);
			actionMode.finish();
		}
		
	};		
	
	/****************************************************
	 * SoundAdapter
	 ****************************************************/

	public class SoundAdapter
			extends CursorAdapter 
	{

		private final LayoutInflater inflater;
		/**
		 * Keys are row ids and the value is always 1; only the custom adapter's map is filled,
		 * since toggleSelection and bindView both go through customAdapter.
		 */
		public final Hashtable<String,Integer> selection = 
				new Hashtable<String,Integer>();
		private boolean custom;

		// constructor 

		SoundAdapter(Context context) {
			// Flags 0 register no content observer; fresh data comes only through swapCursor from
			// the loaders.
			super(context, null, 0);
			this.inflater = LayoutInflater.from(context);
			// Resets the fragment's shared selectedId, so a new adapter clears any tick until
			// setSelectedId is called.
			selectedId = "";
		}

		// state
		
		private void markCustom() {
			this.custom = true;
			return;
		}

		public void setSelectedId(String itemServerId) {
			selectedId = itemServerId;
			this.notifyDataSetChanged();
		}

		// CursorAdapter methods 

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			// save data describing how this row should be rendered 
			
			RowTag tag = new RowTag();
			// The tag carries the cursor position and which adapter built the row, which
			// onRowSelected and the long-click listener need to find the row's data later.
			tag.position = cursor.getPosition();
			tag.custom = this.custom;
			view.setTag(tag);

			// publish the data

			String itemServerId = cursor.getString(cursor.getColumnIndex("_id"));
			String name = cursor.getString(cursor.getColumnIndex("name"));
			((TextView) view.findViewById(R.id.txt))
					.setText(name);

			// mark selection
			
			ImageView imgCheck = (ImageView) view.findViewById(R.id.img_check);
			// Example: with selectedId "7", the row whose _id is "7" is ticked only while
			// vibrateOnSound is true.
			boolean isSelected = (itemServerId.equals(selectedId) && vibrateOnSound);
			if (isSelected) {
				imgCheck.setVisibility(View.VISIBLE);
			}
			else {
				imgCheck.setVisibility(View.INVISIBLE);
			}
			int rawPosition = cursor.getPosition();
			boolean isCustom = custom;
			// Checked state for rows of either adapter is read from the custom adapter's selection
			// map.
			boolean isChecked = customAdapter.selection.containsKey(itemServerId);
			// Requires the row_sound_layout root to be a SoundRow; newView inflates only that
			// layout.
			SoundRow row = (SoundRow) view;
			row.setChecked(isChecked);
			view.refreshDrawableState();
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View v = this.inflater.inflate(R.layout.row_sound_layout, parent, false);
			return v;
		}

		/**
		 * Adds the id if absent and removes it if present, so a second long press on the same row
		 * deselects it.
		 */
		void toggleSelection(String itemServerId) {
			if (customAdapter.selection.containsKey(itemServerId)==false) {
				customAdapter.selection.put(itemServerId, 1);
			}
			else {
				customAdapter.selection.remove(itemServerId);
			}
			notifyDataSetChanged();
		}		
		
		// class definitions

		class RowTag {
			int position;
			boolean custom;
		}

	}

	/****************************************************
	 * private methods
	 ****************************************************/

	private void setupAdapters() {

		// top padding
		
		this.mergedAdapter.addView(AppHelper.RowViews.createSpaceRow(this.getActivity()));

		// create silent row
		
		this.addSilentRow();

		// When this capability is off, the header, record row and custom list are all left out,
		// and only built-in patterns appear.
		if (AppConstants.Capabilities.Vibration.record_custom_vibrations) {
			this.mergedAdapter.addView(AppHelper.RowViews.createHeaderView(this.getActivity(),
					this.getString(R.string.user_custom_vibrations)),
					false);

			// add record row
			
			this.addRecordRow();
			
			// show custom adapter
			
			this.mergedAdapter.addAdapter(this.customAdapter);
			this.mergedAdapter.addView(AppHelper.RowViews.createSpaceRow(this.getActivity()));
		}

		// show built-in samples
		
		this.mergedAdapter.addView(AppHelper.RowViews.createHeaderView(this.getActivity(),
				this.getString(R.string.vibration_patterns)),
				false);
		// Built-in patterns come last, after the optional custom section.
		this.mergedAdapter.addAdapter(this.presetAdapter);

		// add padding to the end of the list
		
		this.mergedAdapter.addView(AppHelper.RowViews.createSpaceRow(getActivity()));
		this.mergedAdapter.addView(AppHelper.RowViews.createSpaceRow(getActivity()));
	}

	private void handleSilentDoubleTap() {

		// if vibration is already off and nothing is selected then no-op
		
		if (!vibrateOnSound) {
			// Returns early only when vibration is already off and neither adapter's selection map
			// holds an entry.
			if (presetAdapter.selection.containsValue(1)==false && customAdapter.selection.containsValue(1)==false) {
				Log.i(LOG_TAG, "double tap on silent row");
				return;
			}
		}
		
		// toggle silence
		
		this.toggleSilent();
		
		// clear any built-in selections

		this.presetAdapter.selection.clear();
	}

	private void toggleSilent() {
		
		// update the tick
		
		ImageView imgCheck = (ImageView) silentRow.findViewById(R.id.img_check);
		// A visible tick means silence is currently on, so passing true turns it off; an invisible
		// tick passes false and turns silence on.
		boolean shuffle = imgCheck.getVisibility()==View.VISIBLE;
		this.updateSilentCheck(shuffle);
	}
	

	private void updateSilentCheck(boolean isUnselectedSilent) {

		// update the tick
		
		ImageView imgCheck = (ImageView) silentRow.findViewById(R.id.img_check);
		// False means select silence: the tick is shown, the shared selected id becomes "-1" so no
		// pattern row matches, and vibration is turned off. selectedVibrateId is kept and still
		// saved.
		if (!isUnselectedSilent) {

			// silent is set - show tick
			
			imgCheck.setVisibility(View.VISIBLE);
			this.presetAdapter.setSelectedId("-1");
			this.vibrateOnSound = false;
		}
		else {

			// silent is not set - adjust controls accordingly

			imgCheck.setVisibility(View.INVISIBLE);
			this.vibrateOnSound = true;
		}

		// store vibrate settings

		this.saveVibrationSetting();
		return;
	}

	private void addSilentRow() {
		LayoutInflater factory = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Kept in a field because toggleSilent and updateSilentCheck change its tick later.
		View silentRow = factory.inflate(R.layout.row_sound_layout, null);

		// hide icon - silent is represented by silence
		
		ImageView imgIcon = (ImageView) silentRow.findViewById(R.id.img_icon);
		imgIcon.setVisibility(View.INVISIBLE);
		TextView txt = (TextView) silentRow.findViewById(R.id.txt);
		txt.setText(R.string.none);

		// set the tick to what the user last chose, 
		// not whatever the default state may be.
		
		ImageView imgCheck = (ImageView) silentRow.findViewById(R.id.img_check);
		if (!vibrateOnSound) {
			
			// vibration is off - tick the none row

			imgCheck.setVisibility(View.VISIBLE);
		}
		else {

			// vibration is on

			imgCheck.setVisibility(View.INVISIBLE);
		}
		silentRow.setId(R.id.silent);
		this.silentRow = silentRow;
		// Added as enabled so taps reach onListItemClick, where the silent id routes them.
		this.mergedAdapter.addView(silentRow, true);
	}

	private void addRecordRow() {
		View v = AppHelper.RowViews.createTextRow(getActivity(),
				R.string.record_my_own);
		v.setId(R.id.record_my_own);
		AppHelper.RowViews.createTextRow(getActivity(), R.string.record_my_own);
		this.mergedAdapter.addView(v, true);
	}

	private void startRecordActivity() {
        IntentHelper.startActivity(this.getActivity(), RecordVibrationActivity.class);
	}

	/**
	 * Both setSelectedId calls first put "-1" in the shared field, then the tapped row's id
	 * replaces it.
	 */
	private void onRowSelected(View v) {

		// clear selection
		
		this.customAdapter.setSelectedId("-1");
		this.presetAdapter.setSelectedId("-1");

		// play the pattern of this row
		
        SoundAdapter.RowTag tag = (SoundAdapter.RowTag) v.getTag();
		Cursor c;
		if (tag.custom) {
    		c = this.customAdapter.getCursor();
		}
		else {
    		c = this.presetAdapter.getCursor();
		}
		// tag.position was recorded in bindView, so moveToPosition lands on the same record the
		// tapped row shows.
		Integer pos = (Integer) tag.position;
        c.moveToPosition(pos);
        String pattern = c.getString(c.getColumnIndex("pattern"));
        this.playPattern(pattern);

        // select the selected row
        
        String itemServerId = c.getString(c.getColumnIndex("_id"));
        if (tag.custom) {
    		this.customAdapter.setSelectedId(itemServerId);
        }
        else {
    		this.presetAdapter.setSelectedId(itemServerId);
        }
        this.selectedVibrateId = itemServerId;
		// This save runs with the old vibrateOnSound value; onListItemClick saves again afterwards
		// with vibration on.
		this.saveVibrationSetting();
	}

	private void saveVibrationSetting() {
		// An item id of "-1" skips all database writes, though fields and ticks are still updated.
		if (this.itemId.equals("-1")) {

			// an id of -1 means the item hasn't been stored yet, so there is nothing to update

			return;
		}

		// save in the user database
		
		Uri uri = MailProvider.AlertTypeIcon.getTypeUri(this.alertType);
		ContentResolver cr = this.getActivity().getContentResolver();
		ContentValues values = new ContentValues();
		// Example: vibrationType 1 with vibrateOnSound true writes accessoryVibrateId and
		// accessoryIsVibrate=1.
		if (this.vibrationType==0) {
			values.put("vibrateId",
					this.selectedVibrateId);
			values.put("vibrateOnSound",
					this.vibrateOnSound ? 1 : 0);
		}
		else {
			values.put("accessoryVibrateId",
					this.selectedVibrateId);
			values.put("accessoryIsVibrate",
					this.vibrateOnSound ? 1 : 0);
		}
		if (uri!=null) {
			int numUpdated = cr.update(uri, values,
					"_id=?", 
					new String[] { this.itemId });
			// Success means exactly one row changed; only then is the extra sync run.
			if (numUpdated!=1) {
				Log.e(LOG_TAG, "problem");
			}
			else {
				if (AppConstants.SYNC_SOUND_VIBRATION) {
					this.syncSoundVibration();
				}
			}
		}
	}
	
	/**
	 * Writes vibrateId and vibrateOnSound on the same URI and row as saveVibrationSetting,
	 * whatever vibrationType is; here vibrateOnSound goes in as a Boolean, not 1 or 0.
	 */
	private void syncSoundVibration() {
		ContentResolver cr = this.getActivity().getContentResolver();
		ContentValues values = new ContentValues();
		values.put("vibrateId", this.selectedVibrateId);
		values.put("vibrateOnSound", this.vibrateOnSound);
		Uri soundUri = MailProvider.AlertTypeIcon.getTypeUri(this.alertType);
		if (soundUri!=null) {
			int numUpdated = cr.update(soundUri, values, "_id=?", new String[] { this.itemId });
			if (numUpdated<=0) {
				Log.i(LOG_TAG, "update error: " + values);
			}
		}
	}

	/**
	 * The extras mirror the arguments read in onCreate, except vibrate_on_sound is returned as a
	 * boolean rather than an int.
	 */
	public void returnResult() {
		Intent result = new Intent();
		result.putExtra("vibrate_id", this.selectedVibrateId);
		result.putExtra("vibrate_on_sound", this.vibrateOnSound);
		this.getActivity().setResult(Activity.RESULT_OK, result);
		return;
	}

	private void playPattern(String pattern) {
		// The stored pattern string is turned into a long array by parseIdList before being passed
		// to AppHelper.vibrateWithPattern.
		long[] pat = MailProvider.VibrateStore.parseIdList(pattern);
		AppHelper.vibrateWithPattern(this.getActivity().getApplicationContext(), pat, -1);
	}

}
