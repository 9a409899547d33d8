/*
 * A bottom-anchored dialog that records a video answer for one question and acts as the passive
 * view of VideoDialogPresenter. onViewCreated wires every button to onClick, then creates the
 * presenter, attaches this view and calls init. Clicks are forwarded to presenter methods, and the
 * presenter drives the widgets and the camera back through the contract methods. Results leave
 * through the constructor callback: onRecorded passes base64, question id, path and duration,
 * while cancelRecording passes four nulls. The recording status lives in the companion object, so
 * every instance shares it until onDestroyView resets it.
 */
package io.lorralor.sdk.sectionsurvey.ui.dialog.video

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.appcompat.content.res.AppCompatResources
import androidx.fragment.app.DialogFragment
import io.lorralor.sdk.common.util.MTKVideoPlayerActivity
import io.lorralor.sdk.common.util.Util
import io.lorralor.sharedmodule.R
import io.lorralor.sharedmodule.databinding.DialogVideoBottomSheetBinding
import java.io.File

class VideoDialogView(private val questionId: String, private val videoFile: File?, private var maxRecordingTimeMils: Int, private val callback: (resultBase64: String?, questionId: String?, resultString: String?, duration: Double?) -> Unit) : DialogFragment(), VideoDialogContract.View, View.OnClickListener {

    /**
     * Assigned in onViewCreated; onClick and stopRecord read it, so calling them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var presenter: VideoDialogPresenter
    private var _binding: DialogVideoBottomSheetBinding? = null
    /**
     * Non-null view of _binding, usable only between onCreateView and onDestroyView.
     */
    private val binding get() = _binding!!
    /**
     * Starts as front, which matches onViewCreated disabling ivRearCam; buildRecorder reads it
     * when it creates a CameraRecorder.
     */
    private var isFrontCamera: Boolean = true
    private var cameraRecorder: CameraRecorder? = null

    companion object {
        val TAG = "VideoDialogView"
        /**
         * Held in the companion, so it outlives a single dialog and is shared by all instances.
         */
        var currentStatus: RecordingStatus? = null
    }

    override fun buildRecorder() {
        Util.runOnMainThread {
            // The old recorder is cleared before being replaced. If the context or activity is
            // null, no new one is built and the cleared instance stays referenced.
            cameraRecorder?.clear()
            context?.let { context ->
                Util.getActivity(context)?.let { activity ->
                    cameraRecorder = CameraRecorder(activity, isFrontCamera, binding.flCameraContainer)
                    cameraRecorder?.build()
                }
            }
        }
    }

    override fun cancelRecording() {
        // Four nulls are how the caller is told the recording was cancelled.
        this.callback(null, null, null, null)
    }

    override fun clearRecorder() {
        cameraRecorder?.clear()
    }

    override fun disableAction() {
        binding.tvCancel.isEnabled = false
        binding.ivRefreshBtn.isEnabled = false
        binding.ivStartVideo.isEnabled = false
        // The stop button is hidden rather than disabled like the others.
        binding.ivStopRecord.visibility = View.GONE
    }

    override fun dismissDialog() {
        this.dismiss()
    }

    override fun displayDirectTab(isFrontCamera: Boolean) {
        val context = requireContext()
        // Only the flag is stored here; the camera is not rebuilt until buildRecorder next runs.
        this.isFrontCamera = isFrontCamera
        if (isFrontCamera) {
            binding.viewFrontBar.apply { setBG(this, R.color.mtk_common_primaryColor, context) }
            binding.viewRearBar.apply { setBG(this, R.color.mtk_common_baseSeperator, context) }
        } else {
            binding.viewFrontBar.apply { setBG(this, R.color.mtk_common_baseSeperator, context) }
            binding.viewRearBar.apply { setBG(this, R.color.mtk_common_primaryColor, context) }
        }

        // The selected side's icon is enabled, so with false the front icon is disabled and the
        // rear one enabled.
        binding.ivFrontCam.apply { isEnabled = isFrontCamera }
        binding.ivRearCam.apply { isEnabled = !isFrontCamera }
    }

    override fun enableSubmit(enable: Boolean) {
        Util.runOnMainThread { binding.tvSubmit.isEnabled = enable }
    }

    override fun getBase64String(filePath: String?): String? {
        // A null path yields null without calling the converter.
        return if (filePath != null) Util.convertMediaFileToBase64(filePath) else null
    }

