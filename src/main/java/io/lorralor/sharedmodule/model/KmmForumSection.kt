package io.lorralor.sharedmodule.model

import kotlinx.serialization.Serializable

/**
 * A forum section (board) of a campaign; posts are written inside a section.
 */
@Serializable
data class KmmForumSection(
    val title: String? = null,
    val sectionDescription: String? = null,
    val postCount: Int = 0
) : KmmParseObject()
