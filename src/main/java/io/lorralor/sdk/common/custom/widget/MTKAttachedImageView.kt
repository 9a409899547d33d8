package io.lorralor.sdk.common.custom.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import io.lorralor.sdk.common.util.ImageLoader

/**
 * The picture attached to a survey question; hidden until its image has loaded.
 */
class MTKAttachedImageView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {
    /** Loads the image at url; with adjustHeight the view keeps the picture's proportions. */
    fun loadImageFrom(url: String, adjustHeight: Boolean) {
        adjustViewBounds = adjustHeight
        ImageLoader.get(context).load(url, this, { visibility = View.VISIBLE }, { visibility = View.GONE })
    }
}
