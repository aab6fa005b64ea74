package com.pelvofen.mailapplib.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.pelvofen.mailapplib.R;

/**
 * List of profiles or accounts: shows the "name" column, else the "description" column.
 */
public class AccountCursorAdapter extends CursorAdapter {
	public AccountCursorAdapter(Context context, Cursor c) {
		super(context, c, 0);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TextView title = (TextView) view.findViewById(R.id.txt);
		int index = cursor.getColumnIndex("name");
		if (index < 0) {
			index = cursor.getColumnIndex("description");
		}
		title.setText(cursor.getString(index));
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return	inflater.inflate(R.layout.row_text, parent, false);
	}
}
