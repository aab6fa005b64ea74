/*
 * Asks what kind of alert to add and sends the choice to an AlertTypeListener as a resource id:
 * R.id.profile, R.id.email_alerts or R.id.sms_alerts. onCreateView reads the arguments bundle to
 * pick the title and to decide whether the profile choice is shown. AppConstants.liteVersion
 * decides whether SMS is shown. Choices never dismiss the dialog; cancel calls onCancel, or
 * dismisses directly when no listener is set.
 */
package com.pelvofen.mailapplib.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pelvofen.mailapplib.AppConstants;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.base.AdDialogFragment;

/**
 * Get alert type dialog.
 */
public class AlertTypeDialog extends AdDialogFragment {
	private static final String TAG = "AlertTypeDialog";

	private AlertTypeListener listener;

	public interface AlertTypeListener {
		void onTypeSelected(DialogFragment dialog, int alertType);
		void onCancel(DialogFragment dialog);
	}

	/**
	 * The framework recreates fragments through this no-argument constructor.
	 */
	public AlertTypeDialog() {
		// Required empty public constructor
	}

	public void setListener(AlertTypeListener listener) {
		this.listener = listener;
	}

	public static AlertTypeDialog newInstance(AlertTypeListener listener) {
		AlertTypeDialog f = new AlertTypeDialog();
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
		View rootView = inflater.inflate(R.layout.dialog_alert, container, false);

		// Arguments must be set before the view is built, because a null bundle fails here. getInt
		// returns 0 for a missing "type", and 0 shows the profile button.
		final Bundle args = getArguments();
		final int type = args.getInt("type");
		String title = getString(R.string.add_what);
		// A "title" entry replaces the default add_what title.
		if (args.containsKey("title")) {
			title = args.getString("title");
		}
		getDialog().setTitle(title);

		// the profile option is offered only for type 0
		Button btn = (Button) rootView.findViewById(R.id.btn_profile);
		// Example: type 0 shows the profile button and wires it. Type 1 hides it with GONE, so it
		// takes no space and cannot be tapped.
		if (type == 0) {
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onTypeSelected(AlertTypeDialog.this, R.id.profile);
					}
				}
			});
		} else {
			btn.setVisibility(View.GONE);
		}

		((Button) rootView.findViewById(R.id.btn_email)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onTypeSelected(AlertTypeDialog.this, R.id.email_alerts);
				}
			}
		});
		
		// btn is reused for the SMS button so it can be hidden below after its listener is set.
		btn = (Button) rootView.findViewById(R.id.btn_sms);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onTypeSelected(AlertTypeDialog.this, R.id.sms_alerts);
				}
			}
		});
		// In the lite build the SMS button is gone. Its click handler stays attached but cannot
		// fire.
		if (AppConstants.liteVersion) {
			btn.setVisibility(View.GONE);
		}

		((Button) rootView.findViewById(R.id.btn_cancel)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener == null) {
					Log.w(TAG, "no listener");
					try {
						dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					listener.onCancel(AlertTypeDialog.this);
				}
			}
		});

		return rootView;
	}
}
