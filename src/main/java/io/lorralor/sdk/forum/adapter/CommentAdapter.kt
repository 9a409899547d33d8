/*
 * Binds a flat list of KmmForumComment to CommentViewHolder rows and finds each comment's reply
 * target by id within the same list. addDataAndSubmit replaces the list and redraws every row, and
 * the three callbacks go unchanged to each row's onBind.
 */
package io.lorralor.sdk.forum.adapter

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import io.lorralor.sdk.forum.viewHolder.CommentViewHolder
import io.lorralor.sharedmodule.model.KmmForumComment

/**
 * The comments of one post, each with the comment it replies to.
 */
class CommentAdapter(
    private val context: Context,
    private val likeCallback: (Boolean, KmmForumComment) -> Unit,
    private val commentCallback: (KmmForumComment) -> Unit,
    private val settingCallback: (KmmForumComment, String) -> Unit
) : RecyclerView.Adapter<CommentViewHolder>() {
    private var items: List<KmmForumComment> = listOf()

    fun addDataAndSubmit(list: List<KmmForumComment>) {
        items = list
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommentViewHolder = CommentViewHolder.from(parent)

    override fun onBindViewHolder(holder: CommentViewHolder, position: Int) {
        val comment = items[position]
        // replyTo holds an objectId that is searched for in this list. A comment with no replyTo,
        // or whose target is not in the list, binds with null. The search is linear for each bound
        // row.
        val replyTo = comment.replyTo?.let { id -> items.firstOrNull { it.objectId == id } }
        holder.onBind(context, comment, replyTo, likeCallback, commentCallback, settingCallback)
    }
}
