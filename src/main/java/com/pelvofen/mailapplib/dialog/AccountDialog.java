/*
 * Shows the stored profiles, leaving out the one whose id is passed under "exclude_id", and
 * reports the tapped profile's "_id" to an AccountListener. The rows come from a CursorLoader that
 * starts once the activity exists. Its cursor goes to the adapter, and item clicks read that same
 * cursor at the clicked position. Neither a selection nor a cancel with a listener dismisses the
 * dialog here; only a cancel with no listener closes it.
 */
package com.pelvofen.mailapplib.dialog;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.adapter.AccountCursorAdapter;
import com.pelvofen.mailapplib.base.AdDialogFragment;
import com.pelvofen.mailapplib.fragment.AccountFragment;
import com.pelvofen.mailapplib.provider.MailProvider;

public class AccountDialog extends AdDialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	private static final String	TAG	= "AccountDialog";

	/**
	 * Callbacks for the host: the chosen profile id, or a press of the cancel button.
	 */
	public interface AccountListener {

		void onAccountSelected(DialogFragment fragment, int accountId);
		void onCancel(DialogFragment fragment);

	}

	/**
	 * Held only in this field and not in arguments or saved state, so setListener must supply it
	 * again if the fragment is recreated.
	 */
	private AccountListener	listener;

	public void setListener(AccountListener listener) {
		this.listener = listener;
	}

	public static AccountDialog newInstance(AccountListener listener) {
		AccountDialog	f	= new AccountDialog();
		f.listener = listener;
		return f;
	}

	/**
	 * Every instance uses one loader id, so initLoader on the fragment's loader manager reuses an
	 * existing loader with this id rather than creating another.
	 */
	private static final int	loaderId	= AccountFragment.class.hashCode();

	private int						excludeId	= 0;
	private ListView				listView;
	private AccountCursorAdapter	adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(0, 0);
		// Arguments must be set before onCreate because getArguments() is dereferenced directly. A
		// missing "exclude_id" reads as 0, which then becomes the id filtered out.
		excludeId = getArguments().getInt("exclude_id");
		// Starts with no cursor; rows appear only after onLoadFinished swaps one in.
		adapter = new AccountCursorAdapter(getActivity(), null);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View	view	= inflater.inflate(R.layout.dialog_list, container, false);

		getDialog().setTitle(R.string.dialog_profile_title);

		listView = (ListView)view.findViewById(R.id.lst);
		listView.setSelector(android.R.color.transparent);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if (null == listener) {
					Log.e(TAG, "no listener");
					return;
				}
				Cursor	c	= adapter.getCursor();
				if (null == c) {
					Log.e(TAG, "no data");
					return;
				}
				// List positions match cursor rows one to one because the adapter is backed by
				// this same cursor, so position 2 reads the third profile.
				c.moveToPosition(position);
				int	value	= c.getInt(c.getColumnIndex("_id"));

				listener.onAccountSelected(AccountDialog.this, value);
			}
		});

		Button	button	= (Button)view.findViewById(R.id.btn_cancel);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null == listener) {
					Log.w(TAG, "no listener");
					try {
						dismiss();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} else {
					listener.onCancel(AccountDialog.this);
				}
			}
		});

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The adapter is attached before the loader starts, so the first swapCursor has a list to
		// fill.
		listView.setAdapter(adapter);

		getLoaderManager().initLoader(loaderId, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Log.i(TAG, "onCreateLoader: Loading");
		// All profiles except the excluded one
		Loader<Cursor>	loader	= new CursorLoader(
			getActivity(),
			MailProvider.profileUri,
			new String[] { "_id", "name" },
			"_id!=?",
			new String[] { Integer.toString(excludeId) },
			null);
		// The selection argument binds excludeId as text. For excludeId 5 the query keeps every
		// profile whose _id is not 5, in the provider's default order since no sort is given.
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
		Log.i(TAG, "onLoadFinished(): Finishing");
		// swapCursor leaves the old cursor open, and the loader that owns it handles closing it.
		adapter.swapCursor(c);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Here we just need to stop using this data
		Log.i(TAG, "onLoadFinished(): reset");
		adapter.swapCursor(null);
	}

}
