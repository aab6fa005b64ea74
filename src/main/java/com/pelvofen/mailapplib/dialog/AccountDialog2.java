package com.pelvofen.mailapplib.dialog;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.a.d;
import android.support.v4.a.e;
import android.support.v4.app.h;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.base.AdDialogFragment;
import com.pelvofen.mailapplib.provider.MailProvider;

/**
 * Account selection dialog.
 */
public class AccountDialog2 extends AdDialogFragment implements android.support.v4.app.z.a<Cursor> {
	private static final String TAG = "com.pelvofen.mailapplib.d.c";
	
	private static final int LOADER_ID = AccountDialog2.class.hashCode();
    private static final String[] PROJECTION = new String[] {
    	BaseColumns._ID,
        "description",
    };
    
	private AccountListener	listener;
	private ListView listView;
	private AccountAdapter adapter;
	
	public interface AccountListener {
		void onAccountSelected(h dialog, String accountName);
		void onCancel(h dialog);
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
	public void a_(Bundle savedInstanceState) {
		super.a_(savedInstanceState);
		a(0, 0);
		adapter = new AccountAdapter(o());
	}

	@Override
	public View a(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.dialog_list, container, false);
		c().setTitle(R.string.dialog_account_title);
		
		listView = (ListView) rootView.findViewById(R.id.lst);
		listView.setSelector(android.R.color.transparent);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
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
		    			b();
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
	public void d(Bundle savedInstanceState) {
		super.d(savedInstanceState);
		listView.setAdapter(adapter);
		o().h().a(LOADER_ID, null, this);
	}

	@Override
	public e<Cursor>
	a(int id, Bundle args) {
		Log.i(TAG, "onCreateLoader: Loading");
		return new d(o(), MailProvider.accountUri,
			PROJECTION, "hidden=0", null, null);
	}

	@Override
	public void a(e<Cursor> loader, Cursor c) {
		Log.i(TAG, "onLoadFinished(): Finishing");
		adapter.swapCursor(c);
	}

	@Override
	public void a(e<Cursor> loader) {
		Log.i(TAG, "onLoadFinished(): reset");
		adapter.swapCursor(null);
	}

	public class AccountAdapter extends CursorAdapter {
		public AccountAdapter(Context context) {
			super(context, null, 0);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView title = (TextView) view.findViewById(R.id.txt);
			title.setText(cursor.getString(cursor.getColumnIndex("description")));
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			return	inflater.inflate(R.layout.row_text, parent, false);
		}
	}	
}
