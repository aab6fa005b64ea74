package com.pelvofen.mailapplib.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.customviews.AlertRow;
import com.pelvofen.mailapplib.provider.MailProvider;

import java.util.Hashtable;

/**
 * Alerts of one section (email or SMS) of the active profile.
 */
public class AlertListAdapter extends CursorAdapter {

    final public Hashtable<Integer, Integer> checkedIds = new Hashtable<>();

    private final int sectionId;

    public AlertListAdapter(Context context, int sectionId) {
        super(context, null, 0);
        this.sectionId = sectionId;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final int id = cursor.getInt(cursor.getColumnIndex("_id"));

        TextView name = (TextView) view.findViewById(R.id.txt_name);
        name.setText(cursor.getString(cursor.getColumnIndex("name")));

        TextView sound = (TextView) view.findViewById(R.id.txt_sound);
        sound.setText(cursor.getString(cursor.getColumnIndex("displayName")));

        ImageView icon = (ImageView) view.findViewById(R.id.img_icon);
        icon.setImageResource(MailProvider.AlertFlagIcon.getFlagIcon(
                cursor.getInt(cursor.getColumnIndex("soundType"))));

        ((AlertRow) view).setChecked(checkedIds.containsKey(id));

        RowState state = new RowState();
        state.position = cursor.getPosition();
        state.state = 0;
        state.profileId = sectionId;
        view.setTag(state);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(R.layout.row_alert_layout, parent, false);
    }

    public void toggleChecked(int alertId) {
        if (!checkedIds.containsKey(alertId)) {
            checkedIds.put(alertId, 1);
        } else {
            checkedIds.remove(alertId);
        }
        notifyDataSetChanged();
    }
}
