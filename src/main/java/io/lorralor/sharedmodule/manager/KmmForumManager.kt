/*
 * Keeps two in-memory caches, the section list and a map of posts per section id, and reads them
 * through plain getters that never touch the network. Every server call goes through call, which
 * POSTs a JSON body to serverUrlStr plus /forum/ plus a name, with SurveyPackHeaders(userCode),
 * and parses the reply. Create and update first run upload for the attached files. Calls that
 * return a post pass it to keep, which refreshes the posts cache. The getters return nothing until
 * getForumSections or fetchForumPosts has loaded data.
 */
package io.lorralor.sharedmodule.manager

import io.ktor.client.plugins.onUpload
import io.ktor.client.request.headers
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.lorralor.sharedmodule.Platform
import io.lorralor.sharedmodule.model.ForumAttachedFile
import io.lorralor.sharedmodule.model.KmmCampaign
import io.lorralor.sharedmodule.model.KmmCampaignParticipant
import io.lorralor.sharedmodule.model.KmmForumComment
import io.lorralor.sharedmodule.model.KmmForumPost
import io.lorralor.sharedmodule.model.KmmForumSection
import io.lorralor.sharedmodule.model._AttachedMedia
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import java.io.File

/**
 * The forum of a campaign: its sections, their posts and the posts' comments, fetched from the
 * server under <server>/forum/NAME and kept here for the screens; create, update and delete calls
 * with uploaded images. Requests name the user by the encrypted user code.
 */
object KmmForumManager {
    /**
     * Replaced as a whole by a successful section load, and empty until then.
     */
    private var sections: List<KmmForumSection> = listOf()
    /**
     * Keyed by section id; keep files a post without a section under the empty string.
     */
    private val posts: MutableMap<String, List<KmmForumPost>> = mutableMapOf()

    /**
     * A null participant counts as excluded.
     */
    fun excludedFromForum(participant: KmmCampaignParticipant?): Boolean =
        participant == null || participant.isForumExcluded

    /** APP systems also need the participant's campaign. */
    fun excludedFromForum(campaign: KmmCampaign?, participant: KmmCampaignParticipant?): Boolean =
        campaign == null || excludedFromForum(participant)

    /**
     * False when there is no current participant, and a comment with no participant never matches.
     */
    fun isMy(comment: KmmForumComment): Boolean {
        val mine = KmmIdentityManager.participant?.objectId ?: return false
        return comment.participant?.objectId == mine
    }

    fun isMy(post: KmmForumPost): Boolean {
        val mine = KmmIdentityManager.participant?.objectId ?: return false
        return post.participant?.objectId == mine
    }

    fun getForumSections(): List<KmmForumSection> = sections

    fun getForumSection(sectionId: String?): KmmForumSection? = sections.firstOrNull { it.objectId == sectionId }

    /**
     * A null id and a section never fetched both give an empty list.
     */
    fun getForumPosts(sectionId: String?): List<KmmForumPost> = posts[sectionId] ?: listOf()

    fun getForumPost(sectionId: String?, postId: String?): KmmForumPost? {
        // An id with no cached list falls back to all sections. With posts cached for s1 and s2,
        // getForumPost("s9", id) searches both.
        val all = sectionId?.let { posts[it] } ?: posts.values.flatten()
        return all.firstOrNull { it.objectId == postId }
    }

    /** Loads the campaign's sections; the callback gets null or the failure. */
    suspend fun getForumSections(campaignId: String?, participantId: String?, userCode: String?, callback: (Throwable?) -> Unit) {
        // Failures from the request or from decoding go to callback instead of being thrown.
        // sections changes only after decoding succeeds.
        try {
            val answer = call("getSections", userCode, mapOf("campaignId" to campaignId, "participantId" to participantId))
            sections = KmmNetworkManager.json.decodeFromJsonElement(answer)
            callback(null)
        } catch (e: Throwable) {
            callback(e)
        }
    }

    /** Loads a section's posts, with their comments. */
    suspend fun fetchForumPosts(sectionId: String?, userCode: String?): List<KmmForumPost> {
        // Unlike the section load, errors propagate here. A null sectionId returns the list
        // without caching it.
        val answer = call("getPosts", userCode, mapOf("sectionId" to sectionId))
        val list: List<KmmForumPost> = KmmNetworkManager.json.decodeFromJsonElement(answer)
        sectionId?.let { posts[it] = list }
        return list
    }

    suspend fun createForumPostWithImages(files: List<ForumAttachedFile>, campaignId: String?, participantId: String?, postId: String?,
                                          title: String, text: String, sectionId: String?, userCode: String?,
                                          progress: (Long, Long) -> Unit): KmmForumPost {
        // All files upload before the post is created, so an upload failure aborts before
        // createPost is sent.
        val medias = upload(files, userCode, progress)
        return keep(call("createPost", userCode, mapOf("campaignId" to campaignId, "participantId" to participantId,
            "participant" to participantJson(), "sectionId" to sectionId, "postTitle" to title, "postText" to text, "medias" to medias)))
    }

