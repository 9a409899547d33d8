/*
 * Loads an image into an ImageView on a two-thread pool and applies the result on the main thread.
 * read picks the source by URI scheme: http and https use HttpURLConnection, anything else the
 * content resolver. One shared loader serves every caller.
 */
package io.lorralor.sdk.common.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.ImageView
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * Loads an image from a URL (http, content or file) off the main thread into an ImageView. What
 * can't be read or decoded takes the failure callback and leaves the view as it was.
 */
class ImageLoader private constructor(private val context: Context) {
    companion object {
        /**
         * Created on first get and kept with the application context, so no activity is held.
         */
        private var instance: ImageLoader? = null
        /**
         * Two workers: at most two images load at once and the rest wait in the queue.
         */
        private val executor = Executors.newFixedThreadPool(2)

        @JvmStatic
        fun get(context: Context): ImageLoader =
            instance ?: ImageLoader(context.applicationContext).also { instance = it }
    }

    fun load(url: String?, imageView: ImageView, success: (() -> Unit)? = null, failure: (() -> Unit)? = null) {
        executor.execute {
            val bitmap = try {
                // A null url, a network error or an unreadable stream all end here as a null
                // bitmap.
                url?.let { read(it) }
            } catch (e: Exception) {
                null
            }
            // The view and both callbacks are touched only on the main thread.
            Util.runOnMainThread {
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap)
                    success?.invoke()
                } else {
                    failure?.invoke()
                }
            }
        }
    }

    private fun read(url: String): Bitmap? {
        val uri = Uri.parse(url)
        return when (uri.scheme) {
            "http", "https" -> {
                val connection = URL(url).openConnection() as HttpURLConnection
                // Timeouts are in milliseconds: ten seconds each to connect and to read.
                connection.connectTimeout = 10000
                connection.readTimeout = 10000
                try {
                    // decodeStream returns null for data it can't decode, which leads to the
                    // failure callback.
                    connection.inputStream.use { BitmapFactory.decodeStream(it) }
                } finally {
                    connection.disconnect()
                }
            }
            else -> context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        }
    }
}
