package io.lorralor.sdk.sectionsurvey.ui.dialog.voice

import android.os.Handler
import android.os.Looper
import io.lorralor.sdk.sectionsurvey.ui.dialog.voice.VoiceDialogView.VoiceRecordingStatus
import io.lorralor.sharedmodule.R

/**
 * Runs the voice dialog: record up to the view's time limit, stop, play back, redo, submit or
 * cancel. The dialog opens ready (its layout's first state).
 */
class VoiceDialogPresenter(private val view: VoiceDialogContract.View) : VoiceDialogContract.Presenter {
    private val handler = Handler(Looper.getMainLooper())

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
                        if (view.getCurrentRecordingStatus() == VoiceRecordingStatus.recording) {
                            view.setRecordProgressbar(elapsed)
                            view.setRecordSec("${elapsed / 1000}s")
                            if (elapsed >= maxMillis) onStopRecord()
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

    private fun showReady() {
        view.setCurrentStatus(VoiceRecordingStatus.ready)
        view.showRecordBtn()
        view.hideStopBtn()
        view.hideRefreshBtn()
        view.hideStartAudioBtn()
        view.hideRecordSec()
        view.hideRecordProgressbar()
        view.initRecordProgressbar(0)
        view.enableSubmit(false)
    }

    override fun onClickRecord() {
        if (view.getCurrentRecordingStatus() != VoiceRecordingStatus.ready) return
        view.setCurrentStatus(VoiceRecordingStatus.recording)
        view.hideRecordBtn()
        view.showStopBtn()
        view.setEnableStopRecordBtn(true)
        view.showRecordProgressbar()
        view.initRecordProgressbar(0)
        view.setRecordSec("0s")
        view.setRecordSecBackground(R.drawable.bg_clear_blue_radius_28)
        view.showRecordSec()
        view.initAndStartAudioRecorder()
        startTicker(view.getMaxRecordingTimeInMilis())
    }

    override fun onStopRecord() {
        when (view.getCurrentRecordingStatus()) {
            VoiceRecordingStatus.recording -> {
                stopTicker()
                view.stopAudioRecorder()
                view.setRecordSec("${view.getDuration().toInt()}s")
                view.setRecordSecBackground(R.drawable.bg_stroke_bluey_grey_two_radius_28)
                view.enableSubmit(true)
            }
            VoiceRecordingStatus.playing -> view.stopAudioPlayer()
            else -> return
        }
        view.setCurrentStatus(VoiceRecordingStatus.recorded)
        view.hideStopBtn()
        view.showRefreshBtn()
        view.setEnabledRefreshRecordBtn(true)
        view.showStartAudioBtn()
    }

    override fun onStartRecordedAudio() {
        if (view.getCurrentRecordingStatus() != VoiceRecordingStatus.recorded) return
        view.setCurrentStatus(VoiceRecordingStatus.playing)
        view.hideStartAudioBtn()
        view.showStopBtn()
        view.initAndStartAudioPlayer(view.getAudioFilePath())
    }

    override fun onRefresh() {
        view.stopAudioPlayer()
        view.removeAudioFile()
        view.refreshTranscribe()
        showReady()
    }

    override fun onSubmit() {
        view.disableAction()
        view.hideSubmitBtn()
        view.showSubmitProgress()
        view.onRecorded(view.getAudioFilePath(), null, null, view.getDuration())
        view.dismissDialog()
    }

    override fun onCancel() {
        stopTicker()
        view.stopAudioRecorder()
        view.stopAudioPlayer()
        view.removeAudioFile()
        view.cancelRecording()
        view.dismissDialog()
    }

    companion object {
        private const val TICK_MILLIS = 100L
    }
}
