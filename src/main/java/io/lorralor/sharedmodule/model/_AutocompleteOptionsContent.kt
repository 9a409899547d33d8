package io.lorralor.sharedmodule.model

import kotlinx.serialization.Serializable

/**
 * One dropdown option: the key stored with an answer and the text shown.
 */
@Serializable
data class _AutocompleteOptionsContent(
    val key: String = "",
    val value: String = ""
)
