/*
 * Offers three vibration patterns and reports each as an index: 0 short, 1 long, 2 short-short.
 * The view and handlers are set up in onCreateView, and the listener is the only state kept. A
 * pattern press with no listener does nothing, and the only press that closes the dialog is cancel
 * with no listener.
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

public class VibrationPatternDialog extends AdDialogFragment {

	private static final String	TAG	= "VibrationPatternDialog";

	public interface VibrationPatternListener {

		/**
		 * The int is a position among the buttons below, not a duration or a pattern of timings.
		 */
		void onVibrationPatternSelected(DialogFragment fragment, int vibrationPatternIndex);
		void onCancel(DialogFragment fragment);

	}

	/**
	 * Kept only in this field, so setListener must supply it again after recreation.
	 */
	private VibrationPatternListener	listener;

	public void setListener(VibrationPatternListener listener) {
		this.listener = listener;
	}

	public static VibrationPatternDialog newInstance(VibrationPatternListener listener) {
		VibrationPatternDialog	f	= new VibrationPatternDialog();
		f.listener = listener;
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Normal dialog style with the default theme, so the title set below is shown.
		setStyle(0, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View	view	= inflater.inflate(R.layout.dialog_pebble_vibration, container, false);

		getDialog().setTitle(R.string.vibration_pattern);

		Button	button	= (Button)view.findViewById(R.id.btn_short);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null != listener) {
					// Index 0 matches the first button; long and short-short follow as 1 and 2.
					listener.onVibrationPatternSelected(VibrationPatternDialog.this, 0);
				}
			}
		});

		button	= (Button)view.findViewById(R.id.btn_long);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null != listener) {
					listener.onVibrationPatternSelected(VibrationPatternDialog.this, 1);
				}
			}
		});

		button	= (Button)view.findViewById(R.id.btn_short_short);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null != listener) {
					listener.onVibrationPatternSelected(VibrationPatternDialog.this, 2);
				}
			}
		});

		button	= (Button)view.findViewById(R.id.btn_cancel);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no listener the dialog dismisses itself, and any exception from dismiss is
				// printed rather than thrown.
				if (null == listener) {
					Log.w(TAG, "no listener");
					try {
						dismiss();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} else {
					listener.onCancel(VibrationPatternDialog.this);
				}
			}
		});

		return view;
	}

}
