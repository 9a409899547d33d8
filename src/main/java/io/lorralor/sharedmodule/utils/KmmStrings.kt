/*
 * Looks up string resources by their name at run time and falls back to returning the key itself.
 * The fallback applies when the argument is not an Android Context or when no resource has that
 * name, so missing translations show up as raw keys rather than crashing.
 */
package io.lorralor.sharedmodule.utils

import android.content.Context

object KmmStrings {
    fun get(appContext: Any?, strId: String): String {
        if (appContext is Context) {
            // getIdentifier returns 0 when no string resource has this name, which triggers the
            // key fallback.
            val resId = appContext.resources.getIdentifier(strId, "string", appContext.packageName)
            if (resId == 0) return strId

            return appContext.getString(resId)
        }
        return strId
    }

    fun confirm(appContext: Any?): String {
        return get(appContext,"common_text_confirm")
    }

    fun cancel(appContext: Any?): String {
        return get(appContext,"common_text_cancel")
    }

    fun ok(appContext: Any?): String {
        return get(appContext,"common_text_ok")
    }

    fun unknown(appContext: Any?): String {
        return get(appContext,"common_text_unknown")
    }

    /**
     * Works like get but fills the resource's format placeholders with formatArgs, spread as
     * varargs in list order.
     */
    fun format(appContext: Any?, strId: String, formatArgs: List<Any>): String {
        if (appContext is Context) {
            val resId = appContext.resources.getIdentifier(strId, "string", appContext.packageName)
            if (resId == 0) return strId

            return appContext.resources.getString(resId, *formatArgs.toTypedArray())
        }
        return strId
    }
}
