/*
 * Offers four alert-state choices plus cancel and reports the pick to an AlertStateListener as an
 * int code. onCreateView wires each button to send a fixed value: enabled 1, disabled 0, do
 * nothing 2, non-final 3. A choice never closes the dialog; the listener decides. Without a
 * listener the choice buttons do nothing and cancel dismisses.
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
 * Alert state dialog.
 */
public class AlertStateDialog extends AdDialogFragment {
	private static final String TAG = "AlertStateDialog";
	
	/**
	 * Plain field set by newInstance or setListener. It holds only the value assigned last.
	 */
	private AlertStateListener listener;
	
	public interface AlertStateListener {
		void onStateSelected(DialogFragment dialog, int which);
		void onCancel(DialogFragment dialog);
	}
	
	public void setListener(AlertStateListener listener) {
		this.listener = listener;
	}
	
	public static AlertStateDialog newInstance(AlertStateListener listener) {
		AlertStateDialog f = new AlertStateDialog();
		f.listener = listener;
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Normal style with the default theme keeps the title bar that onCreateView fills.
		setStyle(0, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.dialog_alert_state, container, false);
		getDialog().setTitle(R.string.alert_state);
		
		((Button) rootView.findViewById(R.id.btn_enabled)).setOnClickListener(new View.OnClickListener() {
		    // Enabled sends 1 and disabled sends 0, which is not the layout order. Keep each code
		    // paired with its button ID.
		    @Override
		    public void onClick(View v) {
		    	if (listener != null) {
		    		listener.onStateSelected(AlertStateDialog.this, 1);
		    	}
		    }
		});
		
		((Button) rootView.findViewById(R.id.btn_disabled)).setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	if (listener != null) {
		    		listener.onStateSelected(AlertStateDialog.this, 0);
		    	}
		    }
		});
		
		((Button) rootView.findViewById(R.id.btn_do_nothing)).setOnClickListener(new View.OnClickListener() {
		    // Do nothing sends 2 and non-final sends 3. The receiver must read the same four
		    // values.
		    @Override
		    public void onClick(View v) {
		    	if (listener != null) {
		    		listener.onStateSelected(AlertStateDialog.this, 2);
		    	}
		    }
		});
		
		((Button) rootView.findViewById(R.id.btn_non_final)).setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	if (listener != null) {
		    		listener.onStateSelected(AlertStateDialog.this, 3);
		    	}
		    }
		});
		
		((Button) rootView.findViewById(R.id.btn_cancel)).setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	// With no listener, cancel dismisses directly and swallows any exception after
		    	// printing it. Otherwise onCancel decides.
		    	if (listener == null) {
		    		Log.w(TAG, "no listener");
		    		try {
		    			dismiss();
		    		} catch (Exception e) {
		    			e.printStackTrace();
		    		}
		    	} else {
		    		listener.onCancel(AlertStateDialog.this);
		    	}
		    }
		});
		
		return rootView;
	}
	
}
