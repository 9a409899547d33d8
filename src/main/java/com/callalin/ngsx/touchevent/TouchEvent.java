/*
 * Wraps an existing window callback and forwards each callback method to it, returning its answer
 * so the window acts as if no wrapper were present. The wrapped callback is set once in the
 * constructor and kept for the object's life. All behaviour comes from that callback.
 */
package com.callalin.ngsx.touchevent;

import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

/**
 * 터치 정보. Window callback that NgsX puts in front of the activity's own; every call is handed
 * on unchanged to the callback it wraps.
 */
public class TouchEvent implements android.view.Window.Callback {
    /**
     * Target of every forwarded call; if it is null, each forwarded call throws
     * NullPointerException.
     */
    private android.view.Window.Callback m_callback;

    /**
     * Stores the callback to wrap; events reach the activity only if the activity's own callback
     * is the one passed here.
     */
    public TouchEvent(android.view.Window.Callback callback) {
        m_callback = callback;
    }

    /**
     * Returning the wrapped answer keeps key handling, such as back-key consumption, exactly as
     * the wrapped callback decides.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) { return m_callback.dispatchKeyEvent(event); }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) { return m_callback.dispatchKeyShortcutEvent(event); }

    /**
     * Touch events pass through here first; the returned boolean comes from the wrapped callback,
     * so whether a touch counts as consumed is unchanged.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) { return m_callback.dispatchTouchEvent(event); }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) { return m_callback.dispatchTrackballEvent(event); }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) { return m_callback.dispatchGenericMotionEvent(event); }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) { return m_callback.dispatchPopulateAccessibilityEvent(event); }

    @Override
    public View onCreatePanelView(int featureId) { return m_callback.onCreatePanelView(featureId); }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) { return m_callback.onCreatePanelMenu(featureId, menu); }

    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) { return m_callback.onPreparePanel(featureId, view, menu); }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) { return m_callback.onMenuOpened(featureId, menu); }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) { return m_callback.onMenuItemSelected(featureId, item); }

    /**
     * Forwarded so the wrapped callback still learns of layout parameter changes to the window.
     */
    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) { m_callback.onWindowAttributesChanged(attrs); }

    @Override
    public void onContentChanged() { m_callback.onContentChanged(); }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) { m_callback.onWindowFocusChanged(hasFocus); }

    @Override
    public void onAttachedToWindow() { m_callback.onAttachedToWindow(); }

    @Override
    public void onDetachedFromWindow() { m_callback.onDetachedFromWindow(); }

    @Override
    public void onPanelClosed(int featureId, Menu menu) { m_callback.onPanelClosed(featureId, menu); }

    @Override
    public boolean onSearchRequested() { return m_callback.onSearchRequested(); }

    /**
     * The SearchEvent overload is forwarded on its own, so the wrapped callback's version of this
     * overload runs, not the single-argument one.
     */
    @Override
    public boolean onSearchRequested(SearchEvent searchEvent) { return m_callback.onSearchRequested(searchEvent); }

    /**
     * The wrapped callback's ActionMode, possibly null, is returned as is, so the window's choice
     * of action mode stays the same.
     */
    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) { return m_callback.onWindowStartingActionMode(callback); }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) { return m_callback.onWindowStartingActionMode(callback, type); }

    @Override
    public void onActionModeStarted(ActionMode mode) { m_callback.onActionModeStarted(mode); }

    @Override
    public void onActionModeFinished(ActionMode mode) { m_callback.onActionModeFinished(mode); }

    /**
     * Forwarding this as well means the wrapped callback's own version runs instead of the
     * interface default.
     */
    @Override
    public void onPointerCaptureChanged(boolean hasCapture) { m_callback.onPointerCaptureChanged(hasCapture); }
}
