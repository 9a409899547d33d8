/*
 * The presenter keeps the recording clock itself. onClickRecord stamps startedAt and posts tick on
 * the main looper every 100 ms. tick writes the progress and an mm:ss label. onStopRecord,
 * onSubmit and onCancel remove any pending tick. The recording status lives in the view: the
 * presenter writes it through updateCurrentStatus and checks it before camera switches, recording
 * and stopping, so taps in the wrong status are ignored. elapsed holds the clamped clock value and
 * feeds onSubmit's fallback duration.
 */
package io.lorralor.sdk.sectionsurvey.ui.dialog.video

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import io.lorralor.sharedmodule.R
import java.io.File

/**
 * Runs the video answer flow: ready (camera preview, direction can change) -> recording (a clock
 * up to the maximum time, which stops the recording by itself) -> recorded, where the clip can be
 * watched, recorded again or submitted. A clip recorded earlier (the file exists) opens in
 * recorded.
 */
class VideoDialogPresenter : VideoDialogContract.Presenter {
    private var view: VideoDialogContract.View? = null
    private val handler = Handler(Looper.getMainLooper())
    private var startedAt = 0L
    private var elapsed = 0

    private val tick = object : Runnable {
        override fun run() {
            val v = view ?: return
            // When the view gives no maximum there is no limit, so the clock never stops the
            // recording by itself.
            val max = v.getRecordingTimeInMilis() ?: Int.MAX_VALUE
            // The value is clamped so the bar and label never go past the maximum. With a 30000 ms
            // limit and 30140 ms gone, elapsed is 30000.
            elapsed = minOf((SystemClock.elapsedRealtime() - startedAt).toInt(), max)
            v.setRecordProgressbar(elapsed)
            v.setRecordSec(seconds(elapsed))
            // At the limit, tick hands over to the view's stopRecord instead of posting itself
            // again.
            if (elapsed >= max) v.stopRecord() else handler.postDelayed(this, 100)
        }
    }

    override fun attachView(view: VideoDialogContract.View) {
        this.view = view
    }

    private fun seconds(ms: Int): String {
        val s = ms / 1000
        // Shows whole seconds as mm:ss. For example, 75400 ms gives 75 s, shown as 01:15.
        return String.format("%02d:%02d", s / 60, s % 60)
    }

    override fun init() {
        val v = view ?: return
        v.displayDirectTab(v.isFrontCam())
        v.initRecordProgressbar()
        // A clip file left from before opens straight in recorded, and the camera recorder is not
        // built.
        if (v.videoFileExist()) showRecorded() else showReady()
    }

    private fun showReady() {
        val v = view ?: return
        v.updateCurrentStatus(RecordingStatus.ready)
        v.showCameraProgressbar()
        v.buildRecorder()
        v.hideCameraProgressbar()
        v.showRecordBtn()
        v.hideStopRecordBtn()
        v.hideStartVideoBtn()
        v.hideRecordSec()
        v.setEnabledRefreshRecordBtn(false)
        v.setCamDirectionAlpha(1f)
        v.enableSubmit(false)
    }

    private fun showRecorded() {
        val v = view ?: return
        v.updateCurrentStatus(RecordingStatus.recorded)
        v.hideRecordBtn()
        v.hideStopRecordBtn()
        v.showStartVideoBtn()
        v.setEnabledRefreshRecordBtn(true)
        v.setCamDirectionAlpha(0.3f)
        v.enableSubmit(true)
    }

    override fun camDirection(isFrontCamera: Boolean) {
        val v = view ?: return
        // Switching is allowed only while ready and only to the other camera. The recorder is then
        // rebuilt for the new direction.
        if (v.getCurrentRecordingStatus() != RecordingStatus.ready || v.isFrontCam() == isFrontCamera) return
        v.displayDirectTab(isFrontCamera)
        v.buildRecorder()
    }

    override fun onClickRecord() {
        val v = view ?: return
        if (v.getCurrentRecordingStatus() != RecordingStatus.ready) return
        v.startCameraRecorder(v.getVideoFilePath())
        v.updateCurrentStatus(RecordingStatus.recording)
        v.hideRecordBtn()
        v.showStopRecordBtn()
        v.setEnableStopRecordBtn(true)
        v.setCamDirectionAlpha(0.3f)
        v.initRecordProgressbar()
        v.showRecordSec()
        v.setRecordSecBackground(R.drawable.mtk_record_sec_background)
        v.setRecordSec(seconds(0))
        startedAt = SystemClock.elapsedRealtime()
        elapsed = 0
        // The first tick runs after 100 ms, so 00:00 shows until then.
        handler.postDelayed(tick, 100)
    }

    override fun onStopRecord() {
        val v = view ?: return
        if (v.getCurrentRecordingStatus() != RecordingStatus.recording) return
        handler.removeCallbacks(tick)
        // elapsed is worked out again at the moment of the stop, because the last tick can be up
        // to a tick interval old.
        elapsed = minOf((SystemClock.elapsedRealtime() - startedAt).toInt(), v.getRecordingTimeInMilis() ?: Int.MAX_VALUE)
        v.stopCameraRecorder()
        showRecorded()
    }

    override fun onRefresh() {
        val v = view ?: return
        // The old clip is removed before showReady builds a new recorder.
        v.removeVideoFile()
        showReady()
    }

    override fun onSubmit() {
        val v = view ?: return
        // Stops the clock in case submit comes while a recording is running.
        handler.removeCallbacks(tick)
        v.disableAction()
        v.showSubmitProgress()
        val path = v.getVideoFilePath()
        // A clip the player can't read reports the recorded time.
        val duration = path?.takeIf { File(it).exists() }?.let {
            // The fallback also covers a null path or a missing file. For example, an elapsed of
            // 12500 ms gives 12.5 seconds.
            try { v.getDuration(it) } catch (e: Exception) { null }
        } ?: elapsed / 1000.0
        v.onRecorded(v.getBase64String(path), v.getQuestionId(), path, duration)
        // The recorder is cleared only after onRecorded has received the path and the encoded
        // clip.
        v.clearRecorder()
        v.dismissDialog()
    }

    override fun onCancel() {
        val v = view ?: return
        handler.removeCallbacks(tick)
        v.clearRecorder()
        v.cancelRecording()
        v.dismissDialog()
    }
}
