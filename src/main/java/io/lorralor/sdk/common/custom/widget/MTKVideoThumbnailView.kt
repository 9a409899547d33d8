/*
 * Stacks a centre-cropped thumbnail and a centred play label on a dark grey frame. Either loader
 * stores the video URL that the click listener reads, so until one runs a tap does nothing; both
 * also make the view visible.
 */
package io.lorralor.sdk.common.custom.widget

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import io.lorralor.sdk.common.util.ImageLoader
import io.lorralor.sdk.common.util.MTKVideoPlayerActivity

/**
 * The video attached to a survey question: its thumbnail with a play mark; a tap plays the video.
 */
class MTKVideoThumbnailView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private val thumbnail = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
    private var videoURL: String? = null

    init {
        setBackgroundColor(Color.DKGRAY)
        addView(thumbnail, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(TextView(context).apply {
            text = "\u25B6"
            textSize = 32f
            setTextColor(Color.WHITE)
        }, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        setOnClickListener {
            // MTKVideoPlayerActivity reads the URL back from the "uriString" extra.
            videoURL?.let { url ->
                context.startActivity(Intent(context, MTKVideoPlayerActivity::class.java).putExtra("uriString", url))
            }
        }
    }

    fun loadThumbnailFrom(thumbnailURL: String, videoURL: String) {
        // The URL is stored and the view shown first, so it can be tapped before the image
        // arrives; if the image fails, the grey frame stays.
        loadThumbnailFrom(videoURL)
        ImageLoader.get(context).load(thumbnailURL, thumbnail)
    }

    /** Without a thumbnail the play mark shows on a plain square. */
    fun loadThumbnailFrom(videoURL: String) {
        this.videoURL = videoURL
        visibility = View.VISIBLE
    }
}
