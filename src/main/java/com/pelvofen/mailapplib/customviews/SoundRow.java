/*
 * Checkable row that inflates R.layout.row_icon_text into itself. Only the context-and-attributes
 * constructor exists, so it is built from layout XML and has no code-only constructor.
 */
package com.pelvofen.mailapplib.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.pelvofen.mailapplib.R;

/**
 * LinearLayout checkable row
 */
@SuppressWarnings("unused")
public class SoundRow extends CheckableLinearLayout {
  public SoundRow(Context context, AttributeSet attrs) {
    super(context, attrs);
    LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.row_icon_text, this);
  }
}