    suspend fun updateForumPostWithImages(files: List<ForumAttachedFile>, campaignId: String?, participantId: String?, postId: String?,
                                          title: String, text: String, sectionId: String?, userCode: String?,
                                          progress: (Long, Long) -> Unit): KmmForumPost {
        val medias = upload(files, userCode, progress)
        return keep(call("updatePost", userCode, mapOf("campaignId" to campaignId, "participantId" to participantId, "postId" to postId,
            "sectionId" to sectionId, "postTitle" to title, "postText" to text, "medias" to medias)))
    }

    suspend fun deleteForumPostAttachment(mediaId: String?, postId: String?, participantId: String?, userCode: String?): KmmForumPost =
        keep(call("deleteAttachment", userCode, mapOf("mediaId" to mediaId, "postId" to postId, "participantId" to participantId)))

    suspend fun deleteForumPost(postId: String?, userCode: String?) {
        call("deletePost", userCode, mapOf("postId" to postId))
        // Runs after the server call returns, so a thrown call leaves the cache untouched. The
        // post is removed from every cached section.
        posts.keys.toList().forEach { key -> posts[key] = posts[key]!!.filter { it.objectId != postId } }
    }

    suspend fun createForumComment(postId: String?, replyTo: String?, text: String, userCode: String?): KmmForumPost =
        keep(call("createComment", userCode, mapOf("postId" to postId, "replyTo" to replyTo, "commentText" to text,
            "participant" to participantJson())))

    suspend fun deleteForumComment(commentId: String?, userCode: String?): KmmForumPost =
        keep(call("deleteComment", userCode, mapOf("commentId" to commentId)))

    suspend fun likeForumComment(commentId: String?, liked: Boolean, userCode: String?): KmmForumPost =
        keep(call("likeComment", userCode, mapOf("commentId" to commentId, "liked" to liked, "userId" to KmmIdentityManager.userId)))

    /** Saves the forum profile (emoji and nickname) and makes it the current participant's. */
    suspend fun updateForumProfile(forumEmoji: String, forumNickName: String, userCode: String?): KmmCampaignParticipant {
        val answer = call("updateProfile", userCode, mapOf("participant" to participantJson(),
            "forumEmoji" to forumEmoji, "forumNickName" to forumNickName))
        val participant: KmmCampaignParticipant = KmmNetworkManager.json.decodeFromJsonElement(answer)
        // Makes the returned participant the current one, which participantJson and isMy read from
        // then on.
        KmmIdentityManager.updateParticipant(participant)
        return participant
    }

    private fun participantJson(): JsonElement? =
        KmmIdentityManager.participant?.let { KmmNetworkManager.json.encodeToJsonElement(it) }

    /** Puts the answered post in place of its older copy. */
    private fun keep(answer: JsonElement): KmmForumPost {
        val post: KmmForumPost = KmmNetworkManager.json.decodeFromJsonElement(answer)
        val key = post.section ?: ""
        // The answered post moves to the front and its older copy is dropped: a cache [A, B] with
        // answer B' becomes [B', A]. Copies under another section key stay as they are.
        posts[key] = listOf(post) + (posts[key] ?: listOf()).filter { it.objectId != post.objectId }
        return post
    }

    /** Uploads each file's bytes; progress counts bytes over all files. */
    private suspend fun upload(files: List<ForumAttachedFile>, userCode: String?, progress: (Long, Long) -> Unit): List<JsonElement> {
        // The total is summed up front from file lengths. For files of 100 and 300 bytes, progress
        // is (150, 400) when 50 bytes of the second file are sent, and (400, 400) after it. A
        // missing path counts 0 here, and readBytes then throws.
        val total = files.sumOf { File(it.path).length() }
        var done = 0L
        return files.map { file ->
            val bytes = File(file.path).readBytes()
            val text = Platform.httpClient().post {
                url(KmmIdentityManager.serverUrlStr + "/forum/upload")
                headers(SurveyPackHeaders(userCode))
                parameter("name", File(file.path).name)
                // A size list of 640 and 480 is sent as 640,480; a null size sends no parameter.
                file.size?.let { parameter("size", it.joinToString(",")) }
                contentType(ContentType.Application.OctetStream)
                setBody(bytes)
                onUpload { sent, _ -> progress(done + sent, total) }
            }.bodyAsText()
            done += bytes.size
            progress(done, total)
            // The reply is decoded as _AttachedMedia and encoded again, so each element in the
            // medias list holds that class's fields.
            KmmNetworkManager.json.encodeToJsonElement(KmmNetworkManager.json.decodeFromString<_AttachedMedia>(text))
        }
    }

    private suspend fun call(name: String, userCode: String?, body: Map<String, Any?>): JsonElement {
        val text = Platform.httpClient().post {
            url(KmmIdentityManager.serverUrlStr + "/forum/" + name)
            headers(SurveyPackHeaders(userCode))
            contentType(ContentType.Application.Json)
            // A body that converts to null is sent as an empty JSON object.
            setBody(KmmNetworkManager.convertMapToJson(body) ?: JsonObject(mapOf()))
        }.bodyAsText()
        // A reply that is not JSON makes parseToJsonElement throw to the caller.
        return KmmNetworkManager.json.parseToJsonElement(text)
    }
}
