package io.lorralor.sharedmodule.utils

import android.app.Activity
import com.google.android.material.snackbar.Snackbar

/**
 * Snackbars of the SDK screens, shown on the activity's content from any thread. An action, when
 * given, is a button on the bar; a retry runs the action again.
 */
fun showSnackBar(activity: Activity, message: String, actionText: String?, action: ((Unit) -> Unit)?) {
    activity.runOnUiThread {
        val bar = Snackbar.make(activity.findViewById<android.view.View>(android.R.id.content)!!, message, Snackbar.LENGTH_LONG)
        if (actionText != null && action != null)
            bar.setAction(actionText) { action(Unit) }
        bar.show()
    }
}

fun showErrorSnackBar(activity: Activity, error: Throwable, retry: Boolean, action: ((Unit) -> Unit)?) {
    val message = error.message ?: KmmStrings.unknown(activity)
    showSnackBar(activity, message, if (retry) KmmStrings.get(activity, "common_text_retry") else null, action)
}
