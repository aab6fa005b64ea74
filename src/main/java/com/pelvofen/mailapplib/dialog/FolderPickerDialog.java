package com.pelvofen.mailapplib.dialog;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.adapter.AccountCursorAdapter;
import com.pelvofen.mailapplib.base.AdDialogFragment;
import com.pelvofen.mailapplib.provider.MailProvider;

/**
 * Picks one of the folders of the account given in the argument "account_id".
 */
public class FolderPickerDialog extends AdDialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	private static final String TAG = "com.pelvofen.mailapplib.dialog.FolderPickerDialog";

	private static final int LOADER_ID = FolderPickerDialog.class.hashCode();

	public interface Listener {
		void onFolderSelected(DialogFragment dialog, int folderId, String folderFullName);
		void onCancelled(DialogFragment dialog);
	}

	private Listener listener;
	private ListView listView;
	private AccountCursorAdapter adapter;

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public static FolderPickerDialog newInstance(Listener listener) {
		FolderPickerDialog f = new FolderPickerDialog();
		f.listener = listener;
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(0, 0);
		adapter = new AccountCursorAdapter(getActivity(), null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_list, container, false);
		getDialog().setTitle(R.string.dialog_folder_title);

		listView = (ListView) view.findViewById(R.id.lst);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if (null == listener) {
					Log.e(TAG, "no listener");
					return;
				}
				Cursor c = adapter.getCursor();
				c.moveToPosition(position);
				listener.onFolderSelected(FolderPickerDialog.this, c.getInt(c.getColumnIndex("_id")),
						c.getString(c.getColumnIndex("name")));
			}
		});

		view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null == listener) {
					Log.w(TAG, "no listener");
					dismiss();
				} else {
					listener.onCancelled(FolderPickerDialog.this);
				}
			}
		});

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		listView.setAdapter(adapter);
		getLoaderManager().initLoader(LOADER_ID, getArguments(), this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CursorLoader(getActivity(), MailProvider.folderUri,
			new String[] { "_id", "name" }, "account_id=?",
			new String[] { Integer.toString(args.getInt("account_id")) }, "name ASC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
		adapter.swapCursor(c);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}
}
