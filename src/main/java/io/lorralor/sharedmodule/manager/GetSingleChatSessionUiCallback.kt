/*
 * Invoking this posts the stored chat session, with a null error, to the callback through
 * Platform.runOnUiThread.
 */
package io.lorralor.sharedmodule.manager

import io.lorralor.sharedmodule.Platform
import io.lorralor.sharedmodule.model.KmmChatSession

class GetSingleChatSessionUiCallback(
    private val callback: (KmmChatSession?, Throwable?) -> Unit,
    private val session: KmmChatSession
): () -> Unit {

    override fun invoke() {
        Platform.runOnUiThread {
            callback.invoke(session, null)
        }
    }
}
