/*
 * Holds one campaign gig as a serializable record extending KmmParseObject, linking an optional
 * campaign, user and survey pack with visibility flags, descriptive text and optional start and
 * end dates.
 */
package io.lorralor.sharedmodule.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization treats each as optional when decoding; a
 * gig whose input omits the flags decodes as visible, not deleted and not internal.
 */
@Serializable
data class KmmCampaignGig(
    val campaign: KmmCampaign? = null,
    val user: KmmUser? = null,
    val isVisible: Boolean = true,
    val isDeleted: Boolean = false,
    val isInternal: Boolean = false,
    val mobileDeviceType: String? = null,
    val surveyPack: KmmSurveyPack ? = null,
    val gigDesc: String? = null,
    val title: String? = null,
    val recruitType: String? = null,
    val internalGigTargetUsers: List<String>? = null,
    val startAvailable: KmmParseDate? = null,
    val endDate: KmmParseDate? = null,
    val targetDevice: String? = null
): KmmParseObject()
