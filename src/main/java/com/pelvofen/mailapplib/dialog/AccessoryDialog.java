/*
 * Shows a list of wearable devices from WearableDevices.devices and reports the tapped device's id
 * to an AccessoryListener. onCreateView inflates the list layout, wires the row clicks and the
 * cancel button, then builds AccessoryAdapter, which draws each row from the device's icon and
 * from the name looked up by its id. The listener sits in a plain field set by newInstance or
 * setListener. With none set, row taps do nothing and cancel dismisses the dialog itself.
 */
package com.pelvofen.mailapplib.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.base.AdDialogFragment;
import com.pelvofen.mailapplib.provider.MailProvider.WearableDevices;
import com.pelvofen.mailapplib.provider.MailProvider.WearableDevices.WearableDevice;
import com.pelvofen.mailapplib.provider.MailProvider.WearableDevices.WearableDeviceNames;

/**
 * Accessory dialog.
 */
public class AccessoryDialog extends AdDialogFragment {
	private static final String TAG = "AccessoryDialog";
	
	/**
	 * Receives selections and cancels. While null, row taps are ignored and cancel falls back to
	 * dismiss().
	 */
	private AccessoryListener listener;
	/**
	 * Built in onCreateView after the row click handler is attached. The handler reads this field
	 * only when a tap arrives, and by then the field is set.
	 */
	private AccessoryAdapter adapter;
	
	public interface AccessoryListener {
		void onAccessorySelected(DialogFragment dialog, int which);
		void onCancel(DialogFragment dialog);
	}
	
	public void setListener(AccessoryListener listener) {
		this.listener = listener;
	}
	
	public static AccessoryDialog newInstance(AccessoryListener listener) {
		AccessoryDialog f = new AccessoryDialog();
		f.listener = listener;
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Style 0 with theme 0 keeps the normal DialogFragment frame and default theme, so the
		// title set in onCreateView is shown.
		setStyle(0, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.dialog_list, container, false);
		getDialog().setTitle(R.string.accessory);
		final ListView list = (ListView) rootView.findViewById(R.id.lst);
		list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes the adapter's list, but the listener receives the device's
				// own id, not the position.
				WearableDevice device = adapter.getItem(position);
				if (device != null && listener != null) {
					listener.onAccessorySelected(AccessoryDialog.this, device.id);
				}
			}
		});
		
		((Button) rootView.findViewById(R.id.btn_cancel)).setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	// Without a listener the dialog closes itself, and any exception from dismiss() is
		    	// printed and swallowed. With a listener, closing is left to onCancel.
		    	if (listener == null) {
		    		Log.w(TAG, "no listener");
		    		try {
		    			dismiss();
		    		} catch (Exception e) {
		    			e.printStackTrace();
		    		}
		    	} else {
		    		listener.onCancel(AccessoryDialog.this);
		    	}
		    }
		});
		
		adapter = new AccessoryAdapter(getActivity());
		list.setAdapter(adapter);
		
		return rootView;
	}
	
	/**
	 * Binds each WearableDevice to a row_icon_text row: the icon comes from iconId and the text
	 * from WearableDeviceNames for that id.
	 */
	public class AccessoryAdapter extends ArrayAdapter<WearableDevice> {
		public AccessoryAdapter(Context context) {
			super(context, R.layout.row_icon_text, WearableDevices.devices);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused as is. Only a missing row is inflated, with no parent, so
			// the layout's own root params are not applied.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.row_icon_text, null);
			}
			
			WearableDevice device = getItem(position);
			
			// For a null item the row's views are left unchanged.
			if (device != null) {
				ImageView icon = (ImageView) convertView.findViewById(R.id.img_icon);
				icon.setImageResource(device.iconId);
				TextView title = (TextView) convertView.findViewById(R.id.txt);
				title.setText(WearableDeviceNames.getDeviceName(device.id));
			}
			return convertView;
		}
	}

}
