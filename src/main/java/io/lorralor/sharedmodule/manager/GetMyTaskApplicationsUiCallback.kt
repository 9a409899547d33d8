/*
 * A zero-argument function that passes the stored task application list to the callback on the UI
 * thread, always with a null error.
 */
package io.lorralor.sharedmodule.manager

import io.lorralor.sharedmodule.Platform
import io.lorralor.sharedmodule.model.KmmTaskApplication

class GetMyTaskApplicationsUiCallback(
    private val callback: (List<KmmTaskApplication>?, Throwable?) -> Unit,
    private val list: List<KmmTaskApplication>
): () -> Unit {

    override fun invoke() {
        Platform.runOnUiThread {
            callback.invoke(list, null)
        }
    }

}
