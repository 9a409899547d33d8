/*
 * Shows one voice-recording survey question in a list row and lets the user record, replay, stop
 * and discard an answer. onBind sets up the row as fresh, or as already recorded if the question
 * has a localRecording. It then wires four buttons whose handlers move currentStatus through
 * ready, recording, recorded and playing. Tapping record asks the listener for the audio
 * permission. Once it is granted, MTKUtil starts a recording keyed by the context's hash code, and
 * a worker thread counts elapsed milliseconds, drives the progress bar and, after the recorder
 * stops, stores a KmmLocalRecording on the question and passes it to the callback.
 */
package io.lorralor.sdk.sectionsurvey.ui.adapter.viewholder

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import io.lorralor.sdk.common.util.Util
import io.lorralor.sdk.sectionsurvey.listener.OnCellListener
import io.lorralor.sdk.sectionsurvey.ui.MTKSectionSurveyActivity
import io.lorralor.sharedmodule.R
import io.lorralor.sharedmodule.databinding.ItemVoiceViewHolderBinding
import io.lorralor.sharedmodule.manager.KmmSurveyDataManager
import io.lorralor.sharedmodule.model.KmmLocalRecording
import io.lorralor.sharedmodule.model.KmmSurveyQuestion
import java.io.File
import java.util.Date
import kotlin.math.roundToInt

/**
 * A row is set up through onBind. The fields below carry one row's recording and playback state
 * between its click handlers and the counting thread. onBind resets only the fields it assigns, so
 * audioDir and audioPlayer stay from earlier binds of this holder.
 */
class VoiceViewHolder(val binding: ItemVoiceViewHolderBinding) : BaseScrollSurveyViewHolder(binding.root) {
    /**
     * VOICE UI value
     */
    private var currentStatus: VoiceRecordingStatus? = null
    /**
     * Recording limit in milliseconds, also used as the progress bar maximum; it is set on every
     * bind that has a question body.
     */
    private var maxRecordingTimeMils = 0
    /**
     * A new player is created on each play tap; only the stop and refresh handlers stop it.
     */
    private var audioPlayer: MediaPlayer? = null

    /**
     * VOICE answer value
     */
    private var locale: String? = null
    /**
     * Target of the current recording, or the restored file on return; playback reads it and
     * refresh deletes it.
     */
    private var audioFile: File? = null
    /**
     * Created on the first granted recording and reused for later recordings on this holder.
     */
    private var audioDir: File? = null

    /**
     * Each value maps to one status label in displayStatus.
     */
    private enum class VoiceRecordingStatus {
        ready, readyCount, recording, recorded, playing
    }

