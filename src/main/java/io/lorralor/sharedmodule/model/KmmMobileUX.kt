package io.lorralor.sharedmodule.model

import kotlinx.serialization.Serializable

/**
 * A mobile UX task of a campaign and the survey taken after it.
 */
@Serializable
data class KmmMobileUX(val postSurvey: KmmSurveyPack? = null) : KmmParseObject()
