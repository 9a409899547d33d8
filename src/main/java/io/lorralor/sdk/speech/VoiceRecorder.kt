package io.lorralor.sdk.speech

import android.media.MediaRecorder

/**
 * Records the microphone into an AAC file at path with Android's MediaRecorder.
 */
class VoiceRecorder(private val path: String) {
    private var recorder: MediaRecorder? = null
    private var startedAt = 0L

    private var duration = 0.0

    @Volatile
    var isRecording = false
        private set

    /** Starts recording; false when the recorder can't start. */
    fun start(): Boolean {
        return try {
            recorder = MediaRecorder().apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setOutputFile(path)
                prepare()
                start()
            }
            startedAt = System.nanoTime()
            isRecording = true
            true
        } catch (e: Exception) {
            e.printStackTrace()
            recorder?.release()
            recorder = null
            false
        }
    }

    fun stop() {
        if (!isRecording) return
        isRecording = false
        duration = (System.nanoTime() - startedAt) / 1e9
        try {
            recorder?.stop()
        } catch (e: RuntimeException) {
            e.printStackTrace()
        }
        recorder?.release()
        recorder = null
    }

    /** Seconds recorded, known once stopped. */
    fun getDuration(): Double = duration
}
