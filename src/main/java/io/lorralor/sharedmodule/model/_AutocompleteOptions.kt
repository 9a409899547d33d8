/*
 * Serializable autocomplete settings; options default to an empty list, allowOther to false.
 */
package io.lorralor.sharedmodule.model

import kotlinx.serialization.Serializable

@Serializable
data class _AutocompleteOptions(
    val options : List<_AutocompleteOptionsContent> = listOf(),
    val allowOther : Boolean = false
)
