package com.pelvofen.mailapplib.dialog;

import android.accounts.Account;
import android.accounts.AccountManager;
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

/**
 * Picks one of the device's Google accounts; returns its name (the e-mail address).
 */
public class AccountPickerDialog extends AdDialogFragment {
	private static final String TAG = "com.pelvofen.mailapplib.dialog.AccountPickerDialog";

	public interface OnAccountSelectedListener {
		void onAccountSelected(DialogFragment dialog, String accountName);
		void onCancelled(DialogFragment dialog);
	}

	private OnAccountSelectedListener listener;

	public void setListener(OnAccountSelectedListener listener) {
		this.listener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(0, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_list, container, false);
		getDialog().setTitle(R.string.dialog_account_title);

		Account[] accounts = AccountManager.get(getActivity()).getAccountsByType("com.google");
		final String[] names = new String[accounts.length];
		for (int i = 0; i < accounts.length; i++) {
			names[i] = accounts[i].name;
		}

		ListView listView = (ListView) view.findViewById(R.id.lst);
		listView.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.row_text, R.id.txt, names));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if (null == listener) {
					Log.e(TAG, "no listener");
					return;
				}
				listener.onAccountSelected(AccountPickerDialog.this, names[position]);
			}
		});

		view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null == listener) {
					Log.w(TAG, "no listener");
					dismiss();
				} else {
					listener.onCancelled(AccountPickerDialog.this);
				}
			}
		});

		return view;
	}
}
