/*
 * Invoking this schedules the callback on the UI thread with the stored interview request and a
 * null error argument.
 */
package io.lorralor.sharedmodule.manager

import io.lorralor.sharedmodule.Platform
import io.lorralor.sharedmodule.model.KmmInterviewRequest

class GetInterviewRequestUiCallback(
    private val callback: (KmmInterviewRequest?, Throwable?) -> Unit,
    private val request: KmmInterviewRequest
): () -> Unit {

    override fun invoke() {
        Platform.runOnUiThread {
            callback.invoke(request, null)
        }
    }
}
