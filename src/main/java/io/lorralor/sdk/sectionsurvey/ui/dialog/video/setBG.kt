package io.lorralor.sdk.sectionsurvey.ui.dialog.video

import android.content.Context
import android.view.View
import androidx.annotation.ColorRes

/** Paints the view's background in the colour resource. */
fun setBG(view: View, @ColorRes color: Int, context: Context) {
    view.setBackgroundColor(context.getColor(color))
}
