package io.lorralor.sdk.speech

import android.media.MediaPlayer

/**
 * Plays a recorded audio file or URI once; onComplete runs when it reaches the end.
 */
class VoicePlayer(private val uri: String, private val onComplete: () -> Unit) {
    private var player: MediaPlayer? = null

    /** A file that can't be played ends the playback at once. */
    fun start() {
        player = MediaPlayer()
        try {
            player?.apply {
                setDataSource(uri)
                setOnCompletionListener { onComplete() }
                prepare()
                start()
            }
        } catch (e: Exception) {
            stop()
            onComplete()
        }
    }

    fun stop() {
        player?.let {
            if (it.isPlaying) it.stop()
            it.release()
        }
        player = null
    }
}
