/*
 * Checkable row built from R.layout.row_text2, which is inflated as its child at construction;
 * check state is shown through CheckableLinearLayout's background.
 */
package com.pelvofen.mailapplib.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.pelvofen.mailapplib.R;

public class CheckedTextRow2 extends CheckableLinearLayout {
    public CheckedTextRow2(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.row_text2, this);
    }
}
