package com.callalin.platform.ui.util;

import android.content.Context;
import android.util.TypedValue;

/**
 * Reads values of the context's theme.
 */
public class NUIThemeUtils {

    /**
     * The data of a theme attribute (a colour's ARGB value, for example), or 0 when the theme does
     * not hold the attribute. typedValue receives the whole resolved value.
     */
    public static int getAttributeData(Context context, int attr, TypedValue typedValue, boolean resolveRefs) {
        if (!context.getTheme().resolveAttribute(attr, typedValue, resolveRefs)) {
            return 0;
        }
        return typedValue.data;
    }
}
