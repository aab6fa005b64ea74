/*
 * LinearLayout that keeps its own checked flag and shows it as a background color: the AppHelper
 * accent color when checked, transparent otherwise. The row classes inflate their layouts into it.
 */
package com.pelvofen.mailapplib.customviews;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

import com.pelvofen.mailapplib.AppHelper;

public class CheckableLinearLayout extends LinearLayout implements Checkable {

    public CheckableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Starts false, but the background is only set on the first setChecked or toggle call, so
     * until then the row keeps whatever background its layout gave it.
     */
    private boolean checked = false;

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        updateBackground(checked);
    }

    @Override
    public void toggle() {
        checked = !checked;
        updateBackground(checked);
    }

    private void updateBackground(boolean checked) {
        if (checked) {
            setBackgroundColor(AppHelper.getAccentColor(getContext()));
        }
        else {
            setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
        }
    }
}
