package com.pelvofen.mailapplib.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.base.AdDialogFragment;
import com.pelvofen.mailapplib.provider.MailProvider;

/**
 * Font size selection dialog for the popup editor; returns the size in sp.
 */
public class FontSizeDialog extends AdDialogFragment {
	private static final String TAG = "com.pelvofen.mailapplib.dialog.FontSizeDialog";

	private static final int[] SIZES = new int[] { 14, 16, 18, 20, 23, 28, 33 };

	public interface OnFontSizeSelectedListener {
		void onFontSizeSelected(DialogFragment dialog, int fontSize);
		void onCancelled(DialogFragment dialog);
	}

	private OnFontSizeSelectedListener listener;

	public void setListener(OnFontSizeSelectedListener listener) {
		this.listener = listener;
	}

	public static FontSizeDialog newInstance(OnFontSizeSelectedListener listener) {
		FontSizeDialog f = new FontSizeDialog();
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
		View view = inflater.inflate(R.layout.dialog_list, container, false);
		getDialog().setTitle(R.string.dialog_font_size_title);

		String[] labels = new String[SIZES.length];
		for (int i = 0; i < SIZES.length; i++) {
			labels[i] = getString(MailProvider.Backgrounds.FontSize.getFontSizeResource(SIZES[i]));
		}

		ListView listView = (ListView) view.findViewById(R.id.lst);
		listView.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.row_text, R.id.txt, labels));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if (null == listener) {
					Log.e(TAG, "no listener");
					return;
				}
				listener.onFontSizeSelected(FontSizeDialog.this, SIZES[position]);
			}
		});

		view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null == listener) {
					Log.w(TAG, "no listener");
					dismiss();
				} else {
					listener.onCancelled(FontSizeDialog.this);
				}
			}
		});

		return view;
	}
}
