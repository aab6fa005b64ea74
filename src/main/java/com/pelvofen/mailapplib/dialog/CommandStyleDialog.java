package com.pelvofen.mailapplib.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.base.AdDialogFragment;

public class CommandStyleDialog extends AdDialogFragment {
	private static final String TAG = "CommandStyleDialog";
		
	public interface Listener {
		public void onCancel(android.support.v4.app.DialogFragment dialog);
		public void onSelect(android.support.v4.app.DialogFragment dialog, int type);
	}
	
	public void setListener(Listener listener) {
		this.listener = listener;
	}
	private Listener listener;
	
	public static CommandStyleDialog newInstance(Listener listener) {
		CommandStyleDialog dialog = new CommandStyleDialog();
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
		getDialog().setTitle(R.string.dialog_title_command_style);
		final View v = inflater.inflate(R.layout.dialog_command_style, container, false);
		
		Bundle args = getArguments();
		if (args != null) {
			String title = args.getString("title");
			if (!TextUtils.isEmpty(title)) {
				getDialog().setTitle(title);
			}
		}
		
		Button btnText = (Button) v.findViewById(R.id.btn_text);
		btnText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onSelect(CommandStyleDialog.this, 0);
				}
			}
		});

		Button btnIcon = (Button) v.findViewById(R.id.btn_icons);
		btnIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onSelect(CommandStyleDialog.this, 1);
				}
			}
		});

		Button btnTextAndIcon = (Button) v.findViewById(R.id.btn_text_and_icons);
		btnTextAndIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onSelect(CommandStyleDialog.this, 2);
				}
			}
		});


		Button btnCancel = (Button) v.findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onCancel(CommandStyleDialog.this);
				}
			}
		});
		
		return v;
	}
}
