/*
 * Draws its background with one GradientDrawable: 8dp corners, a 1dp border and a fill from colour
 * resources; the change methods restyle that same drawable in place.
 */
package io.lorralor.sdk.common.custom.widget

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.widget.FrameLayout
import io.lorralor.sharedmodule.R

/**
 * A frame with rounded corners and a border whose border and fill colours can be changed.
 */
class MTKRoundCornerLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private val shape = GradientDrawable()
    private val density = resources.displayMetrics.density

    init {
        // density turns dp into pixels; at density 3 the radius is 24px and the border 3px.
        shape.cornerRadius = 8 * density
        shape.setColor(context.getColor(R.color.mtk_common_base1BackgroundColor))
        shape.setStroke((1 * density).toInt(), context.getColor(R.color.mtk_common_base2TextColor))
        background = shape
    }

    fun changeBorderColorTo(color: Int) {
        // setStroke takes width and colour together, so the 1dp width is passed again.
        shape.setStroke((1 * density).toInt(), color)
    }

    fun changeBGColorTo(color: Int) {
        shape.setColor(color)
    }
}
