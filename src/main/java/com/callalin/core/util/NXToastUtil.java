/*
 * Shows a toast with a chosen or short length, and builds none for null or empty text, so the
 * two-argument show can take any text.
 */
package com.callalin.core.util;

import android.content.Context;
import android.widget.Toast;

/** Shows a toast; null or empty text shows nothing. */
public class NXToastUtil {

    public static void show(Context context, String text, int duration) {
        if (NXStringUtil.isNullOrEmpty(text)) {
            return;
        }
        Toast.makeText(context, text, duration).show();
    }

    public static void show(Context context, String text) {
        show(context, text, Toast.LENGTH_SHORT);
    }
}
