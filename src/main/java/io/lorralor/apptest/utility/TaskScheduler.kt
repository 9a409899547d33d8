/*
 * Runs repeating and one-off suspend blocks on the Default dispatcher. Each repeating job is kept
 * under a string ID so it can be checked and cancelled.
 */
package io.lorralor.apptest.utility

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

object TaskScheduler {
    private val scope = CoroutineScope(Job() + Dispatchers.Default)
    private val jobs = mutableMapOf<String, Job>()

    fun schedule(id: String, initialDelayMillis: Long, intervalMillis: Long, block: suspend CoroutineScope.() -> Unit) {
        // A live job with the same ID makes this call a no-op. cancel then drops any cancelled
        // entry before the new job is stored.
        if(isScheduled(id)) return
        cancel(id)

        val job = launchInScope {
            // The interval counts from the end of each run. With 1000 and 5000, the block starts
            // at about 1 s, then 5 s after each run finishes.
            delay(initialDelayMillis)
            while (isActive) {
                block()
                delay(intervalMillis)
            }
        }
        job?.start()
        job?.let {
            jobs[id] = job
        }
    }

    fun runOnce(block: suspend CoroutineScope.() -> Unit) {
        launchInScope { block() }
    }

    /**
     * For an unknown ID, getJob gives null, which is not equal to false, so this returns false.
     */
    fun isScheduled(id: String): Boolean = getJob(id)?.isCancelled == false
    private fun getJob(id: String) = jobs[id]

    fun cancel(id: String) {
        getJob(id)?.cancel()
        jobs.remove(id)
    }

    private fun launchInScope(block: suspend CoroutineScope.() -> Unit): Job = scope.launch { block() }
}
