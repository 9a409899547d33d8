package io.lorralor.sdk.speech

import android.media.MediaPlayer

/**
 * Plays a recorded voice file with Android's MediaPlayer; onComplete runs when it ends.
 */
class VoicePlayer(private val path: String, private val onComplete: () -> Unit) {
    private var player: MediaPlayer? = null

    fun start() {
        try {
            player = MediaPlayer().apply {
                setDataSource(path)
                setOnCompletionListener { onComplete() }
                prepare()
                start()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            player?.release()
            player = null
            onComplete()
        }
    }

    fun stop() {
        player?.let {
            try {
                it.stop()
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            }
            it.release()
        }
        player = null
    }
}
