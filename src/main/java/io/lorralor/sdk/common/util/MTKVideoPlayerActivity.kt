package io.lorralor.sdk.common.util

import android.net.Uri
import android.os.Bundle
import android.widget.MediaController
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity

/**
 * Plays the video whose path or URL comes in the extra "uriString", full screen with controls.
 */
class MTKVideoPlayerActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val videoView = VideoView(this)
        setContentView(videoView)
        val uriString = intent.getStringExtra("uriString") ?: return finish()
        videoView.setMediaController(MediaController(this))
        videoView.setVideoURI(Uri.parse(uriString))
        videoView.setOnCompletionListener { finish() }
        videoView.start()
    }
}
