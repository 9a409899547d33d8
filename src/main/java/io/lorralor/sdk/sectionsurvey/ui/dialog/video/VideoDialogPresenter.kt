package io.lorralor.sdk.sectionsurvey.ui.dialog.video

import android.os.Handler
import android.os.Looper
import io.lorralor.sharedmodule.R

/**
 * Runs the video dialog: pick the camera, record up to the time limit (30 s when none is given),
 * stop, redo, submit or cancel. A file recorded before opens the dialog in the recorded state.
 */
class VideoDialogPresenter : VideoDialogContract.Presenter {
    private lateinit var view: VideoDialogContract.View
    private val handler = Handler(Looper.getMainLooper())

    private val maxMillis: Int
        get() = view.getRecordingTimeInMilis()?.takeIf { it > 0 } ?: 30000

    private var ticker: Thread? = null

    /** Advances the progress every tick of real time while recording and stops at the time limit. */
    private fun startTicker(maxMillis: Int) {
        val startedAt = System.nanoTime()
        ticker = Thread {
            try {
                while (true) {
                    Thread.sleep(TICK_MILLIS)
                    val elapsed = ((System.nanoTime() - startedAt) / 1_000_000).toInt()
                    handler.post {
                        if (view.getCurrentRecordingStatus() == RecordingStatus.recording) {
                            view.setRecordProgressbar(elapsed)
                            view.setRecordSec("${elapsed / 1000}s")
                            if (elapsed >= maxMillis) view.stopRecord()
                        }
                    }
                }
            } catch (e: InterruptedException) {
                // stopped
            }
        }.apply { start() }
    }

    private fun stopTicker() {
        ticker?.interrupt()
        ticker = null
    }

    override fun attachView(view: VideoDialogContract.View) {
        this.view = view
    }

    override fun init() {
        view.showCameraProgressbar()
        view.displayDirectTab(view.isFrontCam())
        view.buildRecorder()
        view.hideCameraProgressbar()
        view.initRecordProgressbar()
        if (view.videoFileExist()) showRecorded() else showReady()
    }

    private fun showReady() {
        view.updateCurrentStatus(RecordingStatus.ready)
        view.showRecordBtn()
        view.hideStopRecordBtn()
        view.hideStartVideoBtn()
        view.hideRecordSec()
        view.setRecordProgressbar(0)
        view.setEnabledRefreshRecordBtn(false)
        view.setCamDirectionAlpha(1f)
        view.enableSubmit(false)
    }

    private fun showRecorded() {
        view.updateCurrentStatus(RecordingStatus.recorded)
        view.hideRecordBtn()
        view.hideStopRecordBtn()
        view.showStartVideoBtn()
        view.setEnabledRefreshRecordBtn(true)
        view.setCamDirectionAlpha(1f)
        view.enableSubmit(true)
    }

    override fun camDirection(isFront: Boolean) {
        if (view.getCurrentRecordingStatus() != RecordingStatus.ready || view.isFrontCam() == isFront) return
        view.displayDirectTab(isFront)
        view.buildRecorder()
    }

    override fun onClickRecord() {
        if (view.getCurrentRecordingStatus() != RecordingStatus.ready) return
        view.updateCurrentStatus(RecordingStatus.recording)
        view.setCamDirectionAlpha(0.3f)
        view.hideRecordBtn()
        view.showStopRecordBtn()
        view.setEnableStopRecordBtn(true)
        view.setRecordSec("0s")
        view.setRecordSecBackground(R.drawable.bg_clear_blue_radius_28)
        view.showRecordSec()
        view.startCameraRecorder(view.getVideoFilePath())
        startTicker(maxMillis)
    }

    override fun onStopRecord() {
        if (view.getCurrentRecordingStatus() != RecordingStatus.recording) return
        stopTicker()
        view.stopCameraRecorder()
        view.setRecordSecBackground(R.drawable.bg_stroke_bluey_grey_two_radius_28)
        showRecorded()
    }

    override fun onRefresh() {
        if (view.getCurrentRecordingStatus() != RecordingStatus.recorded) return
        view.removeVideoFile()
        showReady()
        view.buildRecorder()
    }

    override fun onSubmit() {
        view.disableAction()
        view.hideSubmitBtn()
        view.showSubmitProgress()
        val path = view.getVideoFilePath()
        val duration = if (path != null && view.videoFileExist()) view.getDuration(path) else 0.0
        view.onRecorded(view.getBase64String(path), view.getQuestionId(), path, duration)
        view.dismissDialog()
    }

    override fun onCancel() {
        stopTicker()
        if (view.getCurrentRecordingStatus() == RecordingStatus.recording) view.stopCameraRecorder()
        view.clearRecorder()
        view.removeVideoFile()
        view.cancelRecording()
        view.dismissDialog()
    }

    companion object {
        private const val TICK_MILLIS = 100L
    }
}
