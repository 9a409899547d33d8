package io.lorralor.sharedmodule.media

import android.app.Activity
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri

/**
 * A picked video: its first frame as bitmap, width and height from the file's metadata.
 */
internal class VideoFile(
  private val activity: Activity,
  uri: Uri
): MediaFile(activity, uri) {
  override val type = Type.VIDEO

  private fun <T> withRetriever(block: (MediaMetadataRetriever) -> T): T {
    val retriever = MediaMetadataRetriever()
    return try {
      retriever.setDataSource(activity, uri)
      block(retriever)
    } finally {
      retriever.release()
    }
  }

  override fun readExif(): Map<String, String> = withRetriever { r ->
    val result = mutableMapOf<String, String>()
    r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.let { result["width"] = it }
    r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.let { result["height"] = it }
    r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE)?.let { result["date"] = it }
    result
  }

  override val bitmap: Bitmap?
    get() = try { withRetriever { it.frameAtTime } } catch (e: Exception) { null }

  override fun readSize(): List<Int> =
    listOfNotNull(exif["width"]?.toIntOrNull(), exif["height"]?.toIntOrNull())
}
