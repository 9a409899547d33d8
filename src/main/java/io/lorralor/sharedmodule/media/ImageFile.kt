package io.lorralor.sharedmodule.media

import android.app.Activity
import android.graphics.Bitmap
import android.media.ExifInterface
import android.net.Uri
import android.os.Build

internal class ImageFile(
  private val activity: Activity,
  uri: Uri
): MediaFile(activity, uri) {
  override val type = Type.IMAGE
  
  override fun readExif(): Map<String, String> {
    // The ExifInterface constructor taking an InputStream needs API 24, so older devices always
    // get an empty map.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return emptyMap()
    val result = mutableMapOf<String, String>()
    
    // A null stream from the resolver leaves the map empty; use closes the stream even if parsing
    // throws.
    activity.contentResolver.openInputStream(uri)?.use { inputStream ->
      val exifInterface = ExifInterface(inputStream)
      exifInterface.getAttribute(ExifInterface.TAG_MAKE)?.let { result["maker"] = it }
      exifInterface.getAttribute(ExifInterface.TAG_MODEL)?.let { result["model"] = it }
      // An attribute that is missing, or a date that reads as 0 or less, adds no key.
      exifInterface.getAttributeDouble(ExifInterface.TAG_DATETIME, 0.0).takeIf { it > 0 }
        ?.let { result["date"] = it.toString() }
    }
    
    return result
  }
  
  override val bitmap: Bitmap?
    get() = MediaUtil.convertImageUriToBitmap(activity, uri)
  
  override fun readSize(): List<Int> {
    val width = exif["width"]?.toIntOrNull()
    val height = exif["height"]?.toIntOrNull()
    
    return listOfNotNull(width, height)
  }
}
