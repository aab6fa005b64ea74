/*
 * Offers five pitch buttons and reports a fixed integer for the tapped one: -2 very low, -1 low, 0
 * normal, 1 high and 2 very high. onCreateView inflates and wires everything, and the dialog keeps
 * no state beyond the listener. A pitch press with no listener does nothing. The only press that
 * closes the dialog is cancel with no listener set.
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

public class PitchDialog extends AdDialogFragment {

	private static final String	TAG	= "PitchDialog";

	/**
	 * Callbacks for the host: the chosen pitch step, or cancel.
	 */
	public interface PitchListener {

		void onPitchSelected(DialogFragment fragment, int pitch);
		void onCancel(DialogFragment fragment);

	}

	/**
	 * Kept only in this field, so it is lost on recreation unless setListener runs again.
	 */
	private PitchListener	listener;

	public void setListener(PitchListener listener) {
		this.listener = listener;
	}

	public static PitchDialog newInstance(PitchListener listener) {
		PitchDialog	f	= new PitchDialog();
		f.listener = listener;
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Style 0 with theme 0 is the normal dialog style with the default theme, which keeps the
		// title set in onCreateView visible.
		setStyle(0, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View	view	= inflater.inflate(R.layout.dialog_pitch, container, false);

		getDialog().setTitle(R.string.tts_pitch);

		Button	button	= (Button)view.findViewById(R.id.btn_very_low);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null != listener) {
					// The five values are symmetric around 0 for normal; this button sends the
					// lowest step.
					listener.onPitchSelected(PitchDialog.this, -2);
				}
			}
		});

		button	= (Button)view.findViewById(R.id.btn_low);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null != listener) {
					listener.onPitchSelected(PitchDialog.this, -1);
				}
			}
		});

		button	= (Button)view.findViewById(R.id.btn_normal);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null != listener) {
					listener.onPitchSelected(PitchDialog.this, 0);
				}
			}
		});

		button	= (Button)view.findViewById(R.id.btn_high);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null != listener) {
					listener.onPitchSelected(PitchDialog.this, 1);
				}
			}
		});

		button	= (Button)view.findViewById(R.id.btn_very_high);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null != listener) {
					listener.onPitchSelected(PitchDialog.this, 2);
				}
			}
		});

		button	= (Button)view.findViewById(R.id.btn_cancel);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no listener the dialog closes itself. Any exception from dismiss is printed
				// rather than thrown.
				if (null == listener) {
					Log.w(TAG, "no listener");
					try {
						dismiss();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} else {
					listener.onCancel(PitchDialog.this);
				}
			}
		});

		return view;
	}

}
