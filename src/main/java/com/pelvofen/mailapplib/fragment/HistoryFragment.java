/*
 * Shows the alert history as a list that a CursorLoader fills from MailProvider.historyUri, newest
 * first, with a "no history" text when there are no rows. The loader callbacks hand each cursor
 * both to the HistoryAdapter and to the cursor field, which click handling later scans.
 * Long-pressing rows toggles them in the adapter's selection and drives a contextual action mode
 * that deletes them one by one. Tapping a row looks up its notification on a background AsyncTask
 * and opens a viewer, with only one open running at a time. The options menu finishes the
 * activity, confirms and clears the whole history, or flips the "icognito" preference.
 */
package com.pelvofen.mailapplib.fragment;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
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
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.obtetra.intent.IntentHelper;
import com.pelvofen.mailapplib.AppHelper;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.base.BaseActivity;
import com.pelvofen.mailapplib.customviews.HistoryRow;
import com.pelvofen.mailapplib.logging.Logger;
import com.pelvofen.mailapplib.provider.MailProvider;

import java.util.Date;
import java.util.Hashtable;
import java.util.Set;

import org.ocpsoft.pretty.time.PrettyTime;

public class HistoryFragment extends ListFragment
		implements LoaderManager.LoaderCallbacks<Cursor> {
	@SuppressWarnings("hiding")
	private static final String TAG = "HistoryFragment";
	/**
	 * The class hash code serves as the loader id; onActivityCreated and onDestroy must use the
	 * same value.
	 */
	private static final int LOADER_ID = HistoryFragment.class.hashCode();
    /**
     * Set when onCreateOptionsMenu runs before actionBar is known, so onActivityCreated can apply
     * the subtitle later.
     */
    private boolean titleSetPending;
    private android.support.v7.app.ActionBar actionBar;
	/**
	 * The latest cursor from onLoadFinished, kept so a tap can find its row; the loader owns it
	 * and it is never closed here.
	 */
	private Cursor cursor;
	private View rootView;
	private TextView emptyView;
	private HistoryAdapter adapter;
	private ActionMode actionMode;
	private AlertDialog deleteDialog = null;
	/**
	 * Non-null only when the fragment was recreated from saved state, which suppresses the hint
	 * dialog.
	 */
	private Bundle savedState;
    /**
     * Non-null while an item is being opened; onItemClick ignores taps until onPostExecute clears
     * it.
     */
    private AsyncTask<Void, Void, Void> openTask;
	public static HistoryFragment newInstance() {
		return new HistoryFragment();
	}

	/**
	 * Binds history rows and holds the multi-selection that the action mode and long-click
	 * listener share.
	 */
	public class HistoryAdapter extends CursorAdapter {
		/**
		 * Row _id mapped to the constant 1, used as a set of selected rows; bindView reads it to
		 * draw the checked state.
		 */
		public final Hashtable<Integer, Integer> selectedIds = new Hashtable<Integer, Integer>();
		private final PrettyTime prettyTime;
		public HistoryAdapter(Context context) {
			super(context, null, 0);
			prettyTime = new PrettyTime();
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// The row's _id is stored as the view tag so the click listeners can map a view back
			// to its database row.
			final int id = cursor.getInt(cursor
					.getColumnIndex("_id"));

			view.setTag(id);
			ImageView icon = (ImageView) view.findViewById(R.id.img_icon);
			icon.setImageResource(MailProvider.AlertIcon
					.getAlertIcon(
							cursor.getInt(cursor
									.getColumnIndex("type")),
							cursor.getInt(cursor
									.getColumnIndex("overrode_silent")) == 1));
			
			final String profileText = cursor.getString(cursor
					.getColumnIndex("profile"));
			final String alertName = cursor.getString(cursor
					.getColumnIndex("alert_name"));
			// For example, profile "Work" and alert "Boss" give "Work: Boss", while an empty alert
			// name leaves just "Work"; if the profile is empty the profile text is shown as is.
			final String fullProfileText = (!TextUtils.isEmpty(profileText) && !TextUtils.isEmpty(alertName))
				? profileText + ": " + alertName 
				: profileText;
			
			TextView profile = (TextView) view.findViewById(R.id.txt_profile);
			profile.setText(fullProfileText);

			TextView dateText = (TextView) view.findViewById(R.id.txt_date);
			final long timeStamp = cursor.getLong(cursor
					.getColumnIndex("date"));
			final Date date = new Date(timeStamp);
			dateText.setText(this.prettyTime.format(date));

			TextView sender = (TextView) view.findViewById(R.id.txt_sender);
			sender.setText(cursor.getString(cursor
					.getColumnIndex("sender")));

			TextView subject = (TextView) view.findViewById(R.id.txt_subject);
			subject.setText(cursor.getString(cursor
					.getColumnIndex("subject")));
			// Rows are recycled, so the checked state must be set on every bind or a reused view
			// would keep the previous row's state.
			final boolean isChecked = selectedIds.containsKey(Integer.valueOf(id));
			HistoryRow historyRow = (HistoryRow) view;
			historyRow.setChecked(isChecked);
            // Forces the row to recompute its drawable state so the selection highlight follows
            // the checked flag at once.
            view.refreshDrawableState();
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			final LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			return inflater.inflate(R.layout.row_history_layout, parent, false);
		}
	}

	public HistoryFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		savedState = savedInstanceState;
		adapter = new HistoryAdapter(getActivity());
        setHasOptionsMenu(true);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView()");
		final int listLayoutId = R.layout.list;
		// Inflated with a null parent, so no layout params come from the container; rootView is
		// kept so onActivityCreated can find the empty view.
		rootView = inflater.inflate(listLayoutId, null);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Clears any adapter first; on older ListView releases header views can be added only
		// before an adapter is set.
		setListAdapter((ListAdapter)null);

        actionBar = ((android.support.v7.app.AppCompatActivity)getActivity()).getSupportActionBar();
        // Applies the subtitle that onCreateOptionsMenu could not set because the action bar was
        // not yet known.
        if (titleSetPending) {
            assert actionBar != null;
            actionBar.setSubtitle(R.string.profile);
            titleSetPending = false;
        }
		// A transparent selector keeps the list from drawing a press highlight over rows that show
		// their own checked state.
		getListView().setSelector(android.R.color.transparent);
		getListView().addHeaderView(
				AppHelper.RowViews.createSpaceRow(getActivity()), null,
				false);

		setListAdapter(adapter);

		getListView().addFooterView(AppHelper.RowViews.createSpaceRow(getActivity()),
				null, false);

		getListView().addFooterView(
				AppHelper.RowViews.createFooterView(getActivity(), R.string.history_delete),
				null, false);
		getListView().addFooterView(
				AppHelper.RowViews.createSpaceRow(getActivity()), null,
				false);
		// The list starts hidden behind the empty text; onLoadFinished swaps them once it knows
		// whether rows exist.
		emptyView = (TextView) rootView.findViewById(android.R.id.empty);
		emptyView.setVisibility(View.VISIBLE);
		emptyView.setText(R.string.no_history);
		getListView().setVisibility(View.GONE);

		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// The tag is the row _id set in bindView; a long press on a selected row deselects
				// it, otherwise it is added.
				final Integer key = (Integer) view.getTag();
				if (adapter.selectedIds.containsKey(key)) {
					final Integer value = adapter.selectedIds.remove(key);
					Log.i(TAG, "remove value: " + value);
				} else {
					adapter.selectedIds.put(key, 1);
				}

				adapter.notifyDataSetChanged();

				if (actionMode == null) {
					// The action mode starts on the first long press and is reused afterwards;
					// onDestroyActionMode resets the field.
					actionMode = getActivity().startActionMode(actionModeCallback);
				}
				// For example, selecting rows 7 and 9 gives 2, and the plural resource picks the
				// matching title; deselecting both leaves the mode open with a count of 0.
				final int numSelected = adapter.selectedIds.keySet().size();
                final Resources resources = getResources();
				final String title = resources
						.getQuantityString(R.plurals.num_selected, numSelected, numSelected);
				actionMode.setTitle(title);

                view.refreshDrawableState();
				return true;
			}
		});

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // only one item is opened at a time
                if (openTask != null) {
                    return;
                }
                // The cursor stays null until the first load finishes, and an empty cursor has no
                // row to open.
                if (cursor == null || cursor.getCount() == 0) {
                    Logger.info(TAG, "Cannot open history item cursor is empty");
                    return;
                }
                final Integer historyId = (Integer) view.getTag();
                // Matching by _id instead of position keeps the tap correct even if the cursor
                // changed since the row was bound.
                if (isInHistory(historyId)) {
                    openSelected();
                } else {
                    Logger.info(TAG, "Cannot open item removed from history");
                }
            }

            // leaves the cursor on the matching row
            private boolean isInHistory(int historyId) {
                // Rewinding to -1 makes the first moveToNext land on row 0, so every row is
                // checked; this moves the shared cursor, and openSelected reads from the row left
                // there.
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    final int id = cursor.getInt(cursor.getColumnIndex("_id"));
                    if (historyId == id) {
                        return true;
                    }
                }
                return false;
            }

            private void openSelected() {
                final int notificationId = cursor.getInt(cursor
                        .getColumnIndex("notification_id"));
                // A negative notification id means the history entry has no stored detail, so only
                // a toast is shown.
                if (notificationId > -1) {
                    openHistoryItem(notificationId);
                } else {
                    IntentHelper.showToast(
                            getActivity(),
                            getString(R.string.no_history_detail),
                            Toast.LENGTH_SHORT);
                }
            }

            private void openHistoryItem(int notificationId) {
                if (notificationId > -1) {
                    OpenHistoryItemTask task = new OpenHistoryItemTask(notificationId);
                    // The task is stored so further taps are ignored until its onPostExecute
                    // clears openTask.
                    openTask = task.execute();
                }
            }
        });
		// The loader is tied to the activity's LoaderManager, so onDestroy must destroy it
		// explicitly.
		getActivity().getSupportLoaderManager().initLoader(LOADER_ID, null, this);
	}

	@Override
	public void setUserVisibleHint(final boolean visible) {
		super.setUserVisibleHint(visible);
		if (visible) {
			Log.i(TAG, "settings fragment visible");
			final BaseActivity activity = (BaseActivity) getActivity();
			if (activity != null) {
				if (activity.areHintsEnabled()) {
					// The hint dialog is shown only when the page becomes visible, hints are
					// enabled and the fragment was not restored from saved state.
					if (savedState == null) {
						activity.showHintDialog(getString(R.string.history),
								getString(R.string.history_hint));
					}
				}
			}
		}
		// Any visibility change ends an active selection, and onDestroyActionMode then clears the
		// selected ids.
		if (actionMode != null) {
			actionMode.finish();
			actionMode = null;
		}
		Log.i(TAG, "settings fragment not visible");
	}

	@Override
	public void onDestroy() {
		getActivity().getSupportLoaderManager().destroyLoader(LOADER_ID);
		super.onDestroy();
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_history, menu);

        // Before onActivityCreated the action bar is still null, so the subtitle is deferred
        // through titleSetPending.
        if (actionBar != null) {
            actionBar.setSubtitle(R.string.history);
        } else {
            titleSetPending = true;
        }
    }

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		final int isIncognito = R.id.menu_incognito;
		final MenuItem item = menu.findItem(isIncognito);
		// The check mark mirrors the stored "icognito" preference, defaulting to false when it was
		// never written.
		item.setChecked(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(
				"icognito", false));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		if (id == android.R.id.home) {
			closeActivity();
			return true;
		}
		final int clearHistory = R.id.menu_clear;
		if (id == clearHistory) {
			clearHistory();
			return true;
		}
		final int toggleIncognito = R.id.menu_incognito;
		if (id == toggleIncognito) {
			// This branch does not return true itself; the result comes from the superclass call
			// below.
			toggleIncognito(item);
		}

		return super.onOptionsItemSelected(item);
	}

	private void closeActivity() {
		getActivity().finish();
	}

	private void clearHistory() {
		// The confirmation dialog is shown only when the provider reports at least one history
		// row.
		final int count = countHistory();
		if (count > 0) {
			showDeleteAllDialog();
		}
	}

	private void toggleIncognito(MenuItem item) {
		final Context context = getActivity();
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		final boolean current = item.isChecked();
		final boolean newValue = !current;
		// The new value is the inverse of the item's current check mark; onPrepareOptionsMenu
		// re-reads the preference the next time the menu is prepared.
		prefs.edit().putBoolean("icognito", newValue).apply();
	}

	private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

		@Override
		public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
			Log.d(TAG, "onCreateActionMode()");
			mode.getMenuInflater().inflate(R.menu.context_history, menu);
			return true;
		}

		@Override
		public void onDestroyActionMode(final ActionMode mode) {
			Log.d(TAG, "onDestroyActionMode()");

			// Only the field for the mode being destroyed is cleared, so a newer mode stored in
			// actionMode is not lost.
			if (actionMode == mode) {
				actionMode = null;
			}
			adapter.selectedIds.clear();
			adapter.notifyDataSetChanged();
		}

		@Override
		public boolean onActionItemClicked(final ActionMode mode,
				final MenuItem item) {
			final int itemId = item.getItemId();
			Log.d(TAG, "onCreateActionMode(): " + item.getItemId());
			final int deleteItem = R.id.menu_delete;
			if (itemId == deleteItem) {
				Log.i(TAG, "delete");
				deleteSelected();
				return true;
			}

			// Any item other than delete ends the mode and reports that the click was not handled.
			mode.finish();
			return false;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			Log.d(TAG, "onCreateActionMode()");
			adapter.notifyDataSetChanged();
			// Returning false tells the framework the menu was not changed; the call only forces
			// the rows to rebind.
			return false;
		}

		private void deleteSelected() {
			final Set<Integer> keys = adapter.selectedIds.keySet();
			if (keys.isEmpty()) {
				Log.i(TAG, "nothing selected to delete");
				return;
			}
			int deleted = 0;
			// Each selected _id gets its own delete; the counts are summed so a single toast can
			// confirm that at least one row went.
			for (final Integer historyId : keys) {
			final ContentResolver contentResolver = getActivity().getContentResolver();
            final String where = "_id=?";
            final String[] selectionArgs = {Integer.toString(historyId)};
            final int delete = contentResolver.delete(MailProvider.historyUri, where, selectionArgs);
				if (delete <= 0) {
					Log.e(TAG, "delete failed: " + historyId);
				}
				deleted += delete;
			}

			if (deleted > 0) {
				IntentHelper.showToast(
						getActivity(),
						getString(R.string.deleted),
						Toast.LENGTH_SHORT);
			}

			// Finishing the mode runs onDestroyActionMode, which empties the selection and rebinds
			// the rows.
			actionMode.finish();
		}
	};

	@Override
	public android.support.v4.content.Loader<Cursor> onCreateLoader(int id,
			Bundle args) {
		Log.i(TAG, "onCreateLoader: Loading");
		// A null projection returns every column, which bindView and click handling need by name,
		// ordered by date newest first.
		return new android.support.v4.content.CursorLoader(getActivity(), MailProvider.historyUri,
				null, null, null, "date DESC");
	}

	@Override
	public void onLoadFinished(android.support.v4.content.Loader<Cursor> cursorLoader,
			Cursor cursor) {
		Log.i(TAG, "onLoadFinished(): refreshing adapter");
		// swapCursor does not close the previous cursor, leaving cursor lifetime to the loader.
		adapter.swapCursor(cursor);
		this.cursor = cursor;
		try {
			if (cursor != null && cursor.getCount() > 0) {
				getListView().setVisibility(View.VISIBLE);
				emptyView.setVisibility(View.GONE);
			} else {
				getListView().setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
			}
		} catch (IllegalStateException e) {
			Log.w(TAG, "content not yet created: ");
		}
	}

	@Override
	public void onLoaderReset(android.support.v4.content.Loader<Cursor> cursorLoader) {
		Log.d(TAG, "onLoaderReset(): emptying adapter");
		if (adapter != null) {
			adapter.swapCursor(null);
		}
	}
	
	/**
	 * Runs a full query on the calling thread only to count rows, and closes the cursor in every
	 * path, returning 0 when the provider gives no cursor.
	 */
	private int countHistory() {
		final ContentResolver contentResolver = getActivity().getContentResolver();
		Cursor cursor = null;

		try {
			cursor = contentResolver.query(MailProvider.historyUri, null, null,
					null, null);
			if (cursor == null) {
				return 0;
			}
			return cursor.getCount();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

    private void showDeleteAllDialog() {
        deleteDialog = new AlertDialog.Builder(getActivity()).create();
        deleteDialog.setTitle(R.string.delete_all_history);
        deleteDialog.setMessage(getString(R.string.dialog_data_rest_message));
        deleteDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                               getString(android.R.string.yes),
                               new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final Context applicationContext = getActivity().getApplicationContext();
                    final ContentResolver contentResolver = applicationContext.getContentResolver();
                    // A null selection deletes every history row; a result of 0 is only logged.
                    final int delete = contentResolver.delete(MailProvider.historyUri, null, null);
                    if (delete == 0) {
                        Log.w(TAG, "delete failed: list empty?");
                    }
                    // Dismissal is wrapped because the dialog may already be detached from its
                    // window; the field is cleared whatever happens.
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    deleteDialog = null;
                }
            });
        deleteDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                               getString(android.R.string.no),
                               new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    deleteDialog = null;
                }
            });
        deleteDialog.show();
    }

    /**
     * Queries MailProvider.notificationUri by the given id off the main thread, then opens a
     * viewer on the main thread based on the row's type.
     */
    private class OpenHistoryItemTask extends AsyncTask<Void, Void, Void> {
        private final int historyId;
        private Cursor cursor;

        public OpenHistoryItemTask(int historyId) {
            this.historyId = historyId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                final ContentResolver contentResolver = getActivity().getContentResolver();
                final String where = "_id=?";
                final String[] values = {Integer.toString(historyId)};
                // A failed query is only logged, leaving cursor null so onPostExecute just clears
                // openTask.
                cursor = contentResolver.query(MailProvider.notificationUri, null, where, values, null);
            } catch (Exception e) {
                Logger.error(TAG, "Could not decode contact photo: " + e.getMessage());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // If the activity has gone, nothing is opened and openTask is left as it is.
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            if (cursor == null) {
                openTask = null;
                return;
            }
            if (cursor.getCount() == 0) {
                cursor.close();
                openTask = null;
                return;
            }
            try {
                cursor.moveToFirst();
                final int type = cursor.getInt(cursor
                        .getColumnIndex("type"));
                // Type 0 opens the email viewer and type 1 starts a reply for the account; any
                // other type only shows the no-detail toast.
                if (type == 0) {
                    AppHelper.openEmailViewer(getActivity(), historyId, true);
                    Logger.info(TAG, "Opening Email Viewer from history");
                } else if (type == 1) {
                    Logger.info(TAG, "Opening SMS viewer from history");
                    AppHelper.sendReplyForAccount(getActivity(), historyId);
                } else {
                    IntentHelper.showToast(
                            getActivity(),
                            getString(R.string.no_history_detail),
                            Toast.LENGTH_SHORT);
                }
            } finally {
                // Runs after every branch so the cursor is released and later taps can open
                // another item.
                openTask = null;
                cursor.close();
            }
        }
    }
}
