package io.lorralor.sdk.sectionsurvey.ui.adapter.viewholder

import android.content.Context
import io.lorralor.sdk.speech.VoiceRecorder
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Recording helpers of the survey rows: one voice recorder per key (a screen's hash code).
 */
object MTKUtil {
    /** Names a recording file by the time it starts. */
    val SDF = SimpleDateFormat("yyyyMMdd_HHmmss_SSS'.m4a'", Locale.US)

    private val recorders = mutableMapOf<Int, VoiceRecorder>()

    /** Starts recording into file under key; false when there is no file or the recorder fails. */
    fun startRecording(context: Context, key: Int, file: File?): Boolean {
        file ?: return false
        stopRecording(context, key)
        val recorder = VoiceRecorder(file.absolutePath)
        try {
            recorder.start()
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
        synchronized(recorders) { recorders[key] = recorder }
        return true
    }

    fun isRecording(context: Context, key: Int): Boolean {
        return synchronized(recorders) { recorders.containsKey(key) }
    }

    fun stopRecording(context: Context, key: Int) {
        synchronized(recorders) { recorders.remove(key) }?.stop()
    }
}
