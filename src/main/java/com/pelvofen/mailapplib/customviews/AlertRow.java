package com.pelvofen.mailapplib.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.pelvofen.mailapplib.AppResources;

public class AlertRow extends CheckableLinearLayout {
  public AlertRow(Context context, AttributeSet attrs) {
    super(context, attrs);
    LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(AppResources.LayoutIds.row_alert, this);
  }
}
