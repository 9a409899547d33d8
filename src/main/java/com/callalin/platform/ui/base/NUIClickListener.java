package com.callalin.platform.ui.base;

import android.os.SystemClock;
import android.view.View;

/**
 * Click listener that swallows repeated taps: a click within CLICK_INTERVAL_MS of the last one this
 * listener passed on is dropped, so a double tap sends one request.
 */
public abstract class NUIClickListener implements View.OnClickListener {

    private static final long CLICK_INTERVAL_MS = 500;
    private long lastClickTime = -CLICK_INTERVAL_MS;

    @Override
    public final void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime < CLICK_INTERVAL_MS) {
            return;
        }
        lastClickTime = now;
        onSwallowClick(v);
    }

    protected abstract void onSwallowClick(View v);
}
