package io.lorralor.sdk.speech

import android.media.MediaRecorder
import android.os.SystemClock

/**
 * Records the microphone to an AAC file at the given path; the duration is the time between
 * start and stop, in seconds.
 */
class VoiceRecorder(private val path: String) {
    private var recorder: MediaRecorder? = null
    private var startedAt = 0L
    private var duration = 0.0

    fun start() {
        recorder = MediaRecorder().apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setOutputFile(path)
            prepare()
            start()
        }
        startedAt = SystemClock.elapsedRealtime()
    }

    fun stop() {
        val r = recorder ?: return
        duration = (SystemClock.elapsedRealtime() - startedAt) / 1000.0
        try {
            r.stop()
        } catch (e: RuntimeException) {
            // stopped before any sound was taken: nothing recorded
        }
        r.release()
        recorder = null
    }

    fun getDuration(): Double = duration
}
