package com.pelvofen.mailapplib.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.pelvofen.mailapplib.NotificationHelper;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.base.AdDialogFragment;

import java.util.ArrayList;

/**
 * Grid of the notification icons; returns the index of the chosen icon
 * (NotificationHelper.iconResAt gives its drawable).
 */
public class IconPickerDialog extends AdDialogFragment {
	private static final String TAG = "com.pelvofen.mailapplib.dialog.IconPickerDialog";

	private static final int ICON_COUNT = 21;

	public interface OnIconSelectedListener {
		void onIconSelected(DialogFragment dialog, int iconId);
	}

	public interface Listener extends OnIconSelectedListener {
	}

	private OnIconSelectedListener listener;

	public void setListener(OnIconSelectedListener listener) {
		this.listener = listener;
	}

	public static IconPickerDialog newInstance(OnIconSelectedListener listener) {
		IconPickerDialog f = new IconPickerDialog();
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
		View view = inflater.inflate(R.layout.dialog_icon_picker, container, false);
		getDialog().setTitle(R.string.icon);

		ArrayList<Integer> icons = new ArrayList<>();
		for (int i = 0; i < ICON_COUNT; i++) {
			icons.add(NotificationHelper.iconResAt(i));
		}

		GridView grid = (GridView) view.findViewById(R.id.grd);
		grid.setAdapter(new ArrayAdapter<Integer>(getActivity(), 0, icons) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ImageView img = convertView == null ? new ImageView(getContext()) : (ImageView) convertView;
				img.setImageResource(getItem(position));
				return img;
			}
		});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if (null == listener) {
					Log.e(TAG, "no listener");
					return;
				}
				listener.onIconSelected(IconPickerDialog.this, position);
			}
		});

		view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		return view;
	}
}
