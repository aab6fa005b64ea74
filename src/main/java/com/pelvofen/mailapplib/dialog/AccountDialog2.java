/*
 * Lists accounts that are not hidden from the mail provider and reports the tapped row's
 * description column to an AccountListener as the account name. The adapter is made in onCreate
 * with no cursor and attached to the list in onActivityCreated. A CursorLoader then feeds it
 * through the LoaderCallbacks methods: onLoadFinished swaps in each new cursor and onLoaderReset
 * swaps it out. Row taps read straight from whatever cursor the adapter holds at that moment.
 */
package com.pelvofen.mailapplib.dialog;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;

import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.adapter.AccountCursorAdapter;
import com.pelvofen.mailapplib.base.AdDialogFragment;
import com.pelvofen.mailapplib.provider.MailProvider;

/**
 * Account selection dialog.
 */
public class AccountDialog2 extends AdDialogFragment implements android.support.v4.app.LoaderManager.LoaderCallbacks<Cursor> {
	private static final String TAG = "AccountDialog2";
	
	/**
	 * The loader ID is this class's hash code. initLoader reuses a loader already registered under
	 * this ID rather than starting a new query.
	 */
	private static final int LOADER_ID = AccountDialog2.class.hashCode();
    /**
     * Only the row id and description are read. CursorAdapter needs the _id column to be present.
     */
    private static final String[] PROJECTION = new String[] {
    	BaseColumns._ID,
        "description",
    };
    
	private AccountListener	listener;
	private ListView listView;
	private AccountCursorAdapter adapter;
	
	public interface AccountListener {
		void onAccountSelected(DialogFragment dialog, String accountName);
		void onCancel(DialogFragment dialog);
	}

	public void setListener(AccountListener listener) {
		this.listener = listener;
	}
	
	public static AccountDialog2 newInstance(AccountListener listener) {
		AccountDialog2 f = new AccountDialog2();
		f.listener = listener;
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(0, 0);
		// Starts with a null cursor, so the list is empty until the loader delivers.
		adapter = new AccountCursorAdapter(getActivity(), null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.dialog_list, container, false);
		getDialog().setTitle(R.string.dialog_account_title);
		
		listView = (ListView) rootView.findViewById(R.id.lst);
		// A transparent selector means tapped rows show no highlight.
		listView.setSelector(android.R.color.transparent);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A tap before the first load finds a null cursor and is ignored. Otherwise the
				// cursor moves to the tapped position, which matches the adapter's row order, and
				// description is read by column name.
				Cursor cursor = adapter.getCursor();
				if (cursor != null && listener != null) {
					cursor.moveToPosition(position);
					String accountName = cursor.getString(cursor.getColumnIndex("description"));
					listener.onAccountSelected(AccountDialog2.this, accountName);
				}
			}
		});
		
		((Button) rootView.findViewById(R.id.btn_cancel)).setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	if (listener == null) {
		    		Log.w(TAG, "no listener");
		    		try {
		    			dismiss();
		    		} catch (Exception e) {
		    			e.printStackTrace();
		    		}
		    	} else {
		    		listener.onCancel(AccountDialog2.this);
		    	}
		    }
		});
		
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Attached here, after onCreateView has set listView and before the loader starts, so
		// delivered rows have a list to appear in.
		listView.setAdapter(adapter);
		// Uses the activity's loader manager, so the loader is tied to the activity, and its
		// callbacks go to this fragment instance.
		getActivity().getSupportLoaderManager().initLoader(LOADER_ID, null, this);
	}

	@Override
	public Loader<Cursor>
	onCreateLoader(int id, Bundle args) {
		Log.i(TAG, "onCreateLoader: Loading");
		// The selection hidden=0 keeps hidden accounts out. No selection arguments or sort order
		// are given, so the row order is whatever the provider returns.
		return new CursorLoader(getActivity(), MailProvider.accountUri,
			PROJECTION, "hidden=0", null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
		Log.i(TAG, "onLoadFinished(): Finishing");
		// swapCursor, unlike changeCursor, does not close the old cursor. The loader manages
		// closing it.
		adapter.swapCursor(c);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		Log.i(TAG, "onLoadFinished(): reset");
		// Drops the cursor the loader is about to close, so the list stops reading it.
		adapter.swapCursor(null);
	}
}
