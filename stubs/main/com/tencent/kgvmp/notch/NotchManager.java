/*
 * Stand-in for Tencent's notch SDK (a vendor library that can't be had). It computes the safe
 * display area from the window insets: the display cutout's safe insets where there is one, else
 * the system bars.
 */
package com.tencent.kgvmp.notch;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.WindowInsets;

public class NotchManager {
    private static final NotchManager INSTANCE = new NotchManager();
    private boolean created;

    public static NotchManager getInstance() {
        return INSTANCE;
    }

    public void createNotchSupport(Context context) {
        created = context != null;
    }

    /** The screen rectangle left once the cutout (or the system bars) is taken away. */
    public Rect getSafeDisplay(Context context, WindowInsets insets) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        Rect safe = new Rect(0, 0, dm.widthPixels, dm.heightPixels);
        if (!created || insets == null)
            return safe;
        DisplayCutout cutout = insets.getDisplayCutout();
        if (cutout != null) {
            safe.left += cutout.getSafeInsetLeft();
            safe.top += cutout.getSafeInsetTop();
            safe.right -= cutout.getSafeInsetRight();
            safe.bottom -= cutout.getSafeInsetBottom();
        } else {
            android.graphics.Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
            safe.left += bars.left;
            safe.top += bars.top;
            safe.right -= bars.right;
            safe.bottom -= bars.bottom;
        }
        return safe;
    }
}
