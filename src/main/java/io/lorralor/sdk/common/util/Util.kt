package io.lorralor.sdk.common.util

import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import android.util.TypedValue
import android.view.HapticFeedbackConstants
import android.view.PixelCopy
import android.view.SurfaceView
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import io.lorralor.sharedmodule.R
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Helpers the SDK screens share: haptics, the main thread, the keyboard, media paths and the
 * upload progress bar a screen holds under the id mtk_upload_progress.
 */
object Util {
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    @JvmStatic
    fun addHaptic(view: View) {
        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
    }

    @JvmStatic
    fun runOnMainThread(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }

    @JvmStatic
    fun dismissKeyboardOnInput(context: Context, view: View) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /** Opens the photo at the URL in a viewer. */
    @JvmStatic
    fun showPhoto(context: Context, url: String) {
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "image/*")
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /** The file path of a file or media-store Uri; null when it has none. */
    @JvmStatic
    fun getMediaPath(context: Context, uri: Uri): String? {
        if (uri.scheme == null || uri.scheme == ContentResolver.SCHEME_FILE) return uri.path
        val cursor = context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null) ?: return null
        return cursor.use {
            if (it.moveToFirst()) it.getString(it.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)) else null
        }
    }

    /** The activity a (possibly wrapped) context belongs to, null when none. */
    @JvmStatic
    fun getActivity(context: Context?): Activity? {
        var c = context
        while (c is ContextWrapper) {
            if (c is Activity) return c
            c = c.baseContext
        }
        return null
    }

    /** The file's bytes as Base64 (no line breaks), null when it can't be read. */
    @JvmStatic
    fun convertMediaFileToBase64(path: String): String? = try {
        Base64.encodeToString(File(path).readBytes(), Base64.NO_WRAP)
    } catch (e: Exception) {
        null
    }

    @JvmStatic
    fun showUploadProgress(activity: Activity, currentSize: Long, totalSize: Long) {
        activity.runOnUiThread {
            activity.findViewById<ProgressBar>(R.id.mtk_upload_progress)?.let {
                it.visibility = View.VISIBLE
                it.max = 100
                it.progress = if (totalSize > 0) (currentSize * 100 / totalSize).toInt() else 100
            }
        }
    }

    @JvmStatic
    fun hideUploadProgress(activity: Activity) {
        activity.runOnUiThread {
            activity.findViewById<ProgressBar>(R.id.mtk_upload_progress)?.visibility = View.GONE
        }
    }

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

    /** Spaces the layout's children by size pixels (vertically or side by side). */
    @JvmStatic
    fun setDivider(layout: LinearLayout, vertical: Boolean, size: Int) {
        layout.orientation = if (vertical) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
        layout.dividerDrawable = GradientDrawable().apply {
            if (vertical) setSize(0, size) else setSize(size, 0)
        }
        layout.showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
    }

    @JvmStatic
    fun convertDpToPixel(context: Context, dp: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)

    @JvmStatic
    fun hideKeyBoard(context: Context, view: View) = dismissKeyboardOnInput(context, view)

    /** Runs block with the string when it is not blank. */
    fun <R> String.notBlankLet(block: (String) -> R): R? = if (isNotBlank()) block(this) else null
}
