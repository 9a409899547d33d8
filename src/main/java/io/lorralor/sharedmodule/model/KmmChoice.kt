package io.lorralor.sharedmodule.model

import io.lorralor.sharedmodule.Platform
import kotlinx.serialization.Serializable

/**
 * One choice of a multiple-choice question: its text and optional image, each with translations
 * by language tag ("en", "ko", ...) that win over the plain value for the device's language.
 */
@Serializable
data class KmmChoice(
    val choiceText: String? = null,
    val imageUrl: String? = null,
    val localizedChoiceTexts: Map<String, String>? = null,
    val localizedImageUrls: Map<String, String>? = null
) {
    val localizedChoiceText: String?
        get() = localized(localizedChoiceTexts) ?: choiceText

    fun getLocalizedImageUrl_2(): String? = localized(localizedImageUrls) ?: imageUrl

    private fun localized(map: Map<String, String>?): String? {
        map ?: return null
        val tag = Platform.getFullLocale()
        return map[tag] ?: map[tag.substringBefore('-')]
    }
}
