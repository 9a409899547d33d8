/*
 * Binds the shared header of a survey card: a title, a description, a question number, guide text
 * and an optional image or video attachment. setHeaderArea picks a branch by the runtime type of
 * its data (section, section asset or question), fills the labels and stores attachment URLs in
 * three private fields. setAttachmentInteractions reads those fields, so it must run after
 * setHeaderArea to show the media of the same item. Question numbering and the guide colour come
 * from state held in KmmSurveyDataManager and KmmSurveyValidationManager.
 */
package io.lorralor.sdk.sectionsurvey.ui.adapter.viewholder

import android.content.Context
import android.view.View
import android.widget.ScrollView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import io.lorralor.sdk.common.custom.widget.MTKAttachedImageView
import io.lorralor.sdk.common.custom.widget.MTKRoundCornerLayout
import io.lorralor.sdk.common.custom.widget.MTKVideoThumbnailView
import io.lorralor.sdk.common.util.HtmlUtil
import io.lorralor.sdk.common.util.Util
import io.lorralor.sharedmodule.R
import io.lorralor.sharedmodule.manager.KmmSurveyDataManager
import io.lorralor.sharedmodule.manager.KmmSurveyValidationManager
import io.lorralor.sharedmodule.model.KmmSectionAsset
import io.lorralor.sharedmodule.model.KmmSurveyQuestion
import io.lorralor.sharedmodule.model.KmmSurveySection
import io.lorralor.sharedmodule.utils.KmmCommonUtil
import io.lorralor.sharedmodule.utils.KmmSurveyUtil

