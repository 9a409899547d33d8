package io.lorralor.sharedmodule.manager

import io.lorralor.sharedmodule.model.KmmJob

/**
 * What the host app does for a command's job; set with KmmTOYManager.setActionHandler. onRecording
 * hands the result to callback when the recording ends.
 */
interface KmmActionHandler {
    fun onScreenCapture(job: KmmJob)
    fun onSurvey(job: KmmJob)
    fun onRecording(job: KmmJob, callback: (String) -> Unit)
    fun onAlwaysOnRecording(job: KmmJob)
}

/**
 * The handler until the host sets one: every job is reported to the server as skipped.
 */
internal class DummyHandler : KmmActionHandler {
    override fun onScreenCapture(job: KmmJob) = skip(job)

    override fun onSurvey(job: KmmJob) = skip(job)

    override fun onRecording(job: KmmJob, callback: (String) -> Unit) {
        skip(job)
        callback("skipped")
    }

    override fun onAlwaysOnRecording(job: KmmJob) = skip(job)

    private fun skip(job: KmmJob) {
        KmmTOYManager.reportSkippedJob(job.commandID, "no action handler")
    }
}
