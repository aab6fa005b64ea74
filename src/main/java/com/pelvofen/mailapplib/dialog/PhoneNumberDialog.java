/*
 * Lets the user pick one of a contact's phone numbers, queried from the contacts provider with the
 * "contact_id" argument. onLoadFinished acts on the row count. With no rows it shows a toast and
 * reports null. With one row it reports that number at once without showing a list. With several
 * rows it fills the list so a click reports the chosen number. The loader lives in the activity's
 * loader manager, so each new dialog restarts it and onDestroy stops it.
 */
package com.pelvofen.mailapplib.dialog;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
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
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obtetra.intent.IntentHelper;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.base.AdDialogFragment;

public class PhoneNumberDialog extends AdDialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	private static final String	TAG					= "PhoneNumberDialog";

	/**
	 * The class hash code serves as the loader id in the activity-wide loader manager, so all
	 * instances share one loader slot.
	 */
	private static final int	loaderId			= PhoneNumberDialog.class.hashCode();
	/**
	 * A null projection asks the provider for all columns, which include the Phone.NUMBER column
	 * read below.
	 */
	private static final String[]	projection	= null;

	public interface PhoneNumberListener {

		void onPhoneNumberSelected(DialogFragment fragment, String phoneNumber);
		void onCancel(DialogFragment fragment);

	}

	/**
	 * Kept only in this field and not restored after recreation, so setListener must supply it
	 * again.
	 */
	private PhoneNumberListener	listener;

	public void setListener(PhoneNumberListener listener) {
		this.listener = listener;
	}

	public static PhoneNumberDialog newInstance(PhoneNumberListener listener) {
		PhoneNumberDialog	f	= new PhoneNumberDialog();
		f.listener = listener;
		return f;
	}

	private ListView	listView;
	private int			contactId;
	private PhoneNumberDialog.PhoneNumberAdapter	adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(0, 0);
		// Arguments must be present here; an absent "contact_id" reads as 0.
		contactId = getArguments().getInt("contact_id");
		adapter = new PhoneNumberAdapter(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View	view	= inflater.inflate(R.layout.dialog_list, container, false);

		getDialog().setTitle(R.string.choose_phone_number);

		listView = (ListView)view.findViewById(R.id.lst);
		listView.setSelector(android.R.color.transparent);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Cursor	c	= adapter.getCursor();
				// A click that comes before any data, or when no listener is set, is ignored
				// without a log.
				if (null != c && null != listener) {
					c.moveToPosition(position);
					String	number	= c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					listener.onPhoneNumberSelected(PhoneNumberDialog.this, number);
				}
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
					listener.onCancel(PhoneNumberDialog.this);
				}
			}
		});

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		listView.setAdapter(adapter);

		// The activity's loader manager outlives this fragment, so a loader from an earlier dialog
		// may still exist under the same id.
		LoaderManager		lm	= getActivity().getSupportLoaderManager();
		Loader		loader	= lm.getLoader(loaderId);

		if (loader != null) {
			// restartLoader runs onCreateLoader again, so the query uses this instance's contactId
			// and delivers results here. initLoader would reuse the old loader's data instead.
			lm.restartLoader(loaderId, null, this);
		} else {
			lm.initLoader(loaderId, null, this);
		}
	}

	@Override
	public void onDestroy() {
		LoaderManager	lm	= getActivity().getSupportLoaderManager();
		if (null != lm) {
			// Stops the shared loader so it stops loading once this dialog is gone.
			lm.getLoader(loaderId).stopLoading();
		}
		super.onDestroy();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Log.i(TAG, "onCreateLoader: Loading");
		// Matches phone rows by Phone.CONTACT_ID. For contactId 42 the bound argument is "42", and
		// no sort order is given.
		final String	selection	= ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?";
		final String[]	selectionArgs = new String[] {
			Integer.toString(contactId)
		};
		Loader<Cursor>	loader	= new CursorLoader(
			getActivity(),
			ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
			projection,
			selection,
			selectionArgs,
			null);
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
		Log.i(TAG, "onLoadFinished(): Finishing");
		// Example: a contact with three numbers gets a three-row list, while a contact with one
		// number never sees the list.
		if (null != c && c.getCount() != 0) {
			if (c.getCount() == 1) {
				// A single number is reported without asking
				c.moveToFirst();
				String	number	= c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				if (null != listener) {
					listener.onPhoneNumberSelected(this, number);
				}
			} else {
				// Only results with more than one row are shown, so the list stays empty in the
				// single-number case.
				adapter.swapCursor(c);
			}
		} else {
			// A null cursor is handled the same way as an empty one.
			IntentHelper.showToast(getActivity(), getString(R.string.no_phone_numbers), Toast.LENGTH_LONG);
			if (null != listener) {
				// A null number tells the listener that the contact has no phone number.
				listener.onPhoneNumberSelected(this, null);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Here we just need to stop using this data
		Log.i(TAG, "onLoadFinished(): reset");
		adapter.swapCursor(null);
	}

	/**
	 * Shows each cursor row as its number text in a row_text layout. It starts with no cursor, and
	 * flags 0 mean the adapter neither requeries nor registers a content observer itself.
	 */
	public class PhoneNumberAdapter extends CursorAdapter {

		public PhoneNumberAdapter(Context context) {
			super(context, null, 0);
		}

		@Override
		public void bindView(View view, Context context, Cursor c) {
			TextView	tv	= (TextView)view.findViewById(R.id.txt);
			tv.setText(c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
		}

		@Override
		public View newView(Context context, Cursor c, ViewGroup parent) {
			// "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE.
			LayoutInflater	inflater	= (LayoutInflater)context.getSystemService("layout_inflater"); //$NON-NLS-1$
			return inflater.inflate(R.layout.row_text, parent, false);
		}

	}
}
