/*
 * The presenter keeps the recording clock. onClickRecord stamps startedAt and posts tick on the
 * main looper every 100 ms. tick updates the bar and the mm:ss label, and calls onStopRecord
 * itself at the limit. Recording, stopping and playback first read the view's status and ignore
 * taps that do not fit it. onSubmit and onCancel stop the clock, the player and the recorder
 * before the dialog is dismissed.
 */
package io.lorralor.sdk.sectionsurvey.ui.dialog.voice

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import io.lorralor.sdk.sectionsurvey.ui.dialog.voice.VoiceDialogView.VoiceRecordingStatus
import io.lorralor.sharedmodule.R

/**
 * Runs the voice answer flow: ready -> recording (a clock up to the maximum time, which stops the
 * recording by itself) -> recorded, where the answer can be played, recorded again or submitted.
 * An answer recorded earlier (the file exists) opens in recorded.
 */
class VoiceDialogPresenter(private val view: VoiceDialogContract.View) : VoiceDialogContract.Presenter {
    private val handler = Handler(Looper.getMainLooper())
    private var startedAt = 0L

    private val tick = object : Runnable {
        override fun run() {
            val elapsed = (SystemClock.elapsedRealtime() - startedAt).toInt()
            val max = view.getMaxRecordingTimeInMilis()
            view.setRecordProgressbar(minOf(elapsed, max))
            view.setRecordSec(seconds(minOf(elapsed, max)))
            // At the limit, onStopRecord ends the recording through its recording branch. For
            // example, a 60000 ms limit reached at 60080 ms shows 01:00.
            if (elapsed >= max) onStopRecord() else handler.postDelayed(this, 100)
        }
    }

    init {
        // The view is queried as soon as the presenter is built. An answer from before gets the
        // recorded buttons without any status being written.
        if (view.audioFileExist()) showRecordedButtons() else showReady()
    }

    private fun seconds(ms: Int): String {
        val s = ms / 1000
        return String.format("%02d:%02d", s / 60, s % 60)
    }

    private fun showReady() {
        view.setCurrentStatus(VoiceRecordingStatus.ready)
        view.showRecordBtn()
        view.hideStopBtn()
        view.hideStartAudioBtn()
        view.hideRefreshBtn()
        view.hideRecordProgressbar()
        view.hideRecordSec()
        view.enableSubmit(false)
    }

    private fun showRecorded() {
        view.setCurrentStatus(VoiceRecordingStatus.recorded)
        showRecordedButtons()
    }

    private fun showRecordedButtons() {
        view.hideRecordBtn()
        view.hideStopBtn()
        view.showStartAudioBtn()
        view.showRefreshBtn()
        view.setEnabledRefreshRecordBtn(true)
        view.enableSubmit(true)
    }

    override fun onClickRecord() {
        // Recording starts only from ready. A tap in any other status is ignored.
        if (view.getCurrentRecordingStatus() != VoiceRecordingStatus.ready) return
        view.initAndStartAudioRecorder()
        view.setCurrentStatus(VoiceRecordingStatus.recording)
        view.hideRecordBtn()
        view.showStopBtn()
        view.setEnableStopRecordBtn(true)
        view.showRecordProgressbar()
        view.initRecordProgressbar(0)
        view.showRecordSec()
        view.setRecordSecBackground(R.drawable.mtk_record_sec_background)
        view.setRecordSec(seconds(0))
        startedAt = SystemClock.elapsedRealtime()
        handler.postDelayed(tick, 100)
    }

    override fun onStopRecord() {
        // The stop button has two roles: it ends a recording, or it stops playback and returns to
        // recorded. Any other status is ignored.
        when (view.getCurrentRecordingStatus()) {
            VoiceRecordingStatus.recording -> {
                handler.removeCallbacks(tick)
                view.stopAudioRecorder()
                showRecorded()
            }
            VoiceRecordingStatus.playing -> {
                view.stopAudioPlayer()
                view.setCurrentStatus(VoiceRecordingStatus.recorded)
            }
            else -> {}
        }
    }

    override fun onStartRecordedAudio() {
        // An answer recorded before the dialog opened plays from the ready status the view starts in.
        val status = view.getCurrentRecordingStatus()
        if (status != VoiceRecordingStatus.recorded && status != VoiceRecordingStatus.ready) return
        view.setCurrentStatus(VoiceRecordingStatus.playing)
        view.initAndStartAudioPlayer(view.getAudioFilePath())
    }

    override fun onRefresh() {
        // Playback is stopped before the file it reads is removed.
        view.stopAudioPlayer()
        view.removeAudioFile()
        view.refreshTranscribe()
        showReady()
    }

    override fun onSubmit() {
        // The clock is removed first, so a pending tick cannot call onStopRecord after the
        // recorder has been stopped here.
        handler.removeCallbacks(tick)
        view.stopAudioPlayer()
        view.stopAudioRecorder()
        view.disableAction()
        view.showSubmitProgress()
        // The duration comes from the view, not from the presenter's clock.
        view.onRecorded(view.getAudioFilePath(), null, null, view.getDuration())
        view.dismissDialog()
    }

    override fun onCancel() {
        // The clock is stopped here as well, so a cancel during recording leaves no tick running.
        handler.removeCallbacks(tick)
        view.stopAudioPlayer()
        view.stopAudioRecorder()
        view.cancelRecording()
        view.dismissDialog()
    }
}