    override fun getCurrentRecordingStatus(): RecordingStatus? {
        return currentStatus
    }

    override fun getDuration(videoFilePath: String): Double {
        val mp = MediaPlayer.create(context, Uri.parse(videoFilePath))
        // MediaPlayer reports milliseconds, so 12500 becomes 12.5 seconds. The player is released
        // right after the read.
        val d = mp.duration / 1000.0
        mp.release()
        return d
    }

    override fun getQuestionId(): String {
        return questionId
    }

    override fun getRecordingTimeInMilis(): Int? {
        // Returns the constructor value, which is never null despite the nullable return type.
        return maxRecordingTimeMils
    }

    override fun getVideoFilePath(): String? {
        return videoFile?.absolutePath
    }

    override fun getViewContext(): Context {
        return requireContext()
    }

    override fun hideCameraProgressbar() {
        Util.runOnMainThread { binding.pbCamera.visibility = View.GONE }
    }

    override fun hideRecordBtn() {
        binding.ivRecordBtn.visibility = View.GONE
    }

    override fun hideRecordSec() {
        binding.tvRecordSec.visibility = View.GONE
    }

    override fun hideStartVideoBtn() {
        binding.ivStartVideo.visibility = View.GONE
    }

    override fun hideStopRecordBtn() {
        Util.runOnMainThread { binding.ivStopRecord.visibility = View.GONE }
    }

    override fun hideSubmitBtn() {
        // INVISIBLE keeps the button's layout space, unlike the GONE used for the other buttons.
        binding.tvSubmit.visibility = View.INVISIBLE
    }

    override fun initRecordProgressbar() {
        binding.pbRecord.apply {
            progress = 0
            // The bar's range is the recording limit in milliseconds, so with a limit of 30000,
            // setRecordProgressbar(15000) fills half.
            max = maxRecordingTimeMils
            secondaryProgress = maxRecordingTimeMils
        }
    }

    override fun isFrontCam(): Boolean {
        return isFrontCamera
    }

