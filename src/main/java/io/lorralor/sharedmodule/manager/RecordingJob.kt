package io.lorralor.sharedmodule.manager

import io.lorralor.sharedmodule.model.KmmJob

/**
 * The recording a command started; EMPTY (no job) while none runs.
 */
internal class RecordingJob(val job: KmmJob?) {
    val isFinished: Boolean
        get() = job == null

    companion object {
        val EMPTY = RecordingJob(null)
    }
}
