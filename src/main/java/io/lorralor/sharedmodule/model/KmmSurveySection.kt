package io.lorralor.sharedmodule.model

import kotlinx.serialization.Serializable

/**
 * A section of a survey pack: its title, description and attached media.
 */
@Serializable
data class KmmSurveySection(
    val title: String? = null,
    val desc: String? = null,
    val attachedImageURL: String? = null,
    val attachedVideoURL: String? = null,
    val attachedVideoThumbnailURL: String? = null
) : KmmParseObject() {
    val localizedTitle_2: String?
        get() = title
    val localizedDesc_2: String?
        get() = desc
}
