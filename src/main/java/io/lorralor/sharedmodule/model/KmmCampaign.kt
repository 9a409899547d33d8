package io.lorralor.sharedmodule.model

import kotlinx.serialization.Serializable

/**
 * A test campaign (project).
 */
@Serializable
data class KmmCampaign(val title: String? = null, val surveyPacks: List<KmmSurveyPack>? = null) : KmmParseObject()
