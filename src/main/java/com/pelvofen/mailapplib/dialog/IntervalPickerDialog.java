package com.pelvofen.mailapplib.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelvofen.mailapplib.NotificationHelper;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.base.AdDialogFragment;

/**
 * Interval selection dialog for the push connection settings; returns milliseconds.
 */
public class IntervalPickerDialog extends AdDialogFragment {
	private static final String TAG = "com.pelvofen.mailapplib.dialog.IntervalPickerDialog";

	private static final int[] INTERVALS = new int[] {
		60000, 120000, 300000, 600000, 900000, 1200000, 1800000 };

	public interface OnIntervalSelectedListener {
		void onIntervalSelected(DialogFragment dialog, int interval);
		void onCancelled(DialogFragment dialog);
	}

	private OnIntervalSelectedListener listener;

	public void setListener(OnIntervalSelectedListener listener) {
		this.listener = listener;
	}

	public static IntervalPickerDialog newInstance(OnIntervalSelectedListener listener) {
		IntervalPickerDialog f = new IntervalPickerDialog();
		f.listener = listener;
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(0, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_list, container, false);
		getDialog().setTitle(R.string.dialog_interval_title);

		String[] labels = new String[INTERVALS.length];
		for (int i = 0; i < INTERVALS.length; i++) {
			labels[i] = NotificationHelper.formatIntervalLabel(INTERVALS[i]);
		}

		ListView listView = (ListView) view.findViewById(R.id.lst);
		listView.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.row_text, R.id.txt, labels));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if (null == listener) {
					Log.e(TAG, "no listener");
					return;
				}
				listener.onIntervalSelected(IntervalPickerDialog.this, INTERVALS[position]);
			}
		});

		view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null == listener) {
					Log.w(TAG, "no listener");
					dismiss();
				} else {
					listener.onCancelled(IntervalPickerDialog.this);
				}
			}
		});

		return view;
	}
}
