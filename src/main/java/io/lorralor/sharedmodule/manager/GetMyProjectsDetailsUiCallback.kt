/*
 * Invoking this reports success to the callback on the UI thread as true, with a null error.
 */
package io.lorralor.sharedmodule.manager

import io.lorralor.sharedmodule.Platform

class GetMyProjectsDetailsUiCallback(
    private val callback: (Boolean?, Throwable?) -> Unit
): () -> Unit {

    override fun invoke() {
        Platform.runOnUiThread {
            callback.invoke(true, null)
        }
    }
}