    override fun onClick(view: View) {
        // The haptic fires for every click, including ids that match no branch.
        Util.addHaptic(view)
        when (view.id) {
            R.id.tv_cancel -> presenter.onCancel()
            R.id.tv_submit -> presenter.onSubmit()
            R.id.ll_front_cam -> presenter.camDirection(true)
            R.id.ll_rear_cam -> presenter.camDirection(false)
            R.id.iv_record_btn -> presenter.onClickRecord()
            R.id.iv_stop_record -> presenter.onStopRecord()
            R.id.iv_refresh_btn -> presenter.onRefresh()
            R.id.iv_start_video -> {
                videoFile!!
                // The player activity is started only if the file exists; the path goes under the
                // "uriString" extra.
                if (videoFile.exists()) {
                    val i = Intent(context, MTKVideoPlayerActivity::class.java)
                    i.putExtra("uriString", videoFile.path)
                    context?.startActivity(i)
                }
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.window?.apply {
            // Requested while the dialog is being created, before any content is added, as
            // Window.requestFeature requires.
            this.requestFeature(Window.FEATURE_NO_TITLE)
            val context = requireContext()
            this.setBackgroundDrawable(AppCompatResources.getDrawable(context, R.drawable.layout_round_top_white))
        }
        return dialog
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // The layout is not attached to the container here, because the fragment adds the returned
        // root itself.
        _binding = DialogVideoBottomSheetBinding.inflate(layoutInflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding releases the views. Resetting the shared status means the next
        // dialog does not start with this one's status.
        _binding = null
        currentStatus = null
    }

    override fun onPause() {
        super.onPause()
        // Lifecycle calls are forwarded to the recorder if one has been built.
        cameraRecorder?.onPause()
    }

    override fun onRecorded(
        base64String: String?,
        questionId: String?,
        path: String?,
        duration: Double?
    ) {
        this.callback(base64String, questionId, path, duration)
    }

    override fun onResume() {
        super.onResume()
        // Passes false only when the status is recorded, and true in every other state, including
        // null.
        cameraRecorder?.onResume(currentStatus != RecordingStatus.recorded)
    }

    override fun onStart() {
        super.onStart()
        // The dialog is shown explicitly each time the fragment starts.
        dialog?.show()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.tvCancel.setOnClickListener(this)
        binding.tvSubmit.setOnClickListener(this)
        binding.llFrontCam.setOnClickListener(this)
        binding.llRearCam.setOnClickListener(this)
        binding.ivRecordBtn.setOnClickListener(this)
        binding.ivStopRecord.setOnClickListener(this)
        binding.ivRefreshBtn.setOnClickListener(this)
        binding.ivStartVideo.setOnClickListener(this)
        // Initial state: front camera selected and submit disabled until the presenter enables it.
        binding.ivRearCam.isEnabled = false
        binding.tvSubmit.isEnabled = false

        // The presenter is created after the listeners and defaults are set, so init can override
        // those defaults.
        presenter = VideoDialogPresenter()
        presenter.attachView(this)
        presenter.init()

        // Full width, height wrapping the content, anchored to the bottom with the question
        // animation.
        dialog?.window?.apply {
            this.setWindowAnimations(R.style.QuestionDialogAnimation)
            this.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            this.setGravity(Gravity.BOTTOM)
        }
    }

    override fun removeVideoFile() {
        videoFile?.run {
            // The file is deleted only if it exists, and the result of delete is ignored.
            if (this.exists()) this.delete()
        }
    }

    override fun setCamDirectionAlpha(alpha: Float) {
        Util.runOnMainThread { binding.llCamDirection.alpha = alpha }
    }

    override fun setEnableStopRecordBtn(condition: Boolean) {
        Util.runOnMainThread { binding.ivStopRecord.isEnabled = condition }
    }

    override fun setEnabledRefreshRecordBtn(condition: Boolean) {
        Util.runOnMainThread { binding.ivRefreshBtn.isEnabled = condition }
    }

    override fun setRecordProgressbar(currentMils: Int) {
        Util.runOnMainThread { binding.pbRecord.progress = currentMils }
    }

    override fun setRecordSec(sec: String?) {
        Util.runOnMainThread { binding.tvRecordSec.text = sec }
    }

    override fun setRecordSecBackground(drawable: Int) {
        Util.runOnMainThread { binding.tvRecordSec.background = AppCompatResources.getDrawable(requireContext(), drawable) }
    }

    override fun showCameraProgressbar() {
        binding.pbCamera.visibility = View.VISIBLE
    }

    override fun showRecordBtn() {
        binding.ivRecordBtn.visibility = View.VISIBLE
    }

    override fun showRecordSec() {
        binding.tvRecordSec.visibility = View.VISIBLE
    }

    override fun showStartVideoBtn() {
        Util.runOnMainThread {
            binding.ivStartVideo.visibility = View.VISIBLE
            binding.ivStartVideo.isEnabled = true
        }
    }

    override fun showStopRecordBtn() {
        binding.ivStopRecord.visibility = View.VISIBLE
    }

    override fun showSubmitProgress() {
        binding.pbSubmit.visibility = View.VISIBLE
    }

    override fun startCameraRecorder(path: String?) {
        // A null path returns without touching the recorder. The path is set before start so the
        // recorder writes to it.
        path ?: return
        Util.runOnMainThread {
            cameraRecorder?.path = path
            cameraRecorder?.start()
        }
    }

    override fun stopCameraRecorder() {
        Util.runOnMainThread {
            cameraRecorder?.stop()
        }
    }

    override fun stopRecord() {
        // Same path as tapping the stop button.
        presenter.onStopRecord()
    }

    override fun updateCurrentStatus(currentStatus: RecordingStatus?) {
        // The shared status is written before the text update is posted, so
        // getCurrentRecordingStatus already sees the new value.
        VideoDialogView.currentStatus = currentStatus
        Util.runOnMainThread {
            // Each known status maps to its string; any other status or null shows an empty label.
            binding.tvRecordStatus.text = when (VideoDialogView.currentStatus) {
                RecordingStatus.ready -> getContext()?.getString(R.string.common_text_tap_to_video_record)
                RecordingStatus.readyCount -> getContext()?.getString(R.string.common_text_ready)
                RecordingStatus.recording -> getContext()?.getString(R.string.common_text_video_recording)
                RecordingStatus.recorded -> getContext()?.getString(R.string.common_text_video_recorded)
                else -> ""
            }
        }
    }

    override fun videoFileExist(): Boolean {
         // True only when the file is non-null and exists on disk.
         videoFile?.let { file -> if (file.exists()) return true }
        return false
    }
}
