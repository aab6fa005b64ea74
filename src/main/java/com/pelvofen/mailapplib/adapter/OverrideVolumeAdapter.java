package com.pelvofen.mailapplib.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.pelvofen.mailapplib.AppHelper.RowViews;
import com.pelvofen.mailapplib.R;

import java.util.List;

/**
 * The volume row under an alert's "override silent" row.
 */
public class OverrideVolumeAdapter extends AnimatedListAdapter<Integer> {
    private String volumeText = "";

    public OverrideVolumeAdapter(Context context, List<Integer> list) {
        super(context, list, 1);
    }

    public void configure(boolean enabled, boolean animate) {
        refill(enabled, animate);
    }

    public void setVolumeText(String text) {
        volumeText = text;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = RowViews.createTextPreviewRow(getContext(), R.string.volume, volumeText,
                R.string.hint_alert_volume);
        row.setId(R.id.override_volume);
        return super.getView(position, row, parent);
    }
}
