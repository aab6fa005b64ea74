/*
 * Lists the accounts that are not hidden, lets the user open one for editing or select several for
 * deletion, and leads to adding a new account. A CursorLoader queries MailProvider.accountUri with
 * hidden=0 and hands the cursor to AccountAdapter, which draws each row checked or unchecked from
 * its selectedIds map. A long-press toggles an account's _id in that map and starts a contextual
 * ActionMode on the first selection. The mode's delete action removes each selected account's
 * account, folder and EWS rows, then broadcasts an account-change intent to MailAppServiceStarter.
 * The selection map and the actionMode field are shared between the list listeners and the
 * ActionMode callback, and both are reset when the mode is destroyed.
 */
package com.pelvofen.mailapplib.fragment;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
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
import com.pelvofen.mailapplib.IapManager;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.activity.AccountEditActivity;
import com.pelvofen.mailapplib.activity.AccountTypeActivity;
import com.pelvofen.mailapplib.customviews.CheckedTextRow;
import com.pelvofen.mailapplib.provider.MailProvider;
import com.pelvofen.mailapplib.service.MailAppServiceStarter;

import java.util.Hashtable;
import java.util.Set;

public class AccountFragment extends ListFragment implements
    LoaderManager.LoaderCallbacks<Cursor> {
	private static final String TAG = AccountFragment.class.getName();

	/**
	 * Key for this fragment's loader in the activity-level LoaderManager, which every fragment of
	 * the host activity shares, so the id must not clash with their loaders.
	 */
	static private final int loaderId = AccountFragment.class.hashCode();

    /**
     * Created in onCreate rather than with the view, so the adapter and its selection outlive a
     * recreated view.
     */
    private AccountAdapter adapter;

    /**
     * Non-null only while the contextual mode is showing: it is set by the first long-press and
     * cleared in onDestroyActionMode.
     */
    private ActionMode actionMode;

	private View rootView;
	private TextView emptyView;

	private AlertDialog dialog;

	@Override
	public void onCreate(Bundle aSavedState) {
		super.onCreate(aSavedState);
        adapter = new AccountAdapter(getActivity());
        setHasOptionsMenu(true); // Needed to allow onCreateOptionsMenu to be called
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView()");
		rootView = inflater.inflate(R.layout.list, null);

		// Each time the view is created without GET_ACCOUNTS, the permission is requested again
		// with request code 1.
		if(ContextCompat
				.checkSelfPermission(getActivity(), "android.permission.GET_ACCOUNTS") != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[]{"android.permission.GET_ACCOUNTS"}, 1);
		}

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

        // The host must be an AppCompatActivity with a support action bar; the assert is checked
        // only when assertions are enabled, so a missing bar fails with a NullPointerException on
        // the next line.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		assert actionBar != null;

        actionBar.setTitle(R.string.accounts);

		// A transparent selector removes the pressed highlight from rows.
		getListView().setSelector(android.R.color.transparent);

		// We're going to insert a space at the top of the ListView
		getListView().addHeaderView(AppHelper.RowViews.createSpaceRow(getActivity()), null, false);

		// A space and a non-selectable footer row at the bottom of the list.
		getListView().addFooterView(AppHelper.RowViews.createSpaceRow(getActivity()), null, false);
		// Both footers are added with isSelectable false, so they take no clicks; the second shows
		// the account_delete text below the accounts.
		getListView()
				.addFooterView(
						AppHelper.RowViews.createFooterView(getActivity(),
								R.string.account_delete), null, false);

        // The header and footers are added before the adapter is set, which older platform
        // versions require.
        setListAdapter(adapter);

		// The empty view is shown and the list hidden until the loader delivers accounts.
		emptyView = (TextView) rootView.findViewById(android.R.id.empty);
		emptyView.setVisibility(View.VISIBLE);
		emptyView.setText(R.string.no_accounts);

		// The list stays hidden until onLoadFinished receives at least one account.
		getListView().setVisibility(View.GONE);

		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Offset listview position to get cursor position
                int listViewPadding = getListView().getHeaderViewsCount();
                // With the single space header, a long-press on list position 1 maps to cursor row
                // 0.
                int cursorPosition = position - listViewPadding;

                // CursorAdapter.getItem moves the cursor to that row, or returns null when no
                // valid cursor is loaded, which makes the press fall through as unhandled.
                Cursor cursor = (Cursor)adapter.getItem(cursorPosition);
                if (cursor == null || cursor.getCount() == 0)
                    return false;

                cursor.moveToPosition(cursorPosition);
                int accountId = cursor.getInt(cursor.getColumnIndex("_id"));
                // Selection is keyed by account _id, not by position, so it still matches the
                // right rows after the loader delivers a reordered cursor.
                adapter.toggleSelection(accountId);

                // Only the first selection starts the mode; later long-presses just retitle it,
                // and deselecting every row leaves it open with a count of 0.
                if (actionMode == null) {
                    actionMode = getActivity().startActionMode(actionModeCallback);
                }

                Set<Integer> selected = adapter.selectedIds.keySet();
                int numSelected = selected.size();

                // The count fills the plural string, so with two ids selected getQuantityString
                // picks the plural form for 2.
                String title = getResources().getQuantityString(
                        R.plurals.num_selected, numSelected, numSelected);
                actionMode.setTitle(title);

                return true;
            }
        });

		// Prepare the loader. Either re-connect with an existing one,
		// or start a new one.
		getActivity().getSupportLoaderManager().initLoader(loaderId, null, this);
	}

	@Override
	public void onDestroyView() {
		// The dialog is dismissed before the view hierarchy is torn down.
		dismissDialog();

		super.onDestroyView();
	}

	@Override
	public void onPrepareOptionsMenu(Menu aMenu) {
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fragment_account, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int id = menuItem.getItemId();
		if (id == android.R.id.home) {
            finishActivity();
            return true;
        }
        if (id == R.id.menu_add) {
            startAddAccount();
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
	}

    private void finishActivity() {
        getActivity().finish();
    }

    private void startAddAccount() {
        // The count decides whether adding another account needs a purchase.
        int numAccounts = MailProvider.Accounts.countVisibleAccounts(getActivity());
        IapManager iapManager = new IapManager(getActivity().getApplicationContext());

        // The first account is always allowed: with 0 accounts this goes straight to
        // AccountTypeActivity, while with 1 or more it shows the multiple-accounts purchase dialog
        // unless isColorUnlocked(1) returns true.
        if (numAccounts >= 1 && !iapManager.isColorUnlocked(1)) {
            iapManager.showPurchaseDialog(getActivity(), AppConstants.skuMultipleAccounts);
        }
        else {
            IntentHelper.startActivity(getActivity(), AccountTypeActivity.class);
        }
    }

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Offset listview position to get cursor position
		int listViewPadding = l.getHeaderViewsCount();
		// The same header offset as the long-press: position 1 becomes cursor row 0.
		int cursorPosition = position - listViewPadding;

		// The list is visible only after a load with a non-empty cursor, so a tapped row always
		// has a cursor here.
		Cursor c = adapter.getCursor();
		c.moveToPosition(cursorPosition);
		int accountId = c.getInt(c.getColumnIndex("_id"));

        Bundle bundle = new Bundle();
        // The edit screen receives the row's _id under "account_id".
        bundle.putInt("account_id", accountId);
        IntentHelper.startActivityWithExtras(getActivity(), AccountEditActivity.class, bundle);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id,
			Bundle args) {
		Log.i(TAG, "onCreateLoader: Loading");
		// A null projection returns every column; the hidden=0 selection keeps hidden accounts out
		// of the list.
		CursorLoader loader = new CursorLoader(getActivity(),
				MailProvider.accountUri, null,
				"hidden=0", null, null);

		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader,
			Cursor data) {
		Log.i(TAG, "onLoadFinished(): Finishing");
		// swapCursor leaves the previous cursor open because the loader owns it and closes it
		// itself.
		adapter.swapCursor(data);

		// Show the list only when there are accounts.
		if (data != null && data.getCount() > 0) {
			getListView().setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
		} else {
			getListView().setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		Log.i(TAG, "onLoadFinished(): reset");
		// The adapter drops its reference before the loader closes the cursor.
		adapter.swapCursor(null);
	}

    public class AccountAdapter extends CursorAdapter {
		/**
		 * The map is used as a set of selected account ids: each value is 1 and only the keys are
		 * read. It is public because the fragment and the ActionMode callback read it too.
		 */
		public final Hashtable<Integer, Integer> selectedIds;

		public AccountAdapter(Context aContext) {
			// The cursor starts as null and flags 0 registers no auto-requery observer; new data
			// arrives only through swapCursor from the loader.
			super(aContext, null, 0);
			selectedIds = new Hashtable<Integer, Integer>();
		}

		@Override
		public void bindView(View aView, Context aContext, Cursor aCursor) {
            TextView txtDescription = (TextView) aView.findViewById(R.id.txt);
			txtDescription.setText(aCursor.getString(aCursor
					.getColumnIndex("description")));

			int accountId = aCursor.getInt(aCursor.getColumnIndex("_id"));

			// Checked state is derived from selectedIds on every bind, so recycled row views never
			// carry another account's check mark.
			boolean isChecked = selectedIds.containsKey(accountId);

			// The cast requires the root view of row_text_checked to be a CheckedTextRow.
			CheckedTextRow chkRow = (CheckedTextRow) aView;
			chkRow.setChecked(isChecked);

			// The drawable state is refreshed so the checked-state drawable redraws immediately.
			aView.refreshDrawableState();
		}

		@Override
	    public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
	                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			return inflater.inflate(R.layout.row_text_checked, parent, false);
		}

		public void toggleSelection(int accountId) {
			if (selectedIds.containsKey(accountId) == false) {
				selectedIds.put(accountId, 1);
			} else {
				selectedIds.remove(accountId);
			}

			// Visible rows are rebound so their check marks follow the new selection.
			notifyDataSetChanged();
		}
	}

    private void dismissDialog() {
		if (dialog != null) {
			try {
				dialog.dismiss();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

    /**
     * Drives the contextual mode started by a long-press: it inflates its menu, runs deletion, and
     * resets the selection when the mode ends.
     */
    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.context_history, menu);
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// The field is cleared only when it still refers to the mode being destroyed.
			if (actionMode == mode) {
				actionMode = null;
			}

			// The selection is emptied however the mode ends, whether by finish after a delete, by
			// another item, or by back.
			adapter.selectedIds.clear();

			// Force it to redraw
			adapter.notifyDataSetChanged();

			Log.i(TAG, "destroyed");
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			int id = item.getItemId();

			if (id == R.id.menu_delete) {
				Log.i(TAG, "delete");
				deleteSelectedAccounts();
				return true;
			} else {
				// Any item other than delete simply ends the mode, which also clears the
				// selection.
				mode.finish();
			}

			return false;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			adapter.notifyDataSetChanged();

			// Returning false reports that the menu itself was not changed; only the rows are
			// redrawn.
			return false;
		}

		private void deleteSelectedAccounts() {
			// keySet is a live view of the selection map; the loop below does not alter it, and it
			// is cleared only later when actionMode.finish() runs.
			Set<Integer> selectedIds = adapter.selectedIds.keySet();
			
			if (selectedIds.isEmpty()) {
				Log.i(TAG, "nothing selected to delete");
				return;
			}

			for (int accountId : selectedIds) {
				ContentResolver resolver = getActivity()
						.getContentResolver();

				// Each account is removed in three steps, keyed by its id: the account row by _id,
				// then its folders by account_id, then the EWS row.
				int totalDeleted = resolver.delete(
						MailProvider.accountUri, "_id=?",
						new String[] { Integer.toString(accountId) });

				// A failed delete is only logged; the loop goes on to the next step and the next
				// account.
				if (totalDeleted <= 0) {
					Log.e(TAG, "delete failed: " + accountId);
				}

				totalDeleted = resolver.delete(
						MailProvider.folderUri,
						"account_id=?",
						new String[] { Integer.toString(accountId) });

				if (totalDeleted <= 0) {
					Log.e(TAG, "delete failed: " + accountId);
				}

				// Delete the EWS row too. It may not exist, so the result is not checked.
				resolver.delete(MailProvider.ewsUri, "_id=?",
                        new String[] { Integer.toString(accountId) });
			}

			// Tell user it was successful and then tell the service the
			// accounts changed
            IntentHelper.showToast(getActivity(), getString(R.string.deleted), Toast.LENGTH_SHORT);
			// finish triggers onDestroyActionMode, which clears selectedIds, so it must come after
			// the loop that iterates that set.
			actionMode.finish();

			// The explicit component sends the account-change action only to
			// MailAppServiceStarter.
			Intent intent = new Intent();
			intent.setAction(AppConstants.actionAccountChange);
			intent.setComponent(new ComponentName(getActivity(),
					MailAppServiceStarter.class));
            getActivity().sendBroadcast(intent);
		}
	};
}
