/*
 * A bottom-anchored, non-cancelable dialog records a spoken answer into a given file, lets the
 * user play it back, and reports the outcome through a callback. It is the passive view for
 * VoiceDialogPresenter: button clicks go to the presenter, which drives the dialog back through
 * its show, hide, set, recorder and player methods. onCreate must run before any presenter call,
 * because it inflates the binding and creates the presenter. Many setters post their view change
 * with Util.runOnMainThread, while the plain show and hide calls touch views directly. The
 * callback gets the file path, text, locale and duration of a finished take, or four nulls on
 * cancel.
 */
package io.lorralor.sdk.sectionsurvey.ui.dialog.voice

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.appcompat.content.res.AppCompatResources
import io.lorralor.sdk.common.util.Util
import io.lorralor.sdk.speech.VoicePlayer
import io.lorralor.sdk.speech.VoiceRecorder
import io.lorralor.sharedmodule.R
import io.lorralor.sharedmodule.databinding.DialogVoiceBottomSheetBinding
import java.io.File

/**
 * audioFile is both the recording target and the playback source, and it is what removeAudioFile
 * deletes. recordingTime serves as the progress bar maximum and as the value returned by
 * getMaxRecordingTimeInMilis.
 */
class VoiceDialogView (
    context: Context,
    val questionId: String,
    private val locale: String,
    private val audioFile: File?,
    val recordingTime: Int,
    private val callback: (audioPath: String?, recognizeText: String?, locale: String?, audioRecordTime: Double?) -> Unit): Dialog(context), VoiceDialogContract.View,
    View.OnClickListener {

    /**
     * Both fields are assigned in onCreate, so touching them before the dialog is created throws
     * UninitializedPropertyAccessException.
     */
    lateinit var presenter: VoiceDialogPresenter
    lateinit var binding: DialogVoiceBottomSheetBinding

    /**
     * The no-title feature must be requested before setContentView in onCreate, which is why it
     * sits in the initializer.
     */
    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
    }

    /**
     * 녹음 중인 프로세스 섹션
     */
    private var voiceRecorder: VoiceRecorder? = null // 음성 녹음을 담당하는 VoiceRecorder

    private var count: Int = 0

    private var transcriptionAry: MutableList<String>? = null

    /**
     * Length reported by the recorder when it was last stopped; it stays 0.0 until the first
     * recording ends.
     */
    private var duration: Double = 0.0

    private var voicePlayer: VoicePlayer? = null

    override fun getViewContext(): Context {
        return context
    }

    /**
     * False both when no file was supplied and when the supplied file is not on disk.
     */
    override fun audioFileExist(): Boolean {
        return audioFile != null && audioFile.exists()
    }

    override fun getCurrentQuestionId(): String { return questionId }

    /**
     * Passing all nulls lets the caller tell a cancel apart from a finished recording in
     * onRecorded.
     */
    override fun cancelRecording() { callback.invoke(null, null, null, null) }

    override fun disableAction() {
        binding.tvCancel.isEnabled = false
        binding.ivRefreshBtn.isEnabled = false
        binding.ivStartAudio.isEnabled = false
    }

    override fun dismissDialog() { this.dismiss() }

    override fun enableSubmit(enable: Boolean) {
        Util.runOnMainThread { binding.tvSubmit.isEnabled = enable }
    }

    override fun getAudioFilePath(): String? {
        return audioFile?.absolutePath
    }

    override fun getCurrentRecordingStatus(): VoiceRecordingStatus {
        // Falls back to ready when no status has been set yet.
        return currentStatus ?: VoiceRecordingStatus.ready
    }

    override fun getDuration(): Double {
        return duration
    }

    override fun getMaxRecordingTimeInMilis(): Int {
        return recordingTime
    }

    override fun hideRecordBtn() { binding.ivRecordBtn.visibility = View.GONE }

    override fun hideRecordProgressbar() { binding.pbRecord.visibility = View.INVISIBLE }

    override fun hideRecordSec() { binding.tvRecordSec.visibility = View.GONE }

    override fun hideRefreshBtn() { binding.ivRefreshBtn.visibility = View.GONE }

    override fun hideStartAudioBtn() { binding.ivStartAudio.visibility = View.GONE }

    override fun hideStopBtn() {
        Util.runOnMainThread { binding.ivStopRecord.visibility = View.GONE }
    }

    override fun hideSubmitBtn() { binding.tvSubmit.visibility = View.INVISIBLE }

    override fun initAndStartAudioPlayer(audioUri: String?) {
        // Any earlier player is stopped first so two clips never overlap. With a null URI the old,
        // stopped player stays in the field.
        voicePlayer?.stop()

        if (audioUri != null) {
            // Playback completion goes through presenter.onStopRecord, the same path as the stop
            // button.
            voicePlayer = VoicePlayer(audioUri) {
                presenter.onStopRecord()
            }
            voicePlayer?.start()
        }
    }

    override fun initAndStartAudioRecorder() {

        // Each new take starts with an empty transcription list and a zeroed count before
        // recording begins.
        transcriptionAry = mutableListOf()

        count = 0

        startVoiceRecorder()
    }

    override fun initRecordProgressbar(progress: Int) {
        binding.pbRecord.progress = progress
        // With recordingTime 30000 and progress 0, the primary bar is empty over a full secondary
        // track, which marks the whole time budget.
        binding.pbRecord.max = recordingTime
        binding.pbRecord.secondaryProgress = recordingTime
    }

    override fun onClick(v: View) {
        // Haptic feedback fires for every click before dispatch. Ids not matched below do nothing
        // beyond that.
        Util.addHaptic(v)

        when (v.id) {
            R.id.tv_cancel -> {
                presenter.onCancel()
            }
            R.id.tv_submit -> {
                presenter.onSubmit()
            }
            R.id.iv_record_btn -> {
                presenter.onClickRecord()
            }
            R.id.iv_stop_record -> {
                presenter.onStopRecord()
            }
            R.id.iv_refresh_btn -> {
                presenter.onRefresh()
            }
            R.id.iv_start_audio -> {
                presenter.onStartRecordedAudio()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = DialogVoiceBottomSheetBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.tvCancel.setOnClickListener(this)
        binding.tvSubmit.setOnClickListener(this)
        binding.ivRecordBtn.setOnClickListener(this)
        binding.ivStopRecord.setOnClickListener(this)
        binding.ivRefreshBtn.setOnClickListener(this)
        binding.ivStartAudio.setOnClickListener(this)

        // Submit stays disabled until the presenter calls enableSubmit after a recording exists.
        binding.tvSubmit.isEnabled = false

        // Back presses and outside touches do not close the dialog. It closes only through the
        // presenter's cancel or submit flows.
        setCancelable(false)

        // The window may be null. When present, full width, wrapped height and bottom gravity make
        // the dialog behave as a bottom sheet.
        this.window.let {
            it?.let {
                it.setBackgroundDrawable(AppCompatResources.getDrawable(context, R.drawable.layout_round_top_white))
                val layoutParam = it.attributes
                layoutParam.width = WindowManager.LayoutParams.MATCH_PARENT
                layoutParam.height = WindowManager.LayoutParams.WRAP_CONTENT
                layoutParam.windowAnimations = R.style.QuestionDialogAnimation
                it.attributes = layoutParam
                it.setGravity(Gravity.BOTTOM)
            }
        }
        // The presenter is created only after the binding and listeners exist, since it
        // immediately relies on them through the view methods.
        presenter = VoiceDialogPresenter(this)
        setCurrentStatus(VoiceRecordingStatus.ready)
    }

    override fun onRecorded(audioFilePath: String?, recognizeText: String?, locale: String?, audioRecordTime: Double?) {
        callback.invoke(audioFilePath, recognizeText, locale, audioRecordTime)
    }

    override fun refreshTranscribe() { transcriptionAry = mutableListOf() }

    override fun removeAudioFile() {
        if (audioFile != null && audioFile.exists()) audioFile.delete()
    }

    private var currentStatus: VoiceRecordingStatus? = null // 현재 음성녹음 상태
    /**
     * The status is stored synchronously, so getCurrentRecordingStatus reflects it at once even
     * though the text update is posted. The color is first reset to base2, and the ready branch
     * posts its own color change after that reset.
     */
    override fun setCurrentStatus(status: VoiceRecordingStatus) {
        currentStatus = status
        Util.runOnMainThread { binding.tvStatus.setTextColor(context.getColor(R.color.mtk_common_base2TextColor)) }

        when(status) {
            VoiceRecordingStatus.ready -> {
                Util.runOnMainThread {
                    binding.tvStatus.text = context.getString(R.string.common_text_tap_to_audio_record)
                    binding.tvStatus.setTextColor(context.getColor(R.color.mtk_common_baseTextColor))
                }
            }
            VoiceRecordingStatus.readyCount -> {
                Util.runOnMainThread {  binding.tvStatus.text = context.getString(R.string.common_text_ready) }
            }
            VoiceRecordingStatus.recording -> {
                Util.runOnMainThread {  binding.tvStatus.text = context.getString(R.string.common_text_audio_recording) }
            }
            VoiceRecordingStatus.recorded -> {
                Util.runOnMainThread {  binding.tvStatus.text = context.getString(R.string.common_text_audio_recorded) }
            }
            VoiceRecordingStatus.playing -> {
                Util.runOnMainThread {  binding.tvStatus.text = context.getString(R.string.common_text_playing) }
            }
        }
    }

    override fun setEnableStopRecordBtn(enable: Boolean) {
        Util.runOnMainThread { binding.ivStopRecord.isEnabled = enable }
    }

    override fun setEnabledRefreshRecordBtn(enable: Boolean) {
        Util.runOnMainThread {  binding.ivRefreshBtn.isEnabled = enable }
    }

    override fun setRecordProgressbar(progress: Int) {
        Util.runOnMainThread {  binding.pbRecord.progress = progress }
    }

    override fun setRecordSec(sec : String) {
        Util.runOnMainThread { binding.tvRecordSec.text = sec }
    }

    override fun setRecordSecBackground(drawable: Int) {
        Util.runOnMainThread { binding.tvRecordSec.background = AppCompatResources.getDrawable(context, drawable) }
    }

    override fun showRecordBtn() { binding.ivRecordBtn.visibility = View.VISIBLE }

    override fun showRecordProgressbar() {
        Util.runOnMainThread { binding.pbRecord.visibility = View.VISIBLE }
    }

    override fun showRecordSec() { binding.tvRecordSec.visibility = View.VISIBLE }

    override fun showRefreshBtn() { binding.ivRefreshBtn.visibility = View.VISIBLE }

    override fun showStartAudioBtn() {
        Util.runOnMainThread { binding.ivStartAudio.visibility = View.VISIBLE }
    }

    override fun showStopBtn() { binding.ivStopRecord.visibility = View.VISIBLE }

    override fun showSubmitProgress() { binding.pbSubmit.visibility = View.VISIBLE }

    override fun stopAudioPlayer() {
        // Clearing the field means a later initAndStartAudioPlayer has no old player to stop.
        voicePlayer?.stop()
        voicePlayer = null
    }

    override fun stopAudioRecorder() {
        stopVoiceRecorder()
    }

    private fun startVoiceRecorder() {
        // Any running recorder is stopped first. Without an audio file path no new recorder
        // starts, and the stopped instance stays in the field.
        voiceRecorder?.stop()
        val audioFilePath = getAudioFilePath()
        audioFilePath?.let {
            voiceRecorder =  VoiceRecorder(audioFilePath)
            voiceRecorder?.start()
        }
    }

    private fun stopVoiceRecorder() {

        // The duration is read from the recorder before it is released. With no active recorder,
        // duration keeps its previous value.
        voiceRecorder?.let {
            it.stop()
            duration = it.getDuration()
        }

        voiceRecorder = null
    }

    /**
     * Each state selects the status text shown by setCurrentStatus.
     */
    enum class VoiceRecordingStatus { ready, readyCount, recording, recorded, playing }
}
