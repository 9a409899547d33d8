package io.lorralor.sharedmodule.manager

import io.lorralor.sharedmodule.model.KmmCampaign
import io.lorralor.sharedmodule.model.KmmCampaignParticipant
import io.lorralor.sharedmodule.model.KmmSurveyPack
import io.lorralor.sharedmodule.model.KmmUser

/**
 * Users met in chats, by id, and the current participant's campaign data.
 */
object KmmThinkerDataManager {
    private val chatUsers = mutableMapOf<String, KmmUser>()

    fun getChatUser(objectId: String?): KmmUser? = objectId?.let { synchronized(chatUsers) { chatUsers[it] } }

    /** The participant with this id: the one the SDK was given (KmmIdentityManager). */
    fun getParticipantDetail(participantId: String?): KmmCampaignParticipant? =
        KmmIdentityManager.participant?.takeIf { participantId != null && it.objectId == participantId }

    fun getCampaignObject(participantId: String?): KmmCampaign? = getParticipantDetail(participantId)?.campaign

    /** The campaign's survey packs for the participant; completed ones only when asked for. */
    fun getSurveyItems(participantId: String?, includeCompleted: Boolean): List<KmmSurveyPack> {
        val participant = getParticipantDetail(participantId) ?: return emptyList()
        val completed = participant.surveyCompleted ?: emptyList()
        return participant.campaign?.surveyPacks.orEmpty().filter { includeCompleted || it.objectId !in completed }
    }
}
