/*
 * Draws a row of page indicator dots. addLight appends one ImageView per page, and selectLight
 * moves the "on" image from the previously selected child to the given index. The first dot starts
 * on but invisible and shows only once a second dot is added, so a single page displays no
 * indicator.
 */
package com.obtetra.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obtetra.intent.UnitConverter;
import com.obtetra.ResourceIds;

import junit.framework.Assert;

public class RadioLight extends LinearLayout {

    public RadioLight(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_HORIZONTAL);
    }

    public void addLight() {
        final ImageView light = new ImageView(getContext());
        final int lightCount = getChildCount();

        // With no children yet, the new dot sits at index 0, which matches selectedIndex's
        // starting value.
        if (lightCount == 0) {
            light.setImageResource(ResourceIds.Drawable.radio_light_on);
            light.setVisibility(View.INVISIBLE);
        } else if (lightCount == 1) {
            ((ImageView)getChildAt(0)).setVisibility(View.VISIBLE);
            light.setImageResource(ResourceIds.Drawable.radio_light_off);
        } else {
            light.setImageResource(ResourceIds.Drawable.radio_light_off);
        }

        int padLeft = UnitConverter.dpToPx(getContext(), 10);
        light.setPadding(padLeft, 0, 0, 0);
        addView(light);
    }

    public void clearLights() {
        removeAllViews();
    }

    public void selectLight(int index) {
        // After clearLights, selectedIndex keeps its old value, so getChildAt may return null; the
        // null checks below skip that child.
        Assert.assertTrue(index < getChildCount());

        final ImageView previous = (ImageView) getChildAt(selectedIndex);
        final ImageView next = (ImageView) getChildAt(index);

        if (previous != null) {
            previous.setImageResource(ResourceIds.Drawable.radio_light_off);
        }

        if (next != null) {
            next.setImageResource(ResourceIds.Drawable.radio_light_on);
        }

        selectedIndex = index;
    }

    private int selectedIndex = 0;
}
