/*
 * Bitmap helpers: decode a content URI into a bitmap turned upright by its EXIF orientation and
 * shrunk so its longer side fits a limit, rescale an existing bitmap by the same limit, and scale
 * to dp sizes converted to pixels. computeScale is the shared fitting rule.
 */
package io.lorralor.sharedmodule.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.util.DisplayMetrics
import kotlin.math.max

object MediaUtil {
  private fun dpToPx(context: Context, dp: Float): Float {
    // densityDpi divided by 160; e.g. 480 dpi gives 3, so 10dp becomes 30px.
    return dp * (context.resources.displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT.toFloat())
  }
  
  /**
   * The default maxSize means the bitmap is only rotated, never shrunk.
   */
  fun convertImageUriToBitmap(context: Context, uri: Uri, maxSize: Int = Int.MAX_VALUE): Bitmap? {
    var bitmap = try {
      context.contentResolver.openInputStream(uri)?.use { inputStream ->
        BitmapFactory.decodeStream(inputStream)
      }
    } catch (_: Exception) { null }
    
    return try {
      // This return leaves the function with null before any transform.
      if (bitmap == null) return null
      val scale = bitmap.computeScale(maxSize)
      val width = bitmap.width
      val height = bitmap.height
      val matrix = Matrix()
      // Rotation first, then scale; 90 or 270 swaps the output's width and height. readRotation
      // opens the URI a second time.
      matrix.setRotate(context.readRotation(uri).toFloat())
      matrix.postScale(scale, scale)
      Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true)
    } catch (_: Exception) { null }
  }
  
  fun resizeBitmap(bitmap: Bitmap, maxSize: Int): Bitmap {
    val scale = bitmap.computeScale(maxSize)
    val width = bitmap.width
    val height = bitmap.height
    val matrix = Matrix()
    matrix.postScale(scale, scale)
    // With scale 1 Bitmap.createBitmap may return the source itself, which MediaFile.resizeBitmap
    // checks before recycling.
    return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true)
  }

  fun resizeBitmapWithDP(context: Context, bitmap: Bitmap?, width: Int, height: Int): Bitmap {
    // Scales without filtering; the bitmap must be non-null.
    return Bitmap.createScaledBitmap(bitmap!!, dpToPx(context, width.toFloat()).toInt(), dpToPx(context, height.toFloat()).toInt(), false)
  }
  
  private fun Context.readRotation(uri: Uri): Int {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return 0
    val inputStream = contentResolver.openInputStream(uri) ?: return 0
    val exifInterface = inputStream.use { ExifInterface(it) }
    val orientation = exifInterface.getAttributeInt(
      ExifInterface.TAG_ORIENTATION,
      ExifInterface.ORIENTATION_NORMAL
    )

    // Only pure rotations map to degrees; flipped or transposed orientations give 0.
    return when(orientation) {
      ExifInterface.ORIENTATION_ROTATE_90 -> 90
      ExifInterface.ORIENTATION_ROTATE_180 -> 180
      ExifInterface.ORIENTATION_ROTATE_270 -> 270
      else -> 0
    }
  }
  
  private fun Bitmap.computeScale(maxSize: Int): Float {
    val width = this.width
    val height = this.height
    
    // A maxSize below 1 turns scaling off.
    if (maxSize < 1) return 1f
    if (width <= maxSize && height <= maxSize) return 1f

    // The longer side lands on maxSize; e.g. 4000x3000 with maxSize 1000 gives 0.25, so 1000x750.
    return maxSize/max(width, height).toFloat()
  }
}
