package com.obtetra.intent;

import android.content.Context;
import android.util.TypedValue;

public class UnitConverter {

    private UnitConverter() {
        // No instance required
    }

    /**
     * @return the density-independent pixels converted to pixels of this screen
     */
    public static int dpToPx(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }
}
