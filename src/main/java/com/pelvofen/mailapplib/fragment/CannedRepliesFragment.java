/*
 * Lists saved canned reply messages from the provider, showing the plain text pulled from each
 * stored HTML message, and lets the user select several rows for deletion through a contextual
 * action mode. New and existing replies are both edited in EditorActivity, started for a result
 * under request code 49172; onActivityResult then inserts or updates the row depending on whether
 * the returned id is empty or "0". Each bound row carries a RowTag holding its _id and cursor
 * position, which the click and long-click handlers read instead of converting list positions. The
 * selection lives in the adapter's map keyed by _id and is cleared whenever the action mode ends,
 * and the mode is finished when the page's visibility hint changes.
 */
package com.pelvofen.mailapplib.fragment;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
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

import com.obtetra.intent.IntentHelper;
import com.pelvofen.mailapplib.AppHelper;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.activity.EditorActivity;
import com.pelvofen.mailapplib.base.BaseActivity;
import com.pelvofen.mailapplib.customviews.CheckedTextRow;
import com.pelvofen.mailapplib.provider.MailProvider;

import java.util.Hashtable;
import java.util.Set;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class CannedRepliesFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	private static final String TAG = "CannedRepliesFragment";
	private static final int LOADER_ID = CannedRepliesFragment.class.hashCode();

	private View rootView;
	private CannedReplyAdapter adapter;
    private ActionMode actionMode;
    /**
     * State bundle from onCreate; null only on a fresh creation, which is the one case where
     * setUserVisibleHint may show the hint dialog.
     */
    private Bundle savedArgs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        // Kept before super runs so setUserVisibleHint can later tell a fresh start from a
        // recreation.
        savedArgs = savedInstanceState;
		super.onCreate(savedInstanceState);
		adapter = new CannedReplyAdapter(getActivity());
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView()");
		rootView = inflater.inflate(R.layout.list, null);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        // With the adapter cleared, the header below is added while the list has no adapter, and
        // the real adapter is set only after it.
        setListAdapter(null);
		final ActionBar ab = ((android.support.v7.app.AppCompatActivity)getActivity()).getSupportActionBar();
		assert ab != null;
		ab.setTitle(R.string.preset_replies);
        getListView().setSelector(android.R.color.transparent);
        getListView().addHeaderView(AppHelper.RowViews.createSpaceRow(getActivity()), null, false);
		setListAdapter(adapter);
		getListView().addFooterView(AppHelper.RowViews.createSpaceRow(getActivity()), null, false);

        getListView().addFooterView(AppHelper.RowViews.createFooterView(getActivity(),
               R.string.canned_delete), null, false);
        final TextView empty = (TextView)rootView.findViewById(android.R.id.empty);
        // The view starts with the list hidden and the empty text shown.
        empty.setVisibility(View.VISIBLE);
        empty.setText(R.string.preset_replies_empty);
        final ListView lv = getListView();
        lv.setVisibility(View.GONE);
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The tag comes from bindView, so the row id is read directly and no header offset
                // has to be subtracted.
                final RowTag rtag = (RowTag)view.getTag();
                final Integer rowId = rtag.id;
                if(adapter.selected.containsKey(rowId)) {
                    // Hashtable.remove returns the stored value, which is always 1 here.
                    final Integer removedValue = adapter.selected.remove(rowId);
                    Log.i(TAG, "remove value: " + removedValue);
                } else {
                    adapter.selected.put(rowId, 1);
                }
                // Rebinds the visible rows so each one redraws its checked state from the map.
                adapter.notifyDataSetChanged();
                if(actionMode == null) {
                    actionMode = getActivity().startActionMode(actionModeCallback);
                }
                final int selCount = adapter.selected.keySet().size();
                final String title = getResources().getQuantityString(R.plurals.num_selected, selCount, selCount);
                actionMode.setTitle(title);
                view.refreshDrawableState();
                return true;
            }
        });
		getActivity().getSupportLoaderManager().initLoader(LOADER_ID, null, this);
	}

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        if (visible) {
            Log.i(TAG, "settings fragment visible");

            final BaseActivity a = (BaseActivity) getActivity();
            if (a.areHintsEnabled() && savedArgs == null) {
                a.showHintDialog(getString(R.string.history), getString(R.string.history_hint));
            }
        }
        if (actionMode != null) {
            // finish() runs onDestroyActionMode, which clears the selection and also nulls the
            // field.
            actionMode.finish();
            actionMode = null;
        }
        Log.i(TAG, "settings fragment not visible");
    }

	@Override
	public void onDestroy() {
		// The loader was registered on the activity's loader manager, so it is destroyed
		// explicitly here rather than left registered after this fragment is gone.
		getActivity().getSupportLoaderManager().destroyLoader(LOADER_ID);
		super.onDestroy();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.fragment_canned, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int menuId = item.getItemId();
		if (menuId == android.R.id.home) {
			closeActivity();
			return true;
		} else if (menuId == R.id.menu_add) {
			openNewEditor();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * An empty extras bundle carries no id; onActivityResult inserts a new row when the returned
	 * id is absent, empty or "0".
	 */
	private void openNewEditor() {
		final Intent i = new Intent();
		i.setComponent(new ComponentName(getActivity(), EditorActivity.class));
		Bundle data = new Bundle();
		i.putExtras(data);
		// 49172 is also used by onListItemClick and is the only request code onActivityResult acts
		// on.
		startActivityForResult(i, 49172);
	}

	private void closeActivity() {
		getActivity().finish();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Log.i(TAG, "onCreateLoader: Loading");
		// No projection, selection or sort order, so every column and row is loaded.
		return new CursorLoader(getActivity(), MailProvider.cannedUri, null, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		Log.i(TAG, "onLoadFinished(): Finishing");
		adapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		Log.i(TAG, "onLoadFinished(): reset");
		if(adapter != null) adapter.swapCursor(null);
	}

	public class CannedReplyAdapter extends CursorAdapter {

        /**
         * Keys are the _id values of the selected rows; the value is always 1 and only the key's
         * presence is checked.
         */
        public final Hashtable<Integer, Integer> selected;
		public CannedReplyAdapter(Context context) {
			super(context, null, 0);
            selected = new Hashtable<Integer, Integer>();
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
            // A new tag is made on every bind; for the third reply in the cursor, position is 2
            // regardless of the header row.
            final RowTag rowTag = new RowTag();
            rowTag.id = cursor.getInt(cursor.getColumnIndex("_id"));
            rowTag.position = cursor.getPosition();
            view.setTag(rowTag);
			final String message = cursor.getString(cursor.getColumnIndex("message"));
            final TextView tv = (TextView)view.findViewById(R.id.txt);
            // Messages are stored as HTML; only the plain text is shown in the list.
            final Document doc = Jsoup.parse(message);
            // Jsoup's text() drops the markup, so "<p>Hi <b>there</b></p>" displays as "Hi there".
            tv.setText(doc.text());
            // Long messages are cut to three lines in the list.
            tv.setMaxLines(3);
            final boolean selectedState = selected.containsKey(rowTag.id);
            ((CheckedTextRow)view).setChecked(selectedState);
            view.refreshDrawableState();
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// The inflater is fetched from the context on each call, since the adapter keeps none.
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			return inflater.inflate(R.layout.row_text_layout, parent, false);
		}
	}

    @Override
	public void onListItemClick(ListView l, View v, int position, long id) {
        // The cursor position stored in the tag is passed straight to getItem, which moves the
        // cursor there.
        final RowTag rtag = (RowTag)v.getTag();
        final Cursor c = (Cursor) adapter.getItem(rtag.position);
        c.moveToPosition(rtag.position);
        final String message = c.getString(c.getColumnIndex("message"));
        // The id is read as a string because it is passed on as a string extra and later used as a
        // selection argument.
        final String rowId = c.getString(c.getColumnIndex("_id"));
        Intent i = new Intent();
        i.setComponent(new ComponentName(getActivity(), EditorActivity.class));

        Bundle dataBundle = new Bundle();
        // The editor receives the stored HTML under "text" and the row id under "id".
        dataBundle.putString("text", message);
        dataBundle.putString("id", rowId);
        i.putExtras(dataBundle);

        startActivityForResult(i, 49172);
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns early if detached, because insert and update both need the activity's content
		// resolver.
		if(getActivity() == null) return;
		super.onActivityResult(requestCode, resultCode, data);
		if(data == null) return;
		final Bundle extras = data.getExtras();
		if(extras == null) return;

		if(requestCode == 49172) {
			try {
				String id = null;
				// id stays null when the key is absent, and TextUtils.isEmpty(null) is true, so
				// that result becomes an insert.
				if(extras.containsKey("id")) {
					id = extras.getString("id");
				}
				// An empty or "0" id means the editor was opened for a new reply.
				if(TextUtils.isEmpty(id) || id.equals("0")) {
					insertMessage(extras.getString("text"));
				} else {
					updateMessage(id, extras.getString("text"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void insertMessage(String message) {
		final ContentResolver cr = getActivity().getContentResolver();
		final ContentValues cv = new ContentValues();
		cv.put("message", message);
		// ContentResolver.insert returns null when no row was created, which is logged.
		if(cr.insert(MailProvider.cannedUri, cv) == null) {
			Log.e(TAG, "insert failed: " + cv.toString());
		}
	}

	private void updateMessage(String id, String message) {
		final ContentResolver cr = getActivity().getContentResolver();
		final ContentValues cv = new ContentValues();
		cv.put("message", message);
		final int res = cr.update(MailProvider.cannedUri, cv, "_id=?",
                new String[] {id});
		// Exactly one row should match the id; zero matches or several are logged as a failure.
		if(res != 1) {
			Log.e(TAG, "Update failed: " + cv.toString());
		}
	}

    /**
     * Holds the _id and cursor position of the row a view was last bound to, stored as that view's
     * tag.
     */
    class RowTag {
        int id;
        int position;
    }

    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback () {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			final MenuInflater menuOb = mode.getMenuInflater();
			// Only menu_delete is acted on below; any other item from this menu finishes the mode.
			menuOb.inflate(R.menu.context_history, menu);
			return true;
		}
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Nulls the field only when the destroyed mode is the one currently held.
			if(actionMode == mode) {
                actionMode = null;
			}
            // Clearing here means each new action mode starts with nothing selected.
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
			// keySet is a live view of the map; it is only read here, and the map is cleared later
			// by onDestroyActionMode.
			final Set<Integer> set = adapter.selected.keySet();
			if (set.isEmpty()) {
				Log.i(TAG, "nothing selected to delete");
				return;
			}
			int res = 0;
			for (Integer integer : set) {
				int deleteCount = getActivity().getContentResolver().delete(MailProvider.cannedUri,
                        "_id=?", new String[]{Integer.toString(integer)});
				if (deleteCount <= 0) {
					Log.e(TAG, "delete failed: " + integer);
				}
				// res sums the rows removed, so deleting two ids that each match one row gives 2
				// and shows the toast.
				res += deleteCount;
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
