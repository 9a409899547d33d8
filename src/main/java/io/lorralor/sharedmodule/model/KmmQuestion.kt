package io.lorralor.sharedmodule.model

import kotlinx.serialization.Serializable

/**
 * A survey question's content: its choices and the rules of its type.
 */
@Serializable
data class KmmQuestion(
    val choices: List<KmmChoice>? = null,
    val openEndRule: KmmOpenEndRule? = null,
    val multipleChoiceRule: KmmMultipleChoiceRule? = null,
    val rankOrderRule: KmmRankOrderRule? = null,
    val fillBlankRule: KmmFillBlankRule? = null,
    val recordingRule: KmmRecordingRule? = null,
    val autocompleteOptions: _AutocompleteOptions? = null,
    val localizedText_2: String? = null,
    val attachedImageURL: String? = null,
    val attachedVideoURL: String? = null,
    val attachedVideoThumbnailURL: String? = null,
    val shuffledChoices: List<KmmChoice>? = null
) : KmmParseObject() {
    /** The texts of the listed choices, which tell a typed "other" answer from a picked one. */
    val choiceTextArray: List<String>
        get() = choices?.mapNotNull { it.localizedChoiceText } ?: listOf()

    /** The texts an open-end field offers as it is typed. */
    val allAutoCompleteDropdownList: List<String>
        get() = (openEndRule?.autoCompleteOpt ?: autocompleteOptions)?.options?.map { it.value } ?: listOf()

    /** An open-end answer is picked from a dropdown when the question lists options. */
    fun shouldShowAutoCompleteDropdown(): Boolean = !autocompleteOptions?.options.isNullOrEmpty()
}

/** Open-end rules: short-form answer counts, numeric range, keyboard, duplicates. */
@Serializable
data class KmmOpenEndRule(
    val isShortForm: Boolean = false,
    val shortFormCount: Int? = null,
    val minShortFormCount: Int? = null,
    val maxShortFormCount: Int? = null,
    val numericMin: Int? = null,
    val numericMax: Int? = null,
    val keyboardType: String? = null,
    val allowDuplicate: Boolean = true,
    val textLimit: Int? = null,
    val autoCompleteOpt: _AutocompleteOptions? = null,
    val localizedUserInputPlaceHolder_2: String? = null
)

/** Multiple-choice rules: several answers, their "at least" / "up to" counts, the none-of-above text. */
@Serializable
data class KmmMultipleChoiceRule(
    val allowMultipleSelection: Boolean = false,
    val selectionRule: Map<String, Int>? = null,
    val localizedNoneOfAbove_2: String? = null,
    val allowLastTextEntry: Boolean = false,
    val othersTextLimit: Int? = null,
    val localizedUserInputPlaceHolder: String? = null
)

/** Rank-order rules: whether a partial ranking is allowed and its bounds. */
@Serializable
data class KmmRankOrderRule(
    val allowPartialRank: Boolean? = null,
    val partialRankMin: Int? = null,
    val partialRankMax: Int? = null
)

/** Fill-blank rules: the answers' type and the total they must add up to. */
@Serializable
data class KmmFillBlankRule(
    val answerType: String? = null,
    val totalNumber: Double? = null
)

/** Voice and video rules: the longest recording in seconds. */
@Serializable
data class KmmRecordingRule(val length: Double? = null, val locale: String? = null)

/** Grid rules: several answers a row. */
@Serializable
data class KmmGridRule(val allowMultipleSelection: Boolean = false, val labels: List<String>? = null)
