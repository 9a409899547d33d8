/*
 * Styles the text view as a fixed-size circle: white 11sp text centred on an oval drawable filled
 * with the given colour.
 */
package io.lorralor.sdk.common.custom.widget

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView

/**
 * A round bullet holding a short label, such as a grid's row letter or column number.
 */
class MTKRoundBullet(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {
    fun setBullet(size: Int, color: Int, text: String) {
        // Params are created only when the view has none, keeping any a parent gave; setWidth and
        // setHeight then fix the view at size pixels each way.
        layoutParams = layoutParams ?: ViewGroup.LayoutParams(size, size)
        width = size
        height = size
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        textSize = 11f
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(color)
        }
        this.text = text
    }
}
