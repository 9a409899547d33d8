/*
 * Unlike the UI callbacks, this resumes the continuation with the stored error directly, not
 * through Platform.runOnUiThread.
 */
package io.lorralor.sharedmodule.manager

import io.lorralor.sharedmodule.model.KmmCampaignParticipant
import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException

class LoadCampaignParticipantFailureCallback(
    private val callback: Continuation<KmmCampaignParticipant?>,
    private val error: Throwable
): () -> Unit {

    override fun invoke() {
        callback.resumeWithException(error)
    }
}
