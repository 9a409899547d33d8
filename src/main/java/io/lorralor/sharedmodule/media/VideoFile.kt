/*
 * Reads a picked video's metadata and first frame through MediaMetadataRetriever, opening a new
 * retriever for each read and releasing it in a finally block. readSize builds its list from the
 * width and height strings in exif.
 */
package io.lorralor.sharedmodule.media

import android.app.Activity
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri

/**
 * A picked video: its size and date from the video's metadata, its first frame as bitmap.
 */
internal class VideoFile(
  private val activity: Activity,
  uri: Uri
): MediaFile(activity, uri) {
  override val type = Type.VIDEO

  /**
   * Only keys the metadata actually holds are put in the map. A setDataSource failure propagates
   * after the release.
   */
  override fun readExif(): Map<String, String> {
    val result = mutableMapOf<String, String>()
    val retriever = MediaMetadataRetriever()
    try {
      retriever.setDataSource(activity, uri)
      retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.let { result["width"] = it }
      retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.let { result["height"] = it }
      retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE)?.let { result["date"] = it }
    } finally {
      retriever.release()
    }
    return result
  }

  override val bitmap: Bitmap?
    get() {
      val retriever = MediaMetadataRetriever()
      return try {
        retriever.setDataSource(activity, uri)
        retriever.frameAtTime
      } catch (_: Throwable) {
        // Any failure to open the video or grab a frame yields no bitmap instead of throwing.
        null
      } finally {
        retriever.release()
      }
    }

  override fun readSize(): List<Int> {
    val width = exif["width"]?.toIntOrNull()
    val height = exif["height"]?.toIntOrNull()

    // A missing or non-numeric value is dropped, so a video with only width "1920" gives [1920].
    return listOfNotNull(width, height)
  }
}
