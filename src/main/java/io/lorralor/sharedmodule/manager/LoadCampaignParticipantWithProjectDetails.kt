/*
 * Calls a cloud method for a campaign's participant details and stores each returned entry in
 * KmmThinkerDataManager. It then looks up the participant by campaign id and resumes the
 * continuation with it on the UI thread.
 */
package io.lorralor.sharedmodule.manager

import io.lorralor.sharedmodule.Platform
import io.lorralor.sharedmodule.enum_.KmmParseResponseType
import io.lorralor.sharedmodule.model.KmmCampaignParticipant
import kotlinx.serialization.json.JsonObject
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

suspend fun loadCampaignParticipantWithProjectDetails(
    campaignId: String, callback: Continuation<KmmCampaignParticipant?>
) {
    val parameters = mapOf("campaignId" to campaignId)
    val methodName = "getCampaignParticipantWithProjectDetails"
    val response = KmmNetworkManager.parseCloudKMM(methodName, parameters,
        KmmParseResponseType.JSON_OBJECT)
    // The cast throws ClassCastException if the response is not a JSON object.
    val result = response as JsonObject

    // Every top-level key is stored before the lookup below, which reads from that store.
    result.forEach { (key, jsonElement) ->
        KmmThinkerDataManager.addParticipantDetail(key, jsonElement)
    }

    KmmThinkerDataManager.getUnFetchedUsersFromProjectsItems(null) {
        val participant = KmmThinkerDataManager.getParticipantWithCampaignId(campaignId)
        Platform.runOnUiThread {
            callback.resume(participant)
        }
    }
}
