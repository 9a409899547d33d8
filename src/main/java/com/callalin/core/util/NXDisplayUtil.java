package com.callalin.core.util;

import android.content.Context;

/** Display size conversions. */
public class NXDisplayUtil {

    /** Density-independent pixels to pixels of the context's display. */
    public static float dpToPx(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
