package io.lorralor.sdk.sectionsurvey.ui.adapter.viewholder

import android.graphics.Rect
import android.view.View

/**
 * Keeps a focused answer field in sight when the keyboard appears.
 */
class KeyboardShowListener(private val view: View?) : (Boolean) -> Unit {
    override fun invoke(isAppeared: Boolean) {
        val view = view ?: return
        if (isAppeared && view.hasFocus()) {
            view.requestRectangleOnScreen(Rect(0, 0, view.width, view.height))
        }
    }
}
