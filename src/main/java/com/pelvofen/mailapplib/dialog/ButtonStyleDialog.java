package com.pelvofen.mailapplib.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.base.AdDialogFragment;

public class ButtonStyleDialog extends AdDialogFragment {
	private static final String TAG = "ButtonStyleDialog";
		
	public interface Listener {
		public void onCancel(android.support.v4.app.DialogFragment dialog);
		public void onSelect(android.support.v4.app.DialogFragment dialog, int type);
	}
	
	public void setListener(Listener listener) {
		this.listener = listener;
	}
	private Listener listener;
	
	public static ButtonStyleDialog newInstance(Listener listener) {
		ButtonStyleDialog dialog = new ButtonStyleDialog();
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
		final View v = inflater.inflate(R.layout.dialog_button_style, container, false);
		
		Bundle args = getArguments();
		if (args != null) {
			String title = args.getString("title");
			if (!TextUtils.isEmpty(title)) {
				getDialog().setTitle(title);
			}
		}
		
		Button btnMinimal = (Button) v.findViewById(R.id.btn_minimal);
		btnMinimal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onSelect(ButtonStyleDialog.this, 1);
				}
			}
		});

		Button btnFlat = (Button) v.findViewById(R.id.btn_flat);
		btnFlat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onSelect(ButtonStyleDialog.this, 0);
				}
			}
		});


		Button btnCancel = (Button) v.findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onCancel(ButtonStyleDialog.this);
				}
			}
		});
		
		return v;
	}
	

}
