package com.pelvofen.mailapplib.dialog;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.base.AdDialogFragment;
import com.pelvofen.mailapplib.provider.MailProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CheckIntervalDialog extends AdDialogFragment {
	private static final String TAG = "CheckIntervalDialog";

	public interface Listener {
		public void onCancel(android.support.v4.app.DialogFragment dialog);
		public void onSelect(android.support.v4.app.DialogFragment dialog, int interval);
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}
	private Listener listener;

	public static CheckIntervalDialog newInstance(Listener listener) {
		CheckIntervalDialog dialog = new CheckIntervalDialog();
		dialog.listener = listener;
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int style = 0, theme = 0;
		setStyle(style, theme);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_check_interval, container, false);
		getDialog().setTitle(R.string.dialog_check_interval_title);
		
		Bundle args = getArguments();
		int type = args.getInt("type");

		ListView listView = (ListView) v.findViewById(R.id.lst);
		listView.setSelector(android.R.color.transparent);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
				String item = adapter.getItem(position);
				int interval = MailProvider.Accounts.CheckIntervals.parseCheckInterval(getActivity(), item);
				listener.onSelect(CheckIntervalDialog.this, interval);
			}
		});

		String[] labels = getResources().getStringArray(R.array.check_interval);
		ArrayList<String> listLabels = new ArrayList<>(Arrays.asList(labels));

		if (type == 3 || type == 2) {
			listLabels.remove(0);
		}

		adapter = new IntervalAdapter(getActivity(), listLabels);
		listView.setAdapter(adapter);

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
				listener.onCancel(CheckIntervalDialog.this);
			}
		});
		return v;
	}

	private IntervalAdapter adapter;

	class IntervalAdapter extends ArrayAdapter<String> {
		public IntervalAdapter(Context ctx, List<String> items) {
			super(ctx, 0, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.row_text_icon, null);
			}

			TextView txt = (TextView) convertView.findViewById(R.id.txt);
			String item = getItem(position);
			txt.setText(item);

			// battery warning
			ImageView imgIcon = (ImageView)convertView.findViewById(R.id.img_icon);
			if (item != null && item.contains(CheckIntervalDialog.this.getString(R.string.seconds))) {
				imgIcon.setVisibility(View.VISIBLE);
				imgIcon.setImageResource(R.drawable.ic_batter_low);
			}
			else {
				imgIcon.setVisibility(View.GONE);
			}


			// set row height
			float density = getContext().getResources().getDisplayMetrics().density;
			int height = (int)(45 * density + 0.5f);
			convertView.setMinimumHeight(height);

			return convertView;
		}
	}
}
