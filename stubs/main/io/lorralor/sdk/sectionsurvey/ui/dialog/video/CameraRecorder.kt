/*
 * Stand-in for the SDK's camera recorder (the camera is a device the host doesn't have). It shows
 * a plain preview panel naming the camera direction, records nothing, and on stop leaves an empty
 * clip file at the path, so the video answer flow runs.
 */
package io.lorralor.sdk.sectionsurvey.ui.dialog.video

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import java.io.File

/** Camera preview in a container and recording of a clip to path. */
class CameraRecorder(private val activity: Activity, private val isFrontCamera: Boolean, private val container: ViewGroup) {
    var path: String? = null
    private var preview: TextView? = null
    private var recording = false

    fun build() {
        clear()
        preview = TextView(activity).apply {
            setBackgroundColor(Color.DKGRAY)
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            text = if (isFrontCamera) "front camera" else "rear camera"
        }
        container.addView(preview, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    fun clear() {
        preview?.let { container.removeView(it) }
        preview = null
    }

    fun start() {
        recording = true
    }

    fun stop() {
        if (!recording) return
        recording = false
        path?.let { File(it).createNewFile() }
    }

    fun onPause() {}

    fun onResume(showPreview: Boolean) {
        if (showPreview && preview == null) build()
    }
}
