package com.pelvofen.mailapplib.dialog;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obtetra.intent.IntentHelper;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.activity.CannedActivity;
import com.pelvofen.mailapplib.base.AdDialogFragment;
import com.pelvofen.mailapplib.provider.MailProvider;

import org.jsoup.Jsoup;

public class CannedDialog extends AdDialogFragment implements android.support.v4.app.LoaderManager.LoaderCallbacks<Cursor> {
	private static final String TAG = "CannedDialog";
	private static final String[] PROJECTION = null;
	private static final int LOADER_ID = CannedDialog.class.hashCode();

	public interface Listener {
		public void onCancel(android.support.v4.app.DialogFragment dialog);
		public void onSelect(android.support.v4.app.DialogFragment dialog, String cannedMsg);
	}

	public static CannedDialog newInstance(Listener listener) {
		CannedDialog dialog = new CannedDialog();
		dialog.listener = listener;
		return dialog;
	}
	private Listener listener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int style = 0, theme = 0;
		setStyle(style, theme);

		adapter = new CannedAdapter(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.dialog_canned, container, false);
		Window w = getDialog().getWindow();
		if (w != null) {
			w.requestFeature(Window.FEATURE_NO_TITLE);
			w.setBackgroundDrawableResource(R.drawable.dark_bg);
		}

		listView = (ListView) v.findViewById(R.id.lst);
		listView.setSelector(android.R.color.transparent);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
				Cursor c = adapter.getCursor();
				if (c == null) {
					return;
				}

				if (listener != null) {
					c.moveToPosition(pos);
					String msg = c.getString(c.getColumnIndex("message"));
					listener.onSelect(CannedDialog.this, msg);
				}
			}
		});

		Button btnCancel = (Button) v.findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener == null) {
					Log.w(TAG, "no listener");
					try {
						dismiss();
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					return;
				}
				listener.onCancel(CannedDialog.this);
			}
		});

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		listView.setAdapter(adapter);
		getActivity().getSupportLoaderManager().initLoader(LOADER_ID, null, this);
	}

	@Override
	public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Log.i(TAG, "onCreateLoader: Loading");

		return new android.support.v4.content.CursorLoader(getActivity(),
				MailProvider.cannedUri,
				PROJECTION,
				null,
				null,
				null);
	}

	@Override
	public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor cursor) {
		Log.i(TAG, "onLoadFinished(): Finishing");
		if (cursor != null) {
			if (cursor.getCount() == 0) {
				IntentHelper.startActivity(getActivity(), CannedActivity.class);
			}
		}
		adapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
		Log.i(TAG, "onLoadFinished(): reset");
		adapter.swapCursor(null);
	}

	public class CannedAdapter extends CursorAdapter {
		public CannedAdapter(Context ctx) {
			super(ctx, null, 0);
		}

		@Override
		public void bindView(View v, Context ctx, Cursor c) {
			TextView textView = (TextView) v.findViewById(R.id.txt);
			String message = c.getString(c.getColumnIndex("message"));
			String message2 = Jsoup.parse(message).text();
			textView.setText(message2);

			textView.setMaxLines(1);
		}

		@Override
		public View newView(Context ctx, Cursor c, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(ctx.LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(R.layout.row_text, parent, false);
			return v;
		}
	}

	private CannedAdapter adapter;
	private ListView listView;
}
