package io.lorralor.sdk.common.util

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.widget.MediaController
import android.widget.VideoView

/**
 * Plays the video whose path or URI is the "uriString" extra, full screen with playback controls.
 */
class MTKVideoPlayerActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val videoView = VideoView(this)
        setContentView(videoView)
        videoView.setMediaController(MediaController(this))
        intent.getStringExtra("uriString")?.let { videoView.setVideoURI(Uri.parse(it)) }
        videoView.setOnCompletionListener { finish() }
        videoView.start()
    }
}
