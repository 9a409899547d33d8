/*
 * Invoking this passes the stored campaign to the callback on the UI thread with a null error.
 */
package io.lorralor.sharedmodule.manager

import io.lorralor.sharedmodule.Platform
import io.lorralor.sharedmodule.model.KmmCampaign

class GetSingleProjectUiCallback(
    private val callback: (KmmCampaign?, Throwable?) -> Unit,
    private val campaign: KmmCampaign
): () -> Unit {

    override fun invoke() {
        Platform.runOnUiThread {
            callback.invoke(campaign, null)
        }
    }
}
