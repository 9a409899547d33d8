package io.lorralor.sdk.sectionsurvey.ui.dialog.video

import android.content.Context
import android.view.View

/** Fills the view with the colour resource. */
fun setBG(view: View, color: Int, context: Context) {
    view.setBackgroundColor(context.getColor(color))
}
