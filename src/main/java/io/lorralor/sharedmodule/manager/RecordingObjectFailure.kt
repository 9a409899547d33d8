/*
 * Ends a suspended wait for a KmmRecording by resuming its continuation with the stored error,
 * which the waiting caller then receives as a throw.
 */
package io.lorralor.sharedmodule.manager

import io.lorralor.sharedmodule.model.KmmRecording
import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException

private class RecordingObjectFailure(
  private val callback: Continuation<KmmRecording>,
  private val error: Throwable,
) : () -> Unit {
  override fun invoke() {
    callback.resumeWithException(error)
  }
}
