/*
 * Offers repeat counts 1 to 4, an open-ended choice reported as -1, and cancel. Two optional
 * arguments shape the view. "infinite" holds a string resource id used as the label of the
 * open-ended button, and a non-empty "title" replaces the default title. Every button logs an
 * error and does nothing when no listener is set, and unlike its sibling dialogs this one stays
 * open even on cancel.
 */
package com.pelvofen.mailapplib.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.base.AdDialogFragment;

public class RepeatCountDialog extends AdDialogFragment {

	private static final String	TAG	= "RepeatCountDialog";

	public interface RepeatCountListener {

		void onRepeatCountSelected(DialogFragment fragment, int repeatCount);
		void onCancel(DialogFragment fragment);

	}

	/**
	 * Kept only in this field, so it is gone after recreation unless setListener runs again.
	 */
	private RepeatCountListener	listener;

	public void setListener(RepeatCountListener listener) {
		this.listener = listener;
	}

	public static RepeatCountDialog newInstance(RepeatCountListener listener) {
		RepeatCountDialog	f	= new RepeatCountDialog();
		f.listener = listener;
		return f;
	}

	/**
	 * A string resource id, not text. It defaults to the until-app-opens label and may be replaced
	 * from arguments before the button is labelled.
	 */
	private int						untilAppOpensText	= R.string.until_app_opens;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setStyle(0, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View	view	= inflater.inflate(R.layout.dialog_repeat_count, container, false);

		String	title	= "";

		Bundle	args	= getArguments();
		// Arguments are optional here, so a dialog created without them shows the default title
		// and label.
		if (null != args) {
			if (args.containsKey("infinite")) { //$NON-NLS-1$
				// The value is later passed to setText(int), so it must be a string resource id.
				// The default applies only if the key holds something other than an int.
				untilAppOpensText = args.getInt("infinite", R.string.until_app_opens); //$NON-NLS-1$
			}
			if (args.containsKey("title")) { //$NON-NLS-1$
				title = args.getString("title"); //$NON-NLS-1$
			}
		}

		// A null or empty "title" falls back to the built-in title string.
		title = TextUtils.isEmpty(title) ? getString(R.string.dialog_repeat_count_title) : title;

		getDialog().setTitle(title);

		Button	button	= (Button)view.findViewById(R.id.btn_one);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null == listener) {
					Log.e(TAG, "no listener");
					return;
				}
				listener.onRepeatCountSelected(RepeatCountDialog.this, 1);
			}
		});

		button	= (Button)view.findViewById(R.id.btn_two);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null == listener) {
					Log.e(TAG, "no listener");
					return;
				}
				listener.onRepeatCountSelected(RepeatCountDialog.this, 2);
			}
		});

		button	= (Button)view.findViewById(R.id.btn_three);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null == listener) {
					Log.e(TAG, "no listener");
					return;
				}
				listener.onRepeatCountSelected(RepeatCountDialog.this, 3);
			}
		});

		button	= (Button)view.findViewById(R.id.btn_four);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null == listener) {
					Log.e(TAG, "no listener");
					return;
				}
				listener.onRepeatCountSelected(RepeatCountDialog.this, 4);
			}
		});


		button	= (Button)view.findViewById(R.id.btn_until_app_opens);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null == listener) {
					Log.e(TAG, "no listener");
					return;
				}
				// -1 marks the open-ended choice instead of a number of repeats.
				listener.onRepeatCountSelected(RepeatCountDialog.this, -1);
			}
		});
		// The label is set after the handler is wired, using either the default or the resource
		// passed as "infinite".
		button.setText(untilAppOpensText);

		button	= (Button)view.findViewById(R.id.btn_cancel);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no listener the press is only logged and the dialog is not dismissed.
				if (null == listener) {
					Log.w(TAG, "no listener");
					return;
				}
				listener.onCancel(RepeatCountDialog.this);
			}
		});

		return view;
	}

}
