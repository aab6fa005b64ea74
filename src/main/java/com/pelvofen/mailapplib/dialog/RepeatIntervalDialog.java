/*
 * Reports a repeat interval in milliseconds from four fixed choices, or -1 for continuous, to a
 * RepeatIntervalListener. The values are hard-coded in each button's handler, and the dialog keeps
 * no state beyond the listener. Choice buttons log an error and do nothing without a listener.
 * Cancel without a listener dismisses the dialog itself.
 */
package com.pelvofen.mailapplib.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.base.AdDialogFragment;

public class RepeatIntervalDialog extends AdDialogFragment {

	private static final String	TAG	= "RepeatIntervalDialog";

	/**
	 * Callbacks for the host: the chosen interval in milliseconds, or cancel.
	 */
	public interface RepeatIntervalListener {

		void onRepeatIntervalSelected(DialogFragment fragment, int repeatInterval);
		void onCancel(DialogFragment fragment);

	}

	/**
	 * Kept only in this field, so setListener must supply it again after recreation.
	 */
	private RepeatIntervalListener	listener;

	public void setListener(RepeatIntervalListener listener) {
		this.listener = listener;
	}

	public static RepeatIntervalDialog newInstance(RepeatIntervalListener listener) {
		RepeatIntervalDialog	f	= new RepeatIntervalDialog();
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
		View	view	= inflater.inflate(R.layout.dialog_repeat_interval, container, false);

		getDialog().setTitle(R.string.dialog_repeat_interval_title);

		Button	button	= (Button)view.findViewById(R.id.btn_one_minute);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null == listener) {
					Log.e(TAG, "no listener");
					return;
				}
				// 60 * 1000 = 60000 ms, one minute; the next button sends 120 * 1000 = 120000 ms.
				listener.onRepeatIntervalSelected(RepeatIntervalDialog.this, 60 * 1000);
			}
		});

		button	= (Button)view.findViewById(R.id.btn_two_minutes);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null == listener) {
					Log.e(TAG, "no listener");
					return;
				}
				listener.onRepeatIntervalSelected(RepeatIntervalDialog.this, 120 * 1000);
			}
		});

		button	= (Button)view.findViewById(R.id.btn_five_minutes);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null == listener) {
					Log.e(TAG, "no listener");
					return;
				}
				// 5 * 60 * 1000 = 300000 ms, and the ten-minute button sends 600000 ms, both well
				// within int range.
				listener.onRepeatIntervalSelected(RepeatIntervalDialog.this, 5 * 60 * 1000);
			}
		});

		button	= (Button)view.findViewById(R.id.btn_ten_minutes);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null == listener) {
					Log.e(TAG, "no listener");
					return;
				}
				listener.onRepeatIntervalSelected(RepeatIntervalDialog.this, 10 * 60 * 1000);
			}
		});

		button	= (Button)view.findViewById(R.id.btn_continuous);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null == listener) {
					Log.e(TAG, "no listener");
					return;
				}
				// -1 marks continuous repetition rather than a duration.
				listener.onRepeatIntervalSelected(RepeatIntervalDialog.this, -1);
			}
		});

		button	= (Button)view.findViewById(R.id.btn_cancel);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no listener the dialog closes itself and prints any exception from dismiss.
				if (null == listener) {
					Log.w(TAG, "no listener");
					try {
						dismiss();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} else {
					listener.onCancel(RepeatIntervalDialog.this);
				}
			}
		});

		return view;
	}

}
