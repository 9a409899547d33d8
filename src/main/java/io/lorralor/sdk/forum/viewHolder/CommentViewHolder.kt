/*
 * Binds one forum comment to a RecyclerView item view: an optional quoted parent comment, avatar,
 * relative time, HTML body, like state and attached images. Holders are created through from(),
 * and onBind runs on every reuse. onBind resets views that an earlier bind may have changed, then
 * sets click listeners that pass like, reply, edit and delete actions to the caller's callbacks. A
 * like tap updates the comment locally with markAs and redraws before the callback runs. Comments
 * whose shouldDisplay is false lose their like, reply, edit and image controls.
 */
package io.lorralor.sdk.forum.viewHolder

import android.content.Context
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.RelativeLayout
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.lorralor.sdk.common.util.HtmlUtil
import io.lorralor.sdk.forum.adapter.ImagesAdapter
import io.lorralor.sdk.forum.adapter.ImagesAdapter.Companion.RawImageDic
import io.lorralor.sdk.forum.util.Util
import io.lorralor.sharedmodule.R
import io.lorralor.sharedmodule.databinding.CommentItemViewBinding
import io.lorralor.sharedmodule.manager.KmmForumManager
import io.lorralor.sharedmodule.manager.KmmIdentityManager
import io.lorralor.sharedmodule.model.KmmForumComment
import io.lorralor.sharedmodule.utils.KmmStrings