    fun onBind(
        context: Context,
        question: KmmSurveyQuestion,
        listener: OnCellListener?,
        callback: (KmmSurveyQuestion) -> Unit
    ) {
        setHeaderArea(question)
        setAttachmentInteractions()
        setQuestionNumberAndGuideText(context, question)

        // With no question body the header and number are still shown, but the limit, locale,
        // layout state and button handlers are left unset.
        if (question.question == null) return

        // A positive recordingRule length is in seconds, so 15 becomes a 15000 ms limit. A
        // missing, zero or negative length falls back to 30000 ms.
        question.question?.recordingRule?.length?.takeIf { it > 0 }?.let {
            maxRecordingTimeMils = (it * 1000).toInt()
        } ?: run {
            maxRecordingTimeMils = 30000
        }

        // Saved on the recording with underscores turned into hyphens, so en_US is stored as
        // en-US.
        locale = question.question?.recordingRule?.locale ?: "en"

        /**
         * If user come back through nav buttons,
         * should display current recording status.
         */
        val alreadyRecorded = question.localRecording?.url?.let { url ->
            audioFile = File(url)
            // A saved url means the question already has a recording. The row reopens as recorded,
            // with play and refresh shown, the bar filled to duration seconds times 1000, and
            // record disabled. The block yields true so the fresh setup below is skipped.
            val duration = question.localRecording?.duration
            currentStatus = VoiceRecordingStatus.recorded
            showRefreshBtn()
            setEnabledRefreshRecordBtn(true)
            setEnableStopRecordBtn(true)
            showStartAudioBtn()
            hideStopBtn()
            showRecordSec()

            duration?.apply {
                initRecordProgressbar(this * 1000)
            }
            setRecordSec("${duration}s")
            showRecordProgressbar()
            enableStartRecord(false)
            true
        } ?: false

        // Fresh state: only the record button is visible, and the bar is reset to zero and hidden
        // while keeping its space.
        if (!alreadyRecorded) {
            currentStatus = VoiceRecordingStatus.ready
            hideRefreshBtn()
            hideStartAudioBtn()
            hideStopBtn()
            showRecordBtn()
            hideRecordSec()
            initRecordProgressbar(0)
            hideRecordProgressbar()
            enableStartRecord(true)
        }
        displayStatus(context, currentStatus)

        // Clicks are ignored while the activity's initDialogInProgress flag is set. The flag is
        // raised here and lowered by the granted, denied, previously-denied and disabled
        // callbacks. Without a listener, no permission is requested and nothing is recorded.
        binding.ivRecordBtnVoice.setOnClickListener {
            val mActivity = context as MTKSectionSurveyActivity
            if (mActivity.initDialogInProgress) return@setOnClickListener
            mActivity.initDialogInProgress = true
            Util.addHaptic(it)
            if (listener != null) {
                listener.onRequestPermissions(
                    VOICE_PERMISSION_REQUEST,
                    getAudioRecordingPermissions(),
                    object : baseSurveyCallback.onRequestPermissionsListener {
                        override fun onPermissionGranted(permissions: Array<out String>) {
                            mActivity.initDialogInProgress = false
                            /**
                             * Check Directory,
                             * if there are no 'voice file' directory, make one here.
                             */
                            if (audioDir == null) {
                                // Recordings go under the app's external music directory, in
                                // DIR_NAME_VOICES then VoiceCache, and missing folders are
                                // created.
                                val parentDirectory = File(context.getExternalFilesDir(Environment.DIRECTORY_MUSIC), Constants.DIR_NAME_VOICES)
                                audioDir = File(parentDirectory.absolutePath, VOICE_DIR_NAME)
                                audioDir?.let {
                                    if (!it.exists()) it.mkdirs()
                                }
                            }
                            // audio file name
                            audioFile = File(audioDir, MTKUtil.SDF.format(Date()))

                            // Each recording gets a new file named from the current time through
                            // MTKUtil.SDF. The recorder is keyed by the context's hash code, the
                            // same key that isRecording and stopRecording use below. If starting
                            // fails, the row stays as it was.
                            val isRecording = MTKUtil.startRecording(context, context.hashCode(), audioFile)
                            if (isRecording) {
                                // The switch to the recording layout runs on the main thread. The
                                // counting thread starts only after currentStatus is recording, so
                                // its first ticks are not filtered out.
                                Handler(Looper.getMainLooper()).post {
                                    currentStatus = VoiceRecordingStatus.recording
                                    displayStatus(context, currentStatus)
                                    showRecordProgressbar()
                                    binding.ivRecordBtnVoice.visibility = View.GONE
                                    showStopBtn()
                                    hideRecordSec()
                                    enableStartRecord(false)
                                    initRecordProgressbar(maxRecordingTimeMils)
                                    startPrepareRecordingThread(context, maxRecordingTimeMils, question, callback)
                                }
                            }
                        }

                        override fun onPermissionDenied(permissions: Array<out String>) {
                            mActivity.initDialogInProgress = false
                            // do nothing
                        }

                        override fun onPermissionPreviouslyDenied() {
                            mActivity.initDialogInProgress = false
                            // do nothing
                        }

                        override fun onPermissionDisabled() {
                            mActivity.initDialogInProgress = false
                            // do nothing
                        }

                        override fun onPermissionRequested(permissions: Array<out String>) {
                            // do nothing
                        }

                        // Tracks the elapsed recording time and stores the answer once recording stops
                        private fun startPrepareRecordingThread(context: Context, duration: Int, question: KmmSurveyQuestion, callback: (KmmSurveyQuestion) -> Unit) {
                            val currentDurationCalculatingThread = Runnable {
                                var current = 0
                                // current counts passes, each with a 1 ms sleep, and is treated as
                                // elapsed milliseconds. The pass at the limit stops the recorder
                                // and repeats without counting, so the loop ends through the break
                                // once the recorder reports it has stopped.
                                while (current <= duration) {
                                    try {
                                        if (!MTKUtil.isRecording(context, context.hashCode())) {
                                            currentStatus = VoiceRecordingStatus.recorded
                                            displayStatus(context, currentStatus)
                                            // Only recordings counted past 3000 ms become answers.
                                            // At 4600 the label shows 5s (rounded) while the
                                            // stored duration is 4 (integer division). At 3000 or
                                            // less the status still turns to recorded, but no
                                            // answer is stored and the callback is not called.
                                            if (current > 3000) {
                                                showRefreshBtn()
                                                setEnabledRefreshRecordBtn(true)
                                                setEnableStopRecordBtn(true)
                                                showStartAudioBtn()
                                                hideStopBtn()
                                                showRecordSec()
                                                setRecordSec("${(current / 1000.0).roundToInt()}s")
                                                question.localRecording = KmmLocalRecording(
                                                    url = audioFile?.absolutePath,
                                                    duration = current / 1000,
                                                    locale = locale?.replace("_", "-")
                                                )
                                                callback(question)
                                            }
                                            break
                                        }
                                        if (Looper.myLooper() == null) {
                                            Looper.prepare()
                                        }
                                        Handler(Looper.getMainLooper()).post {
                                            // Rounded whole seconds for the label: 2400 ms gives
                                            // 2s.
                                            val timeInSecond = String.format("%01d", (current / 1000.0).roundToInt())
                                            // Only ticks of a running recording update the bar and
                                            // label; one posted after stop changes nothing.
                                            if (currentStatus != VoiceRecordingStatus.recording) return@post
                                            setRecordProgressbar(current)
                                            setRecordSec("${timeInSecond}s")
                                        }
                                        // At the limit the recorder stops, and the next pass
                                        // saves the recording as the answer.
                                        if (current >= maxRecordingTimeMils) {
                                            MTKUtil.stopRecording(context, context.hashCode())
                                            continue
                                        }
                                        try {
                                            Thread.sleep(1)
                                        } catch (e: InterruptedException) {
                                            e.printStackTrace()
                                        }
                                        current++
                                    } catch (e: InterruptedException) {
                                        e.printStackTrace()
                                        // The alert is shown only when this context's hash matches
                                        // Constants.CURRENT_CONTEXT_HASH_CODE.
                                        if (context.hashCode() == Constants.CURRENT_CONTEXT_HASH_CODE)
                                            Handler(Looper.getMainLooper()).post {
                                                (context as MTKSectionSurveyActivity).alert("ERROR", "setRecordingStatus")
                                            }
                                    }
                                }
                            }
                            Thread(currentDurationCalculatingThread).start()
                        }
                    }
                )
            }
        }

        // stop button
        binding.ivStopRecord.setOnClickListener {
            Util.addHaptic(it)
            // Stop halts the recorder while recording (the counting thread then saves the answer)
            // and playback when playing. It always ends in the recorded status.
            if (currentStatus == VoiceRecordingStatus.recording) {
                MTKUtil.stopRecording(context, context.hashCode())
            }
            // Playback completion also arrives here, through performClick from the player's
            // completion listener.
            if (currentStatus == VoiceRecordingStatus.playing) {
                showStartAudioBtn()
                hideStopBtn()
                audioPlayer?.stop()
            }
            currentStatus = VoiceRecordingStatus.recorded
            displayStatus(context, currentStatus)
        }

        // refresh button
        binding.ivRefreshBtn.setOnClickListener {
            Util.addHaptic(it)
            if (currentStatus == VoiceRecordingStatus.playing) { // when player service is running
                audioPlayer?.stop()
            }
            // answer reset
            audioFile!!.delete()

            // The row returns to the same layout as a fresh, unrecorded bind in onBind.
            currentStatus = VoiceRecordingStatus.ready
            displayStatus(context, currentStatus)
            setEnabledRefreshRecordBtn(false)
            setEnableStopRecordBtn(false)
            hideRefreshBtn()
            hideStopBtn()
            hideStartAudioBtn()
            hideRecordProgressbar()
            showRecordBtn()
            hideRecordSec()
            // The bar is zeroed from a short-lived thread after 10 ms; setRecordProgressbar posts
            // that change to the main thread.
            Thread {
                try {
                    Thread.sleep(10)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
                setRecordProgressbar(0)
            }.start()
            // set not-answered
            with(question) {
                // Clearing both answers and localRecording, then removing the stored answer, marks
                // the question unanswered; the callback then receives the emptied question.
                answers = null
                localRecording = null
            }
            KmmSurveyDataManager.removeAnswer(question)
            question.apply(callback)
        }

        // start audio button
        binding.ivStartAudio.setOnClickListener {
            Util.addHaptic(it)
            currentStatus = VoiceRecordingStatus.playing
            displayStatus(context, currentStatus)
            // The player is built from the file path on each tap. On completion it clicks the stop
            // button, which brings back the play button and sets the recorded status.
            audioPlayer = MediaPlayer.create(context, Uri.parse(audioFile?.absolutePath))
            audioPlayer?.isLooping = false
            audioPlayer?.setOnCompletionListener {
                binding.ivStopRecord.performClick()
            }
            audioPlayer?.start()
            showStopBtn()
            hideStartAudioBtn()
        }
    }

    /**
     * Audio recording permission set
     * @return Array<String>
     */
    private fun getAudioRecordingPermissions(): Array<String> {
        // The single runtime permission needed to record from the microphone, requested with
        // VOICE_PERMISSION_REQUEST.
        return arrayOf("android.permission.RECORD_AUDIO")
    }


    /**
     * Maps the status to its label, and null gives an empty label. The text is set through the
     * main thread, so the counting thread can call this.
     */
    private fun displayStatus(context: Context, status: VoiceRecordingStatus?) {
        val text = when (status) {
            VoiceRecordingStatus.ready -> context.getString(R.string.common_text_tap_to_audio_record)
            VoiceRecordingStatus.readyCount -> context.getString(R.string.common_text_ready)
            VoiceRecordingStatus.recording -> context.getString(R.string.common_text_audio_recording)
            VoiceRecordingStatus.recorded -> context.getString(R.string.common_text_audio_recorded)
            VoiceRecordingStatus.playing -> context.getString(R.string.common_text_playing)
            else -> ""
        }
        Util.runOnMainThread { binding.tvStatus.text = text }
    }


    /**
     * Like most helpers below, this posts its view change through Util.runOnMainThread, so the
     * counting thread can call it.
     */
    private fun showRecordBtn() {
        Util.runOnMainThread {
            binding.ivRecordBtnVoice.visibility = View.VISIBLE
        }
    }

    private fun hideRefreshBtn() {
        Util.runOnMainThread {
            binding.ivRefreshBtn.visibility = View.GONE
        }
    }

    private fun showRefreshBtn() {
        Util.runOnMainThread {
            binding.ivRefreshBtn.visibility = View.VISIBLE
        }
    }

    private fun setEnabledRefreshRecordBtn(isEnabled: Boolean) {
        Util.runOnMainThread {
            binding.ivRefreshBtn.isEnabled = isEnabled
        }
    }

    /**
     * Unlike its neighbours, this changes the view directly; here it is called only from onBind
     * and from the main-thread post after recording starts.
     */
    private fun enableStartRecord(isEnabled: Boolean) {
        binding.ivRecordBtnVoice.isEnabled = isEnabled
    }

    private fun setEnableStopRecordBtn(isEnabled: Boolean) {
        Util.runOnMainThread {
            binding.ivStopRecord.isEnabled = isEnabled
        }
    }

    private fun hideStopBtn() {
        Util.runOnMainThread {
            binding.ivStopRecord.visibility = View.GONE
        }
    }

    private fun showStopBtn() {
        Util.runOnMainThread {
            binding.ivStopRecord.visibility = View.VISIBLE
        }
    }

    private fun hideStartAudioBtn() {
        Util.runOnMainThread {
            binding.ivStartAudio.visibility = View.GONE
        }
    }

    private fun showStartAudioBtn() {
        Util.runOnMainThread {
            binding.ivStartAudio.visibility = View.VISIBLE
        }
    }

    /**
     * Sets max and secondary progress to the limit so the whole track is drawn behind the
     * progress. With a 30000 ms limit, progress 4000 fills about 13%. It writes the views directly
     * and is called only on the main thread here.
     */
    private fun initRecordProgressbar(progress: Int) {
        binding.pbRecord.max = maxRecordingTimeMils
        binding.pbRecord.secondaryProgress = maxRecordingTimeMils
        binding.pbRecord.progress = progress
    }

    private fun setRecordProgressbar(value: Int) {
        Util.runOnMainThread {
            binding.pbRecord.progress = value
        }
    }

    private fun showRecordProgressbar() {
        Util.runOnMainThread {
            binding.pbRecord.visibility = View.VISIBLE
        }
    }

    private fun hideRecordProgressbar() {
        Util.runOnMainThread {
            // INVISIBLE rather than GONE keeps the bar's space in the layout.
            binding.pbRecord.visibility = View.INVISIBLE
        }
    }

    private fun setRecordSec(sec: String) {
        Util.runOnMainThread {
            binding.tvRecordSec.text = sec
        }
    }

    private fun showRecordSec() {
        Util.runOnMainThread {
            binding.tvRecordSec.visibility = View.VISIBLE
        }
    }

    private fun hideRecordSec() {
        Util.runOnMainThread {
            binding.tvRecordSec.visibility = View.GONE
        }
    }

    companion object {
        /**
         * With attachToRoot false, parent only supplies layout params, and attaching the row is
         * left to the caller.
         */
        fun from(parent: ViewGroup): VoiceViewHolder {
            val binding = ItemVoiceViewHolderBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
            return VoiceViewHolder(binding)
        }

        /**
         * Request code passed to the listener together with the audio permission request.
         */
        const val VOICE_PERMISSION_REQUEST = 0x2701
        private const val VOICE_DIR_NAME = "VoiceCache"
    }
}
