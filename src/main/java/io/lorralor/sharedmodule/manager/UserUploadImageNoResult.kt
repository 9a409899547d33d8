/*
 * Fails a suspended wait for a KmmUserImageUpload by resuming its continuation with a Throwable
 * carrying a fixed no-result message.
 */
package io.lorralor.sharedmodule.manager

import io.lorralor.sharedmodule.model.KmmUserImageUpload
import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException

private class UserUploadImageNoResult(
  private val callback: Continuation<KmmUserImageUpload>,
) : () -> Unit {
  override fun invoke() {
    callback.resumeWithException(Throwable("makeUserUploadS3Image - no result"))
  }
}
