/*
 * Image version of MediaFile: it reads the camera make, model and date and the pixel dimensions of
 * a content URI into one string map, and builds its size list from that map. Decoding the full
 * bitmap is left to MediaUtil.
 */
package io.lorralor.sharedmodule.media

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.net.Uri
import android.os.Build

internal class ImageFile(
  private val activity: Activity,
  uri: Uri
): MediaFile(activity, uri) {
  override val type = Type.IMAGE
  
  override fun readExif(): Map<String, String> {
    // The ExifInterface stream constructor needs API N; below it the map is empty, so readSize
    // also returns an empty list.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return emptyMap()
    val result = mutableMapOf<String, String>()
    
    activity.contentResolver.openInputStream(uri)?.use { inputStream ->
      val exifInterface = ExifInterface(inputStream)
      exifInterface.getAttribute(ExifInterface.TAG_MAKE)?.let { result["maker"] = it }
      exifInterface.getAttribute(ExifInterface.TAG_MODEL)?.let { result["model"] = it }
      // An attribute that is missing adds no key.
      exifInterface.getAttribute(ExifInterface.TAG_DATETIME)?.let { result["date"] = it }
    }
    // The size comes from the image itself, so images without EXIF have one too.
    activity.contentResolver.openInputStream(uri)?.use { inputStream ->
      val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
      // With inJustDecodeBounds only outWidth/outHeight are filled; no pixels are allocated and
      // the call returns null.
      BitmapFactory.decodeStream(inputStream, null, options)
      // A stream that can't be decoded leaves non-positive dimensions, so no width or height key
      // is added.
      if (options.outWidth > 0 && options.outHeight > 0) {
        result["width"] = options.outWidth.toString()
        result["height"] = options.outHeight.toString()
      }
    }
    
    return result
  }
  
  override val bitmap: Bitmap?
    get() = MediaUtil.convertImageUriToBitmap(activity, uri)
  
  override fun readSize(): List<Int> {
    // exif is MediaFile's lazy map, which turns any readExif exception into an empty map; the
    // first access opens the URI twice.
    val width = exif["width"]?.toIntOrNull()
    val height = exif["height"]?.toIntOrNull()
    
    // Gives e.g. [4032, 3024], or an empty list when the map has no dimensions.
    return listOfNotNull(width, height)
  }
}
