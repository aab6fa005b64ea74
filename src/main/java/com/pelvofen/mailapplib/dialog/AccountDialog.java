package com.pelvofen.mailapplib.dialog;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.a.d;
import android.support.v4.a.e;
import android.support.v4.app.h;
import android.support.v4.app.z;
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

public class AccountDialog extends AdDialogFragment implements z.a<Cursor> {

	private static final String	TAG	= "com.pelvofen.mailapplib.d.ai";

	public interface AccountListener {

		void onAccountSelected(h fragment, int accountId);
		void onCancel(h fragment);

	}

	private AccountListener	listener;

	public void setListener(AccountListener listener) {
		this.listener = listener;
	}

	public static AccountDialog newInstance(AccountListener listener) {
		AccountDialog	f	= new AccountDialog();
		f.listener = listener;
		return f;
	}

	private static final int	loaderId	= AccountFragment.class.hashCode();

	private int						excludeId	= 0;
	private ListView				listView;
	private AccountCursorAdapter	adapter;

	@Override
	public void a_(Bundle savedInstanceState) {
		super.a_(savedInstanceState);
		a(0, 0);
		excludeId = k().getInt("exclude_id");
		adapter = new AccountCursorAdapter(o(), null);
	}


	@Override
	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View	view	= inflater.inflate(R.layout.dialog_list, container, false);

		c().setTitle(R.string.dialog_profile_title);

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
						b();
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
	public void d(Bundle savedInstanceState) {
		super.d(savedInstanceState);

		listView.setAdapter(adapter);

		o().h().a(loaderId, null, this);
	}

	@Override
	public e<Cursor> a(int id, Bundle args) {
		Log.i(TAG, "onCreateLoader: Loading");
		// All profiles except the excluded one
		e<Cursor>	loader	= new d(
			o(),
			MailProvider.profileUri,
			new String[] { "_id", "name" },
			"_id!=?",
			new String[] { Integer.toString(excludeId) },
			null);
		return loader;
	}

	@Override
	public void a(e<Cursor> loader, Cursor c) {
		Log.i(TAG, "onLoadFinished(): Finishing");
		adapter.swapCursor(c);
	}

	@Override
	public void a(e<Cursor> loader) {
		// Here we just need to stop using this data
		Log.i(TAG, "onLoadFinished(): reset");
		adapter.swapCursor(null);
	}

}
