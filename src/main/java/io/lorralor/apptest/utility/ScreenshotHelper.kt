/*
 * Captures the current activity's screen as bytes, using the first SurfaceView in the window's
 * view tree or else the whole decor view. It also offers a suspending wrapper and Base64 encoding
 * for the result.
 */
package io.lorralor.apptest.utility

import android.os.Build
import android.util.Base64
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import io.lorralor.apptest.ActivityProvider
import io.lorralor.sdk.common.util.Util
import java.util.Stack
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

internal object ScreenshotHelper {

    /**
     * With no activity or window this returns without calling onSuccess, so captureScreenSuspend
     * then stays suspended.
     */
    fun captureScreen(onSuccess: (ByteArray) -> Unit) {
        val rootView = findRootView() ?: return

        Util.takeScreenShot(rootView, onSuccess)
    }

    suspend fun captureScreenSuspend(): ByteArray = suspendCoroutine { cont ->
        captureScreen { byteArray ->
            cont.resume(byteArray)
        }
    }

    /**
     * Base64.DEFAULT wraps the output into lines, so the string contains newlines.
     */
    fun ByteArray.encodeBase64(): String = let { Base64.encodeToString(it, Base64.DEFAULT) }

    private fun findRootView(): View? {
        val decorView = ActivityProvider.getActivity()?.window?.decorView
        val surfaceView = decorView?.findSurfaceView()
        return surfaceView ?: decorView
    }

    private fun View.findSurfaceView(): SurfaceView? {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return null
        }

        // This is a depth-first search with an explicit stack. Children are pushed in order, so
        // later children are checked first. Below API N no search is done, and the decor view is
        // used.
        val stack = Stack<View>().apply { add(this@findSurfaceView) }
        while(stack.isNotEmpty()) {
            val nextView = stack.pop()
            when {
                nextView is SurfaceView -> return nextView

                nextView is ViewGroup -> {
                    for (i in 0 until nextView.childCount) {
                        stack.push(nextView.getChildAt(i))
                    }
                }
            }
        }
        return null
    }
}
