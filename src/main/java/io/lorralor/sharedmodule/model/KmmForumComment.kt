package io.lorralor.sharedmodule.model

import io.lorralor.sharedmodule.manager.KmmIdentityManager
import io.lorralor.sharedmodule.utils.KmmStrings
import kotlinx.serialization.Serializable

/**
 * A comment on a forum post, possibly replying to another comment of the same post. A deleted or
 * hidden comment stays in the list but shows no text, likes or media.
 */
@Serializable
data class KmmForumComment(
    val post: String? = null,
    val replyTo: String? = null,
    val commentText: String? = null,
    val medias: List<_AttachedMedia>? = null,
    val participant: KmmCampaignParticipant? = null,
    var likedUsers: List<String> = listOf(),
    val isDeleted: Boolean = false,
    val isHidden: Boolean = false
) : KmmParseObject() {

    fun shouldDisplay(): Boolean = !isDeleted && !isHidden

    fun participantDisplayName(context: Any?): String =
        participant?.forumNickName ?: KmmStrings.unknown(context)

    fun getCommentText(context: Any?): String = when {
        isDeleted -> KmmStrings.get(context, "forum_comment_deleted")
        isHidden -> KmmStrings.get(context, "forum_comment_hidden")
        else -> commentText ?: ""
    }

    /** Adds or removes the current user among the likers. */
    fun markAs(liked: Boolean) {
        val me = KmmIdentityManager.userId ?: return
        likedUsers = if (liked) (likedUsers - me) + me else likedUsers - me
    }
}