open class BaseScrollSurveyViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    var view: View = view

    protected val questionNumLabel: TextView = view.findViewById(R.id.tv_question_num)
    private val questionTitleLabel: TextView = view.findViewById(R.id.tv_question_title)
    private val descriptionLabel: TextView = view.findViewById(R.id.tv_description)
    protected val guidelabel: TextView = view.findViewById(R.id.tv_question_guide_description)

    private val attachedImageView: MTKAttachedImageView = view.findViewById(R.id.attached_image_view)
    private val attachedVideoView: MTKVideoThumbnailView = view.findViewById(R.id.attached_video_thumbnail)

    val scrollView: ScrollView? = view.findViewById(R.id.scroll_view)
    val mainContainer: MTKRoundCornerLayout? = view.findViewById(R.id.main_container)

    /**
     * These three fields carry URLs from a header setter to setAttachmentInteractions. Each header
     * branch overwrites all three, so URLs from a previous bind are not reused.
     */
    private var attachedImageURL: String? = null
    private var attachedVideoURL: String? = null
    private var attachedVideoThumbnailURL: String? = null

    /**
     * When true, the section, asset, attachment, number and guide methods return at once and leave
     * their views unchanged. The question branch and the scroll bar step still run.
     */
    var compactMode = false

    private fun setQuestionHeader(question: KmmSurveyQuestion?) {
        // For a grid question, the title and attachments come from the first entry of
        // gridQuestions. A null question also takes the run branch, so the title and all URLs are
        // set from null.
        question?.gridQuestions?.let {
            HtmlUtil.setHTMLString(questionTitleLabel, it[0].localizedText_2)
            attachedImageURL = KmmCommonUtil.safeURLForNEXONMedia(it[0].attachedImageURL)
            attachedVideoURL = KmmCommonUtil.safeURLForNEXONMedia(it[0].attachedVideoURL)
            attachedVideoThumbnailURL = KmmCommonUtil.safeURLForNEXONMedia(it[0].attachedVideoThumbnailURL)

        } ?: run {
            HtmlUtil.setHTMLString(questionTitleLabel, question?.question?.localizedText_2)
            attachedImageURL = KmmCommonUtil.safeURLForNEXONMedia(question?.question?.attachedImageURL)
            attachedVideoURL = KmmCommonUtil.safeURLForNEXONMedia(question?.question?.attachedVideoURL)
            attachedVideoThumbnailURL = KmmCommonUtil.safeURLForNEXONMedia(question?.question?.attachedVideoThumbnailURL)
        }

        // Question headers hide the description, while section and asset headers show it.
        descriptionLabel.visibility = View.GONE
    }

    private fun setSectionAsset(asset: KmmSectionAsset?) {
        if (compactMode) {
            return
        }

        // An asset hides the title, number and guide, so only its description and media remain.
        questionTitleLabel.visibility = View.GONE
        questionNumLabel.visibility = View.GONE
        guidelabel.visibility = View.GONE

        HtmlUtil.setHTMLString(descriptionLabel, asset?.localizedDesc_2)

        // The description is made visible only if it is not already visible.
        if (descriptionLabel.visibility != View.VISIBLE) {
            descriptionLabel.visibility = View.VISIBLE
        }

        attachedImageURL = KmmCommonUtil.safeURLForNEXONMedia(asset?.attachedImageURL)
        attachedVideoURL = KmmCommonUtil.safeURLForNEXONMedia(asset?.attachedVideoURL)
        attachedVideoThumbnailURL = KmmCommonUtil.safeURLForNEXONMedia(asset?.attachedVideoThumbnailURL)
    }

    private fun setSectionHeader(section: KmmSurveySection?) {
        if (compactMode) {
            return
        }

        questionTitleLabel.text = section?.localizedTitle_2
        HtmlUtil.setHTMLString(descriptionLabel, section?.localizedDesc_2)

        if (descriptionLabel.visibility != View.VISIBLE) {
            descriptionLabel.visibility = View.VISIBLE
        }

        questionNumLabel.visibility = View.GONE
        guidelabel.visibility = View.GONE

        attachedImageURL = KmmCommonUtil.safeURLForNEXONMedia(section?.attachedImageURL)
        attachedVideoURL = KmmCommonUtil.safeURLForNEXONMedia(section?.attachedVideoURL)
        attachedVideoThumbnailURL = KmmCommonUtil.safeURLForNEXONMedia(section?.attachedVideoThumbnailURL)
    }

     fun setAttachmentInteractions() {
        if (compactMode) {
            return
        }

        // set photo attachment interaction
        // Both start hidden, so nothing of an earlier bind stays; each shows once it is loaded.
        attachedImageView.visibility = View.GONE
        attachedVideoView.visibility = View.GONE
        // If neither URL is set, both views stay hidden. A thumbnail URL alone shows nothing.
        if (attachedImageURL == null && attachedVideoURL == null) {
            return
        }

        attachedImageURL?.let {
            with(Util) {
                it.notBlankLet { imageURL ->
                    attachedImageView.loadImageFrom(imageURL, true)
                }
            }
        }

        // set video attachment interaction
        attachedVideoURL?.let { videoURL ->
            if (videoURL.isNotBlank()) {

                // A non-blank thumbnail URL is loaded together with the video URL, and the early
                // return skips the fallback. Otherwise the thumbnail is loaded from the video URL
                // alone.
                attachedVideoThumbnailURL?.let { thumbnailURL ->
                    if (thumbnailURL.isNotBlank()) {
                        attachedVideoView.loadThumbnailFrom(thumbnailURL, videoURL)
                        return
                    }
                }

                attachedVideoView.loadThumbnailFrom(videoURL)
            }
        }
    }

    fun setHeaderArea(data: Any?) {
        when (data) {
            is KmmSurveySection -> {
                setSectionHeader(data)
            }
            is KmmSectionAsset -> {
                setSectionAsset(data)
            }
            else -> {
                // Any data that is not a section or an asset is cast to KmmSurveyQuestion. A null
                // or any other type makes this cast throw.
                setQuestionHeader(data as KmmSurveyQuestion)
            }
        }

        scrollView?.isVerticalScrollBarEnabled = false
    }

    fun setQuestionNumberAndGuideText(context: Context, question: KmmSurveyQuestion?) {
        if (compactMode) {
            return
        }

        // Question Number Label
        var optionalStr = ""
        // The suffix is added only for questions that are not required. For example, with number 3
        // the text reads "<question text> 3 (<optional text>)". A required question gets
        // "<question text> 3 " with a trailing space. A null question gets no suffix.
        question?.run {
            if (!isRequired)
                optionalStr = "(" + context.resources.getString(R.string.common_text_optional) + ")"
        }

        questionNumLabel.text = context.resources.getString(R.string.common_text_question) + " " + KmmSurveyDataManager.getCurrentQuestionNumber(question) + " " + optionalStr

        // An info question replaces the whole numbered text with the information string.
        if (question?.questionType == "info") {
            questionNumLabel.text = context.getString(R.string.common_text_information)
        }

        // Guide Label
        guidelabel.visibility = View.VISIBLE
        // The colour is set before the text, and the guide is shown even when an asset or section
        // header hid it earlier.
        updateGuideLabelColor(context, question)
        guidelabel.text = KmmSurveyUtil.getGuideDescription(context, question)
    }

    fun updateGuideLabelColor(context: Context, question: KmmSurveyQuestion?) {
        if (compactMode) {
            return
        }

        // The guide turns red only while invalid-question check mode is on and validation of this
        // question fails. In every other case it uses the primary colour.
        val color = if (KmmSurveyDataManager.isInvalidQuestionCheckMode && !KmmSurveyValidationManager.validateOnSurveyQuestion(question))
            R.color.mtk_common_baseRedColor
        else
            R.color.mtk_common_primaryColor


        guidelabel.setTextColor(context.getColor(color))
    }
}
