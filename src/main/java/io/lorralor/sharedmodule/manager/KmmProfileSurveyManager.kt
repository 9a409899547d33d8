package io.lorralor.sharedmodule.manager

import io.lorralor.sharedmodule.model.KmmCampaign
import io.lorralor.sharedmodule.model.KmmSurveyPack

/**
 * The profile surveys a participant must take before the other surveys of a campaign.
 */
object KmmProfileSurveyManager {
    /** The campaign's profile packs the current participant has not completed. */
    fun getUnfinishedRequiredProfilePacksFor(campaign: KmmCampaign?): List<KmmSurveyPack> {
        val completed = KmmIdentityManager.participant?.surveyCompleted ?: emptyList()
        return campaign?.surveyPacks.orEmpty().filter { it.packType == "profile" && it.objectId !in completed }
    }
}
