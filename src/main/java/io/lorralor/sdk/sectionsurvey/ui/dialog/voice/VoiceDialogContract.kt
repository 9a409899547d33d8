/*
 * Splits the voice answer dialog into two parts. The View owns the recorder, player, audio file
 * and widgets. The Presenter decides the order of those calls. VoiceDialogPresenter takes the View
 * in its constructor and reacts to the six user actions declared below. The status lives in the
 * view as a VoiceDialogView.VoiceRecordingStatus: it is written through setCurrentStatus and read
 * back through getCurrentRecordingStatus.
 */
package io.lorralor.sdk.sectionsurvey.ui.dialog.voice

import android.content.Context

/**
 * The voice answer dialog's view and the presenter that runs its record / stop / play / submit flow.
 */
interface VoiceDialogContract {
    interface View {
        fun getViewContext(): Context
        fun audioFileExist(): Boolean
        fun getCurrentQuestionId(): String
        fun cancelRecording()
        fun disableAction()
        fun dismissDialog()
        fun enableSubmit(enable: Boolean)
        fun getAudioFilePath(): String?
        fun getCurrentRecordingStatus(): VoiceDialogView.VoiceRecordingStatus
        fun getDuration(): Double
        /**
         * The limit in milliseconds. The presenter's clock stops the recording once this much time
         * has passed.
         */
        fun getMaxRecordingTimeInMilis(): Int
        fun hideRecordBtn()
        fun hideRecordProgressbar()
        fun hideRecordSec()
        fun hideRefreshBtn()
        fun hideStartAudioBtn()
        fun hideStopBtn()
        fun hideSubmitBtn()
        fun initAndStartAudioPlayer(audioUri: String?)
        fun initAndStartAudioRecorder()
        /**
         * Receives the starting progress. The presenter passes 0 when recording starts.
         */
        fun initRecordProgressbar(progress: Int)
        /**
         * The presenter passes null for recognizeText and locale, and the view's own getDuration
         * as the recording time.
         */
        fun onRecorded(audioFilePath: String?, recognizeText: String?, locale: String?, audioRecordTime: Double?)
        fun refreshTranscribe()
        fun removeAudioFile()
        fun setCurrentStatus(status: VoiceDialogView.VoiceRecordingStatus)
        fun setEnableStopRecordBtn(enable: Boolean)
        fun setEnabledRefreshRecordBtn(enable: Boolean)
        fun setRecordProgressbar(progress: Int)
        fun setRecordSec(sec: String)
        fun setRecordSecBackground(drawable: Int)
        fun showRecordBtn()
        fun showRecordProgressbar()
        fun showRecordSec()
        fun showRefreshBtn()
        fun showStartAudioBtn()
        fun showStopBtn()
        fun showSubmitProgress()
        fun stopAudioPlayer()
        fun stopAudioRecorder()
    }

    interface Presenter {
        fun onCancel()
        fun onSubmit()
        fun onClickRecord()
        fun onStopRecord()
        fun onRefresh()
        fun onStartRecordedAudio()
    }
}
