/*
 * Passes a participant and an interview request, with a null error, to a three-argument callback
 * on the UI thread.
 */
package io.lorralor.sharedmodule.manager

import io.lorralor.sharedmodule.Platform
import io.lorralor.sharedmodule.model.KmmCampaignParticipant
import io.lorralor.sharedmodule.model.KmmInterviewRequest
import kotlin.jvm.internal.Ref

class GetSingleInterviewRequestUiCallback(
    private val callback: (KmmCampaignParticipant?, KmmInterviewRequest?, Throwable?) -> Unit,
    private val participant: Ref.ObjectRef<KmmCampaignParticipant?>,
    private val request: Ref.ObjectRef<KmmInterviewRequest?>
): () -> Unit {

    override fun invoke() {
        Platform.runOnUiThread {
            // Both values are read from their mutable references only when this block runs, so
            // writes made after construction are what the callback sees. Either value may be null.
            callback.invoke(participant.element, request.element, null)
        }
    }
}
