package io.lorralor.sdk.sectionsurvey.ui.dialog.video

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/**
 * Stand-in for the SDK's camera recorder: the camera is a device that is not here. It shows a
 * plain preview square in the container naming the chosen camera, records nothing and writes no
 * file, so the video dialog's record/stop/submit flow can run.
 */
class CameraRecorder(private val activity: Activity, private val isFrontCamera: Boolean, private val container: ViewGroup) {
    var path: String? = null
    private var preview: View? = null
    var isRecording = false
        private set

    fun build() {
        clear()
        preview = TextView(activity).apply {
            text = if (isFrontCamera) "front camera" else "rear camera"
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.DKGRAY)
        }
        container.addView(preview, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    fun start() {
        isRecording = true
    }

    fun stop() {
        isRecording = false
    }

    fun clear() {
        isRecording = false
        preview?.let { container.removeView(it) }
        preview = null
    }

    fun onPause() {}

    fun onResume(showPreview: Boolean) {
        preview?.visibility = if (showPreview) View.VISIBLE else View.INVISIBLE
    }
}
