/*
 * Checkable row whose content is R.layout.row_text_secondary, attached to this layout when it is
 * constructed; the selection color comes from CheckableLinearLayout.
 */
package com.pelvofen.mailapplib.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.pelvofen.mailapplib.R;

public class CheckedSecondaryTextRow extends CheckableLinearLayout {
    public CheckedSecondaryTextRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.row_text_secondary, this);
    }
}
