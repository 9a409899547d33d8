package kr.co.callalin.mdev.android.util;

import android.content.Context;
import android.util.TypedValue;

/** Graphic size conversions. */
public class NXGraphicUtil {

    /** Density-independent pixels to pixels of the context's display. */
    public static float dipToPix(Context context, float dip) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
    }
}
