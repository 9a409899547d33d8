/*
 * A progress callback for recording uploads, taking bytes sent and content length; Object ignores
 * both.
 */
package io.lorralor.sharedmodule.manager

internal sealed interface RecordingObjectProgressListener : (Long, Long) -> Unit {
  object Object : RecordingObjectProgressListener {
    override fun invoke(bytesSentTotal: Long, contentLength: Long) {}
  }

  /**
   * Calling any instance with no arguments yields the shared no-op Object.
   */
  operator fun invoke(): RecordingObjectProgressListener = Object
}
