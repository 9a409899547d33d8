/*
 * Invoking this delivers the stored campaign gig to the callback on the UI thread, passing null as
 * the error.
 */
package io.lorralor.sharedmodule.manager

import io.lorralor.sharedmodule.Platform
import io.lorralor.sharedmodule.model.KmmCampaignGig

class GetCampaignGigUiCallback(
    private val callback: (KmmCampaignGig?, Throwable?) -> Unit,
    private val gig: KmmCampaignGig
): () -> Unit {

    override fun invoke() {
        Platform.runOnUiThread {
            callback.invoke(gig, null)
        }
    }

}
