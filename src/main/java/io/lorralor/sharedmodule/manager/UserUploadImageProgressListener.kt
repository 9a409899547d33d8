/*
 * A progress callback for user image uploads, taking bytes sent and content length; Object ignores
 * both.
 */
package io.lorralor.sharedmodule.manager

internal sealed interface UserUploadImageProgressListener : (Long, Long) -> Unit {
  object Object : UserUploadImageProgressListener {
    override fun invoke(bytesSentTotal: Long, contentLength: Long) {}
  }

  /**
   * Calling any instance with no arguments yields the shared no-op Object.
   */
  operator fun invoke(): UserUploadImageProgressListener = Object
}
