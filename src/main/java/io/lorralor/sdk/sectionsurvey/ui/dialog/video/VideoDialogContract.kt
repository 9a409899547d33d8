/*
 * Splits the video answer dialog into two parts. The View is passive and owns the camera,
 * recorder, clip file and widgets. The Presenter decides the order of those calls.
 * VideoDialogPresenter drives each step only through View methods. attachView has to come first,
 * because the presenter's other methods return at once while no view is attached.
 */
package io.lorralor.sdk.sectionsurvey.ui.dialog.video

import android.content.Context

/**
 * The video answer dialog's view and the presenter that runs its camera / record / stop / submit
 * flow.
 */
interface VideoDialogContract {
    interface View {
        fun buildRecorder()
        fun cancelRecording()
        fun clearRecorder()
        fun disableAction()
        fun dismissDialog()
        fun displayDirectTab(isFrontCamera: Boolean)
        fun enableSubmit(enable: Boolean)
        /**
         * The presenter reads this only at submit, passing the clip's path, which may be null, and
         * hands the result to onRecorded.
         */
        fun getBase64String(filePath: String?): String?
        fun getCurrentRecordingStatus(): RecordingStatus?
        fun getDuration(videoFilePath: String): Double
        fun getQuestionId(): String
        /**
         * The maximum recording length in milliseconds. The presenter treats null as no limit,
         * which it turns into Int.MAX_VALUE.
         */
        fun getRecordingTimeInMilis(): Int?
        fun getVideoFilePath(): String?
        fun getViewContext(): Context
        fun hideCameraProgressbar()
        fun hideRecordBtn()
        fun hideRecordSec()
        fun hideStartVideoBtn()
        fun hideStopRecordBtn()
        fun hideSubmitBtn()
        fun initRecordProgressbar()
        fun isFrontCam(): Boolean
        /**
         * Delivers the submitted answer. duration is in seconds and comes from getDuration, or
         * from the timed recording length when getDuration is not usable.
         */
        fun onRecorded(base64String: String?, questionId: String?, path: String?, duration: Double?)
        fun removeVideoFile()
        fun setCamDirectionAlpha(alpha: Float)
        fun setEnableStopRecordBtn(condition: Boolean)
        fun setEnabledRefreshRecordBtn(condition: Boolean)
        fun setRecordProgressbar(currentMils: Int)
        fun setRecordSec(sec: String?)
        fun setRecordSecBackground(drawable: Int)
        fun showCameraProgressbar()
        fun showRecordBtn()
        fun showRecordSec()
        fun showStartVideoBtn()
        fun showStopRecordBtn()
        fun showSubmitProgress()
        fun startCameraRecorder(path: String?)
        fun stopCameraRecorder()
        fun stopRecord()
        /**
         * The presenter writes each status change here and reads it back through
         * getCurrentRecordingStatus to guard its actions.
         */
        fun updateCurrentStatus(currentStatus: RecordingStatus?)
        fun videoFileExist(): Boolean
    }

    interface Presenter {
        fun attachView(view: View)
        fun init()
        fun camDirection(isFrontCamera: Boolean)
        fun onCancel()
        fun onSubmit()
        fun onClickRecord()
        fun onStopRecord()
        fun onRefresh()
    }
}
