/*
 * Renders a survey grid question as an item in a scrolling list. onBind fills the shared header,
 * clears and rebuilds a grid from the question's sub-questions, column labels and stored answers,
 * then styles the answer button by whether answers exist. Each grid row is a horizontal
 * LinearLayout added to gridsContainer. The first row holds numbered bullets. Each later row holds
 * one sub-question: a letter bullet, then one checkbox or radio icon per label. The holder is
 * reused, so the container must be emptied before buildGridViews runs, and a tap hands the
 * question and adapter position to the listener.
 */
package io.lorralor.sdk.sectionsurvey.ui.adapter.viewholder

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.annotation.ColorRes
import androidx.appcompat.content.res.AppCompatResources

import io.lorralor.sdk.common.custom.widget.MTKRoundBullet
import io.lorralor.sdk.common.util.Util
import io.lorralor.sdk.sectionsurvey.listener.OnCellListener
import io.lorralor.sharedmodule.R
import io.lorralor.sharedmodule.databinding.ItemGridViewHolderBinding
import io.lorralor.sharedmodule.model.KmmSurveyQuestion

class GridViewHolder(val binding: ItemGridViewHolderBinding) : BaseScrollSurveyViewHolder(binding.root) {

    private fun buildGridViews(context: Context, question: KmmSurveyQuestion) {
        // A null list counts as zero: with no sub-questions only the number row is built, and with
        // no labels each data row holds just its letter bullet.
        val rows = question.gridQuestions?.size ?: 0
        val cols = question.gridRule?.labels?.size ?: 0
        // A missing rule falls back to single choice, so the radio drawables are used.
        val isMultiple = question.gridRule?.allowMultipleSelection ?: false

        val iconSize = Util.convertDpToPixel(context, 24f).toInt()
        // One LayoutParams instance is shared by every cell that gets it, giving each a square of
        // iconSize pixels.
        val rowLayoutParam = LinearLayout.LayoutParams(iconSize, iconSize).apply {
            gravity = Gravity.CENTER
        }

        // One extra row for the column numbers and one extra column for the row letters
        val additionalRows = 1
        val additionalCols = 1

        // Row 0 is the header and row r maps to gridQuestions[r - 1]; for example 3 sub-questions
        // and 4 labels build 4 rows of 5 cells each.
        for(row in 0 until (rows + additionalRows)) {
            val rowLayout = LinearLayout(context).apply {
                Util.setDivider(this, false, Util.convertDpToPixel(context, 4f).toInt())
                layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                    gravity = Gravity.CENTER
                }
            }
            binding.gridsContainer.addView(rowLayout)

            val alphabets = listOf("A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P")
            if(row == 0) {
                for(col in 0 until (cols + additionalCols)) {
                    if(col == 0) {
                        val blank = View(context).apply {
                            layoutParams = rowLayoutParam
                        }
                        rowLayout.addView(blank)
                    } else {
                        val numberIcon = MTKRoundBullet(context, null).apply {
                            // The bullet text is the 1-based column index, so column 2 is shown as
                            // "2" and stands for labels[1].
                            setBullet(iconSize, getColor(R.color.mtk_common_primaryColor, context), col.toString())
                            layoutParams = rowLayoutParam
                        }
                        rowLayout.addView(numberIcon)
                    }
                }
                continue
            }

            for(col in 0 until (cols + additionalCols)) {
                if (col == 0) {
                    val letterIcon = MTKRoundBullet(context, null).apply {
                        // Row letters go by position: data row 1 gets "A", data row 2 gets "B";
                        // past "P" they go on as the answer sheet's titles do.
                        setBullet(iconSize, getColor(R.color.mtk_common_base3GrayColor, context), alphabets.getOrElse(row - 1) { "${'A' + (row - 1)}" })
                    }
                    rowLayout.addView(letterIcon)
                } else {
                    // Without an answers map every icon is drawn unselected.
                    question.gridAnswers?.let {
                        // Answers are keyed by the sub-question's objectId.
                        val selectedLabels = it[question.gridQuestions?.get(row - 1)?.objectId]
                        // Example: labels ["Yes", "No"], answers {"q1": ["No"]} and row 1's
                        // objectId "q1" select column 2 only; a missing key or label yields null
                        // and so false.
                        val isSelected = selectedLabels?.contains(question.gridRule?.labels?.get(col - 1)) == true
                        iconImageView(context, isMultiple, isSelected, iconSize).apply {
                            layoutParams = rowLayoutParam
                            rowLayout.addView(this)
                        }
                    } ?: run {
                        iconImageView(context, isMultiple, false, iconSize).apply {
                            layoutParams = rowLayoutParam
                            rowLayout.addView(this)
                        }
                    }
                }
            }
        }
    }

    /**
     * Resolves the color against the context's theme.
     */
    private fun getColor(@ColorRes colorRes: Int, context: Context) =
        context.resources.getColor(colorRes, context.theme)

    /**
     * Wraps the image in a RelativeLayout that takes the caller's iconSize params, so the image, 2
     * px smaller and centered, keeps a 1 px margin on each side.
     */
    private fun iconImageView(context: Context, isMultiSelect: Boolean, isSelected: Boolean, iconSize : Int) = RelativeLayout(context).apply {
        val imageView = ImageView(context).apply {
            layoutParams = RelativeLayout.LayoutParams(iconSize - 2, iconSize - 2).apply {
                addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
            }
        }
        addView(imageView)

        // The checkbox drawables serve multiple selection and the radio drawables serve single
        // choice, each in its selected or normal state.
        if(isMultiSelect) {
            if(isSelected) {
                imageView.setImageResource(R.drawable.btn_checkbox_choice_selected)
            } else {
                imageView.setImageResource(R.drawable.btn_checkbox_choice_normal)
            }
        } else {
            if(isSelected) {
                imageView.setImageResource(R.drawable.btn_single_choice_selected)
            } else {
                imageView.setImageResource(R.drawable.btn_single_choice_normal)
            }
        }
    }

    fun onBind(context: Context, listener: OnCellListener?, question: KmmSurveyQuestion, position: Int) {
        setHeaderArea(question)
        setAttachmentInteractions()
        setQuestionNumberAndGuideText(context, question)

        // Without sub-questions the grid container and the button keep whatever state they had.
        if(question.gridQuestions == null)
            return

        // The holder is recycled, so old rows must be removed or the new grid would be appended
        // below them.
        binding.gridsContainer.removeAllViews()
        binding.gridsContainer.apply {
            Util.setDivider(this, true, Util.convertDpToPixel(context, 4f).toInt())
        }
        buildGridViews(context, question)

        // Any non-null answers map, even an empty one, counts as answered and shows the completed
        // container and the answer-again text.
        if(question.gridAnswers != null) {
            binding.btnOpenGridAnswer.apply {
                background = AppCompatResources.getDrawable(context, R.drawable.bg_stroke_bluey_grey_two_radius_28)
                setTextColor(getColor(R.color.mtk_common_base2TextColor, context))
                setText(R.string.common_text_tap_to_answer_again)
            }
            binding.llCompletedContainer.visibility = View.VISIBLE
        } else {
            binding.btnOpenGridAnswer.apply {
                background = AppCompatResources.getDrawable(context, R.drawable.bg_clear_blue_radius_28)
                setTextColor(getColor(R.color.mtk_common_lightTextColor, context))
                setText(R.string.common_text_tap_to_answer)
            }
            binding.llCompletedContainer.visibility = View.GONE
        }

        // With a null listener a tap only gives haptic feedback.
        binding.btnOpenGridAnswer.setOnClickListener { view ->
            Util.addHaptic(view)
            listener?.startGridAnswers(question, position)
        }
    }

    companion object {
        fun from(parent: ViewGroup): GridViewHolder {
            // attachToParent is false because the RecyclerView adds the item view to the parent
            // itself.
            val binding = ItemGridViewHolderBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
            return GridViewHolder(binding)
        }
    }
}
