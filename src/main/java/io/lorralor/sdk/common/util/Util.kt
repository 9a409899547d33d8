package io.lorralor.sdk.common.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.SurfaceView
import android.view.View
import java.io.ByteArrayOutputStream

/**
 * View helpers of the SDK screens.
 */
object Util {
    /**
     * Hands the view's pixels to onSuccess as JPEG bytes: a SurfaceView is copied from its surface,
     * any other view is drawn. A failed copy or an empty view calls nothing.
     */
    fun takeScreenShot(view: View, onSuccess: (ByteArray) -> Unit) {
        if (view.width <= 0 || view.height <= 0) return
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        if (view is SurfaceView) {
            PixelCopy.request(view, bitmap, { result ->
                if (result == PixelCopy.SUCCESS) onSuccess(toJpeg(bitmap))
            }, Handler(Looper.getMainLooper()))
        } else {
            view.draw(Canvas(bitmap))
            onSuccess(toJpeg(bitmap))
        }
    }

    private fun toJpeg(bitmap: Bitmap): ByteArray {
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)
        bitmap.recycle()
        return out.toByteArray()
    }
}
