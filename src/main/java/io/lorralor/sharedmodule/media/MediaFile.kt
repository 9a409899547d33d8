package io.lorralor.sharedmodule.media

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore

abstract class MediaFile(
  activity: Activity,
  val uri: Uri
) {
  enum class Type(val value: String) {
    IMAGE("image"),
    VIDEO("video")
  }
  
  companion object {
    fun fromUri(activity: Activity, uri: Uri): MediaFile {
      val mimeType = activity.contentResolver.getType(uri) ?: ""
      
      return when {
        // This is a substring match on the MIME type with image checked first. A missing type
        // becomes empty and throws.
        mimeType.contains("image") -> ImageFile(activity, uri)
        mimeType.contains("video") -> VideoFile(activity, uri)
        else -> throw IllegalArgumentException("Unsupported media type: $mimeType")
      }
    }
  }
  
  /**
   * Read once on first access; any Throwable from readExif yields an empty map instead of
   * propagating.
   */
  val exif by lazy {
    try {
      readExif()
    } catch (ex: Throwable) {
      emptyMap<String, String>()
    }
  }
  
  val size by lazy { readSize() }
  
  /**
   * Resolved at construction; empty when the resolver returns no cursor, no row or no data column.
   */
  val path = resolvePath(activity, uri) ?: ""
  
  abstract val bitmap: Bitmap?
  val emptyBitmap: Bitmap
    get() = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
  abstract val type: Type
  
  protected abstract fun readExif(): Map<String, String>
  protected abstract fun readSize(): List<Int>
  
  fun resizeBitmap(size: Int): Bitmap? {
    val source = bitmap ?: return null
    var resized: Bitmap? = null
    return try {
      MediaUtil.resizeBitmap(source, size).also { resized = it }
    } catch (_: Throwable) {
      null
    } finally {
      // The source bitmap is recycled on success and failure alike, unless it is the result itself
      // (a size that needs no scaling).
      if (resized !== source) source.recycle()
    }
  }
  
  // Looks up the file system path of the content URI through its data column
  private fun resolvePath(context: Context, uri: Uri?): String? {
    if (uri == null) return null
    val projection = arrayOf(MediaStore.Images.Media.DATA)
    val cursor = context.contentResolver.query(uri, projection, null, null, null) ?: return null
    return cursor.use {
      val column = cursor.getColumnIndex(MediaStore.Images.Media.DATA)
      if (column >= 0 && cursor.moveToFirst()) cursor.getString(column) else null
    }
  }
}
