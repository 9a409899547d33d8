package io.lorralor.sharedmodule.model

import kotlinx.serialization.Serializable

/**
 * A participant's progress in a survey pack: finished, or the section to go on at.
 */
@Serializable
data class KmmSurveyPackCompletion(
    val isFinished: Boolean = false,
    val nextSectionId: String? = null
) : KmmParseObject()
