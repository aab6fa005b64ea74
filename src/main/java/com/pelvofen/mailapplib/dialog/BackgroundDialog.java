/*
 * Offers notification background choices and reports the pick to a BackgroundListener as an int:
 * the default button sends 0 and the background image button sends 2. Cancel calls onCancel, or
 * dismisses directly when no listener is set. The choices themselves never close the dialog.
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
 * Background dialog.
 */
public class BackgroundDialog extends AdDialogFragment {
	private static final String TAG = "BackgroundDialog";
	
	/**
	 * Plain field set by newInstance or setListener. While null, the two choice buttons do
	 * nothing.
	 */
	private BackgroundListener listener;
	
	public interface BackgroundListener {
		void onBackgroundSelected(DialogFragment dialog, int which);
		void onCancel(DialogFragment dialog);
	}
	
	public void setListener(BackgroundListener listener) {
		this.listener = listener;
	}
	
	public static BackgroundDialog newInstance(BackgroundListener listener) {
		BackgroundDialog f = new BackgroundDialog();
		f.listener = listener;
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Normal style and the default theme keep the title bar for notification_background.
		setStyle(0, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.dialog_background, container, false);
		getDialog().setTitle(R.string.notification_background);
		
		((Button) rootView.findViewById(R.id.btn_default)).setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	if (listener != null) {
		    		listener.onBackgroundSelected(BackgroundDialog.this, 0);
		    	}
		    }
		});
		
		((Button) rootView.findViewById(R.id.btn_background_image)).setOnClickListener(new View.OnClickListener() {
		    // Sends 2, not 1. The receiver must treat 2 as the image choice.
		    @Override
		    public void onClick(View v) {
		    	if (listener != null) {
		    		listener.onBackgroundSelected(BackgroundDialog.this, 2);
		    	}
		    }
		});
		
		((Button) rootView.findViewById(R.id.btn_cancel)).setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	// Closes without a listener. Exceptions from dismiss() are printed and ignored.
		    	if (listener == null) {
		    		Log.w(TAG, "no listener");
		    		try {
		    			dismiss();
		    		} catch (Exception e) {
		    			e.printStackTrace();
		    		}
		    	} else {
		    		listener.onCancel(BackgroundDialog.this);
		    	}
		    }
		});
		
		return rootView;
	}
	
}
