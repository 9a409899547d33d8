/*
 * Invoking this hands the stored map of string keys to gig lists to the callback on the UI thread,
 * with a null error.
 */
package io.lorralor.sharedmodule.manager

import io.lorralor.sharedmodule.Platform
import io.lorralor.sharedmodule.model.KmmCampaignGig

class FindGigsUiCallback(
    private val callback: (Map<String, List<KmmCampaignGig>>?, Throwable?) -> Unit,
    private val map: Map<String, List<KmmCampaignGig>>
): () -> Unit {

    override fun invoke() {
        Platform.runOnUiThread {
            callback.invoke(map, null)
        }
    }

}