class CommentViewHolder
    constructor(val binding: CommentItemViewBinding)
    : RecyclerView.ViewHolder(binding.root) {

    // A new layout manager is assigned on every bind.
    private var imageLayoutManager: RecyclerView.LayoutManager? = null
    var imagesAdapter: ImagesAdapter? = null
    // Holds the media list of the most recent bind, or null when the comment has no medias.
    var attachedMedias: List<RawImageDic>? = null

    // Each bind creates a new ImagesAdapter. Each media becomes a RawImageDic with its url in the
    // first and third slots and the media object last.
    private fun setAttachedMedia(context: Context, comment: KmmForumComment) {
        attachedMedias = comment.medias?.map {
            RawImageDic(
                it.url,
                null,
                it.url,
                null,
                it,
            )
        }
        imagesAdapter = ImagesAdapter(context, null)
        binding.commentImagesPanel.adapter = imagesAdapter
        imagesAdapter?.addDataAndSubmit(attachedMedias)
    }

    // When the comment is shown, the activated state shows whether the current user id is in
    // likedUsers. For example, three likers including the user gives an activated button and the
    // text "3". This method never makes commentLike visible; onBind does that.
    private fun setCommentLikeStatus(comment: KmmForumComment?) {
        if(comment == null || !comment.shouldDisplay()) {
            binding.commentLike.isVisible = false
            binding.commentLikeCount.isVisible = false
        }
        else {
            val liked = comment.likedUsers.contains(KmmIdentityManager.userId)
            binding.commentLike.isActivated = liked
            binding.commentLikeCount.isVisible = true
            binding.commentLikeCount.text = comment.likedUsers.size.toString()
        }
    }

    fun onBind(context: Context,
               comment: KmmForumComment,
               replyTo: KmmForumComment?,
               likeCallback: (Boolean, KmmForumComment) -> Unit,
               commentCallback: (KmmForumComment) -> Unit,
               settingCallback: (KmmForumComment, String) -> Unit) {

        // The images panel needs a layout manager before setAttachedMedia installs its adapter.
        imageLayoutManager = LinearLayoutManager(context)
        binding.commentImagesPanel.layoutManager = imageLayoutManager
        // Replies open the pointer and quote panel to wrap_content. The else branch sets them back
        // to zero size.
        if(replyTo != null) {
            val layoutParams: LinearLayout.LayoutParams = binding.tocommentPointer.layoutParams as LinearLayout.LayoutParams
            layoutParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT
            binding.tocommentPointer.layoutParams = layoutParams

            val panelLayoutParams: LinearLayout.LayoutParams = binding.tocommentPanel.layoutParams as LinearLayout.LayoutParams
            panelLayoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT
            binding.tocommentPanel.layoutParams = panelLayoutParams

            binding.tocommentAuthor.text = KmmStrings.format(context, "common_android_text_comment_of", listOf(replyTo.participantDisplayName(context)))
            // A hidden parent is shown as plain text in yellow, while a displayed parent is
            // rendered as HTML.
            if(!replyTo.shouldDisplay()) {
                binding.tocommentText.setTextColor(context.getColor(R.color.mtk_common_baseYellowColor))
                binding.tocommentText.text = replyTo.getCommentText(context)
            }
            else
                HtmlUtil.setHTMLString(binding.tocommentText, replyTo.getCommentText(context))

        } else {
            // A reused holder collapses the quote a reply left open.
            binding.tocommentPointer.layoutParams = binding.tocommentPointer.layoutParams.apply { width = 0 }
            binding.tocommentPanel.layoutParams = binding.tocommentPanel.layoutParams.apply { height = 0 }
        }
        binding.commentCreator.text = comment.participantDisplayName(context)
        // Hidden comments show a generic person icon, and the null adapter clears any images left
        // from an earlier bind.
        if(!comment.shouldDisplay()) {
            binding.commentLike.isVisible = false
            binding.commentEdit.isVisible = false
            binding.commentProfile.setImageResource(R.drawable.baseline_person_24)
            binding.commentReply.isVisible = false
            binding.commentImagesPanel.adapter = null
        } else {
            comment.participant?.let {
                binding.commentProfile.setImageResource(Util.profileIconResourceId(context, it))
                binding.commentProfile.setBackgroundColor(context.getColor(R.color.mtk_common_base3BackgroundColor))
                // The edit button appears only for comments that KmmForumManager.isMy reports as
                // the user's own.
                binding.commentEdit.isVisible = KmmForumManager.isMy(comment)
            } ?: run {
                binding.commentProfile.setImageResource(R.drawable.img_logoprofile)
                binding.commentEdit.isVisible = false
            }
            binding.commentLike.isVisible = true
            binding.commentReply.isVisible = true
            setAttachedMedia(context, comment)
        }
        // This is null when the date is missing or unparseable, or on API levels below 24.
        binding.commentCreatedTime.text = Util.relativeTimeString(comment.createdAt)
        HtmlUtil.setHTMLString(binding.commentDesc, comment.getCommentText(context))
        // This runs after the visibility changes above, so for hidden comments it hides the like
        // count too.
        setCommentLikeStatus(comment)
        binding.commentLike.setOnClickListener {
            io.lorralor.sdk.common.util.Util.addHaptic(it)
            // likedUsers is read at tap time, so repeated taps alternate. For example, if the
            // comment is not liked, the tap calls markAs(true), redraws, then calls
            // likeCallback(true, comment).
            val isMarked = comment.likedUsers?.contains(KmmIdentityManager.userId) ?: false
            comment.markAs(!isMarked)
            setCommentLikeStatus(comment)
            likeCallback(!isMarked, comment)
        }
        binding.commentEdit.setOnClickListener {
            io.lorralor.sdk.common.util.Util.addHaptic(it)
            // The popup is anchored to the edit button, and its menu titles come from localized
            // strings.
            val popupMenu = PopupMenu(context, it)
            popupMenu.menuInflater.inflate(R.menu.comment_edit_menu, popupMenu.menu)
            val editItem = popupMenu.menu.findItem(R.id.comment_edit)
            val deleteItem = popupMenu.menu.findItem(R.id.comment_delete)
            editItem.title = SpannableString(KmmStrings.get(context, "common_text_edit"))

            val deleteText = KmmStrings.get(context, "common_text_delete")
            val deleteSpanString = SpannableString(deleteText)
            // The red span covers the whole delete label, from 0 to its length.
            deleteSpanString.setSpan(ForegroundColorSpan(context.getColor(R.color.mtk_common_baseRedColor)), 0, deleteSpanString.length, 0)
            deleteItem.title = deleteSpanString

            popupMenu.show()
            // The strings "delete" and "edit" tell settingCallback which action was chosen.
            // Returning true marks the item as handled, and other item ids fall through to false.
            popupMenu.setOnMenuItemClickListener {
                when(it.itemId) {
                    R.id.comment_delete -> {
                        settingCallback(comment, "delete")
                        return@setOnMenuItemClickListener true
                    }
                    R.id.comment_edit -> {
                        settingCallback(comment, "edit")
                        return@setOnMenuItemClickListener true
                    }
                    else -> {}
                }
                false
            }
        }
        binding.commentReply.setOnClickListener {
            io.lorralor.sdk.common.util.Util.addHaptic(it)
            // The reply callback receives the comment being replied to, not its parent.
            commentCallback(comment)
        }
    }
    companion object {
        fun from(parent: ViewGroup): CommentViewHolder {
            val layoutInflater = LayoutInflater.from(parent.context)
            // attachToRoot is false because RecyclerView adds the item view itself.
            val binding = CommentItemViewBinding.inflate(layoutInflater, parent, false)
            return CommentViewHolder(binding)
        }
    }
}
