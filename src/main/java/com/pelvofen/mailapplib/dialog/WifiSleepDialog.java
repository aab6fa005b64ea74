/*
 * Offers three WiFi sleep policy choices and reports the pick to a WifiSleepListener: 0 for
 * default, 1 for never while plugged in, 2 for never. Choices do not close the dialog. Cancel
 * calls onCancel, or dismisses directly when no listener is set.
 */
package com.pelvofen.mailapplib.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.base.AdDialogFragment;

/**
 * WiFi sleep policy dialog.
 */
public class WifiSleepDialog extends AdDialogFragment {
	private static final String TAG = "WifiSleepDialog";

	private WifiSleepListener listener;

	public interface WifiSleepListener {
		void onSleepPolicySelected(DialogFragment dialog, int which);
		void onCancel(DialogFragment dialog);
	}

	/**
	 * Public no-argument constructor the framework uses when recreating the fragment.
	 */
	public WifiSleepDialog() {
		// Required empty public constructor
	}

	public void setListener(WifiSleepListener listener) {
		// Replaces any listener given to newInstance. Only the listener set last receives
		// callbacks.
		this.listener = listener;
	}

	public static WifiSleepDialog newInstance(WifiSleepListener listener) {
		WifiSleepDialog dlg = new WifiSleepDialog();
		dlg.listener = listener;
		return dlg;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Normal style and the default theme keep the title bar for the wifi_sleep_policy title.
		setStyle(0, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.dialog_wifi_sleep, container, false);

		getDialog().setTitle(R.string.wifi_sleep_policy);

		((Button) rootView.findViewById(R.id.btn_default)).setOnClickListener(new View.OnClickListener() {
			// The codes sent follow the button order in this method, 0 to 2. The receiver must map
			// them the same way.
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onSleepPolicySelected(WifiSleepDialog.this, 0);
				}
			}
		});

		((Button) rootView.findViewById(R.id.btn_never_plugged)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onSleepPolicySelected(WifiSleepDialog.this, 1);
				}
			}
		});

		((Button) rootView.findViewById(R.id.btn_never)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onSleepPolicySelected(WifiSleepDialog.this, 2);
				}
			}
		});

		((Button) rootView.findViewById(R.id.btn_cancel)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismisses when no listener is set. Any exception is printed and swallowed.
				if (listener == null) {
					Log.w(TAG, "no listener");
					try {
						dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					listener.onCancel(WifiSleepDialog.this);
				}
			}
		});

		return rootView;
	}

}
