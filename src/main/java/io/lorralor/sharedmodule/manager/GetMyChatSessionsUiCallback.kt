/*
 * When invoked, hands the stored list of chat sessions to the callback on the UI thread, with null
 * as the error.
 */
package io.lorralor.sharedmodule.manager

import io.lorralor.sharedmodule.Platform
import io.lorralor.sharedmodule.model.KmmChatSession

class GetMyChatSessionsUiCallback(
    private val callback: (List<KmmChatSession>?, Throwable?) -> Unit,
    private val list: List<KmmChatSession>
): () -> Unit {

    override fun invoke() {
        Platform.runOnUiThread {
            callback.invoke(list, null)
        }
    }
}
