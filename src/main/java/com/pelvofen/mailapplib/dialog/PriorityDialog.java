/*
 * Offers five notification-priority buttons and reports 2 for highest, 1 high, 0 normal, -1 low
 * and -2 lowest. Each value is fixed in its button's click handler. A press with no listener does
 * nothing, and the only press that closes the dialog is cancel with no listener.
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

public class PriorityDialog extends AdDialogFragment {

	private static final String	TAG	= "PriorityDialog";

	/**
	 * Callbacks for the host: the chosen priority, or cancel.
	 */
	public interface PriorityListener {

		void onPrioritySelected(DialogFragment fragment, int priority);
		void onCancel(DialogFragment fragment);

	}

	/**
	 * Kept only in this field, so setListener must supply it again after recreation.
	 */
	private PriorityListener	listener;

	public void setListener(PriorityListener listener) {
		this.listener = listener;
	}

	public static PriorityDialog newInstance(PriorityListener listener) {
		PriorityDialog	f	= new PriorityDialog();
		f.listener = listener;
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Normal dialog style with the default theme, keeping the title bar used below.
		setStyle(0, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View	view	= inflater.inflate(R.layout.dialog_priority, container, false);

		getDialog().setTitle(R.string.notification_priority);

		Button	button	= (Button)view.findViewById(R.id.btn_highest);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null != listener) {
					// The top of the range 2 down to -2, with normal at 0.
					listener.onPrioritySelected(PriorityDialog.this, 2);
				}
			}
		});

		button	= (Button)view.findViewById(R.id.btn_high);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null != listener) {
					listener.onPrioritySelected(PriorityDialog.this, 1);
				}
			}
		});

		button	= (Button)view.findViewById(R.id.btn_normal);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null != listener) {
					listener.onPrioritySelected(PriorityDialog.this, 0);
				}
			}
		});

		button	= (Button)view.findViewById(R.id.btn_low);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null != listener) {
					listener.onPrioritySelected(PriorityDialog.this, -1);
				}
			}
		});

		button	= (Button)view.findViewById(R.id.btn_lowest);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null != listener) {
					// Bottom of the range.
					listener.onPrioritySelected(PriorityDialog.this, -2);
				}
			}
		});

		button	= (Button)view.findViewById(R.id.btn_cancel);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no listener the dialog dismisses itself and prints any exception rather
				// than throwing it.
				if (null == listener) {
					Log.w(TAG, "no listener");
					try {
						dismiss();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} else {
					listener.onCancel(PriorityDialog.this);
				}
			}
		});

		return view;
	}

}
