/*
 * A zero-argument function that, when invoked, posts the stored chat session to the callback via
 * Platform.runOnUiThread, always with a null error.
 */
package io.lorralor.sharedmodule.manager

import io.lorralor.sharedmodule.Platform
import io.lorralor.sharedmodule.model.KmmChatSession

class GetChatSessionWithObjectIdTask(
    private val callback: (KmmChatSession?, Throwable?) -> Unit,
    private val session: KmmChatSession
): () -> Unit {

    override fun invoke() {
        Platform.runOnUiThread {
            callback.invoke(session, null)
        }
    }
}
