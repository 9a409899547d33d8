/*
 * Resumes a caller suspended on a KmmRecording with the value decoded from a JSON object, using
 * the shared Json instance and its serializers module, when the object is invoked.
 */
package io.lorralor.sharedmodule.manager

import io.lorralor.sharedmodule.model.KmmRecording
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.serializer

private class RecordingObjectDecoder(
  private val callback: Continuation<KmmRecording>,
  private val jsonObject: JsonObject,
) : () -> Unit {
  override fun invoke() {
    // Arguments are evaluated first, so if decoding throws, the exception leaves invoke and the
    // continuation is not resumed here.
    callback.resume(
      KmmNetworkManager.json.decodeFromJsonElement(
        KmmNetworkManager.json.serializersModule.serializer<KmmRecording>(),
        jsonObject,
      ),
    )
  }
}
