package io.lorralor.sharedmodule.model

import kotlinx.serialization.Serializable

/**
 * A user's part in a campaign, with the forum profile the user chose there.
 */
@Serializable
data class KmmCampaignParticipant(
    val campaign: KmmCampaign? = null,
    val forumEmoji: String? = null,
    val forumNickName: String? = null,
    val isInternalTester: Boolean = false,
    val surveyCompleted: List<String>? = null,
    val mobileUx: List<KmmMobileUX>? = null,
    val mobileUxTaskComplete: List<String>? = null,
    val isForumExcluded: Boolean = false
) : KmmParseObject()
