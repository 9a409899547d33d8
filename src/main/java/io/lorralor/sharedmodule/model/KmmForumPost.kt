package io.lorralor.sharedmodule.model

import kotlinx.serialization.Serializable

/**
 * A forum post: title, HTML text, attached media, its writer and its comments.
 */
@Serializable
data class KmmForumPost(
    val section: String? = null,
    val postTitle: String? = null,
    val postText: String? = null,
    val medias: List<_AttachedMedia>? = null,
    val participant: KmmCampaignParticipant? = null,
    val comments: List<KmmForumComment> = listOf()
) : KmmParseObject()
