/*
 * Binds each KmmForumPost to a row that holds nested image and comment lists and a comment input.
 * Each PostViewHolder owns one ImagesAdapter and one CommentAdapter, made once and refilled on
 * every bind. Tapping a comment in the nested list stores it in the holder's replyTo and shows the
 * commenter's name as the hint. Send then passes that comment with the text to onSendComment. Each
 * bind resets replyTo, the text and the hint, so a recycled row carries no reply target from
 * another post.
 */
package io.lorralor.sdk.forum.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.lorralor.sdk.common.util.HtmlUtil
import io.lorralor.sdk.forum.util.Util
import io.lorralor.sharedmodule.R
import io.lorralor.sharedmodule.manager.KmmForumManager
import io.lorralor.sharedmodule.model.KmmForumComment
import io.lorralor.sharedmodule.model.KmmForumPost

/**
 * The posts of a section: writer, time, title, text, images and the comment list with a field to
 * add a comment (a reply when a comment's reply was tapped). The writer's own posts have a menu.
 */
class PostAdapter(
    private val context: Context,
    private val onMenu: (KmmForumPost) -> Unit,
    private val onSendComment: (KmmForumPost, KmmForumComment?, String) -> Unit,
    private val likeCallback: (Boolean, KmmForumComment) -> Unit,
    private val settingCallback: (KmmForumComment, String) -> Unit
) : RecyclerView.Adapter<PostAdapter.PostViewHolder>() {
    private var items: List<KmmForumPost> = listOf()

    /**
     * Declared inner so the holder can use the adapter's context and callbacks to build its nested
     * adapters.
     */
    inner class PostViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById<ImageView>(R.id.post_writer_icon)!!
        val writer: TextView = view.findViewById<TextView>(R.id.post_writer_name)!!
        val time: TextView = view.findViewById<TextView>(R.id.post_created_time)!!
        val menu: ImageView = view.findViewById<ImageView>(R.id.post_menu)!!
        val title: TextView = view.findViewById<TextView>(R.id.post_title)!!
        val text: TextView = view.findViewById<TextView>(R.id.post_text)!!
        val images: RecyclerView = view.findViewById<RecyclerView>(R.id.post_images)!!
        val comments: RecyclerView = view.findViewById<RecyclerView>(R.id.post_comment_list)!!
        val input: EditText = view.findViewById<EditText>(R.id.post_comment_input)!!
        val send: Button = view.findViewById<Button>(R.id.post_comment_send)!!
        // Null means the next comment is top-level.
        var replyTo: KmmForumComment? = null
        // A null onRemove shows post images without a remove button.
        val imagesAdapter = ImagesAdapter(context, null)
        // The comment-tap callback turns the input into a reply to that comment.
        val commentAdapter = CommentAdapter(context, likeCallback, { comment ->
            replyTo = comment
            input.hint = comment.participantDisplayName(context)
            input.requestFocus()
        }, settingCallback)

        init {
            images.layoutManager = LinearLayoutManager(context)
            images.adapter = imagesAdapter
            comments.layoutManager = LinearLayoutManager(context)
            comments.adapter = commentAdapter
        }
    }

    fun addDataAndSubmit(list: List<KmmForumPost>) {
        items = list
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PostViewHolder =
        PostViewHolder(LayoutInflater.from(context).inflate(R.layout.forum_post_item, parent, false))

    override fun onBindViewHolder(holder: PostViewHolder, position: Int) {
        val post = items[position]
        holder.icon.setImageResource(Util.profileIconResourceId(context, post.participant))
        // Shows empty when the participant or its nickname is null.
        holder.writer.text = post.participant?.forumNickName
        holder.time.text = Util.relativeTimeString(post.createdAt)
        holder.title.text = post.postTitle
        HtmlUtil.setHTMLString(holder.text, post.postText)
        // Only posts KmmForumManager.isMy accepts show the menu.
        holder.menu.visibility = if (KmmForumManager.isMy(post)) View.VISIBLE else View.GONE
        holder.menu.setOnClickListener { onMenu(post) }
        // Each media becomes an entry whose url is both the local and the remote url, with no
        // bitmap. Null medias gives an empty list.
        holder.imagesAdapter.addDataAndSubmit(post.medias?.map { ImagesAdapter.Companion.RawImageDic(it.url, null, it.url, it.objectId, it) })
        holder.commentAdapter.addDataAndSubmit(post.comments)
        // Clears the reply state left from whatever post this holder showed before.
        holder.replyTo = null
        holder.input.setText("")
        holder.input.setHint(R.string.forum_write_comment)
        // Blank text sends nothing. The input is not cleared here; it clears when the row is bound
        // again, as after the list is refreshed.
        holder.send.setOnClickListener {
            val text = holder.input.text.toString()
            if (text.isNotBlank()) onSendComment(post, holder.replyTo, text)
        }
    }
}
