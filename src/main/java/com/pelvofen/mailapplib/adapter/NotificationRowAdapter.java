package com.pelvofen.mailapplib.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.pelvofen.mailapplib.AppHelper.RowViews;
import com.pelvofen.mailapplib.R;

import java.util.List;

/**
 * The system tray, popup and accessory toggles under an alert's "override notifications" row.
 */
public class NotificationRowAdapter extends AnimatedListAdapter<Integer> {
    private boolean systemTray;
    private boolean popup;
    private boolean accessory;

    public NotificationRowAdapter(Context context, List<Integer> list, boolean systemTray,
            boolean popup, boolean accessory) {
        super(context, list, 3);
        this.systemTray = systemTray;
        this.popup = popup;
        this.accessory = accessory;
    }

    public void configure(boolean enabled, boolean animate) {
        refill(enabled, animate);
    }

    public void setSystemTrayChecked(boolean checked) {
        systemTray = checked;
        notifyDataSetChanged();
    }

    public void setPopupChecked(boolean checked) {
        popup = checked;
        notifyDataSetChanged();
    }

    public void setAccessoryChecked(boolean checked) {
        accessory = checked;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row;
        boolean checked;
        if (position == 0) {
            row = RowViews.createToggleRow(getContext(), R.string.system_tray, R.string.hint_system_tray);
            row.setId(R.id.system_tray_notifications);
            checked = systemTray;
        } else if (position == 1) {
            row = RowViews.createToggleRow(getContext(), R.string.popup_notifications, R.string.hint_popup);
            row.setId(R.id.popup_notifications);
            checked = popup;
        } else {
            row = RowViews.createToggleRow(getContext(), R.string.smartwatch_or_accessory);
            row.setId(R.id.accessory);
            checked = accessory;
        }
        ((CompoundButton) row.findViewById(R.id.chk)).setChecked(checked);
        return super.getView(position, row, parent);
    }
}
