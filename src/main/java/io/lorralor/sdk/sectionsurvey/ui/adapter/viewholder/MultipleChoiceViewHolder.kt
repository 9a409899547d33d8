/*
 * Binds one multiple-choice survey question into a reusable list row. It builds one box per listed
 * choice, then an optional "none of the above" box and an optional free-text box. The mutable
 * tempAnswers list holds the selection that all handlers share. Each handler edits it, redraws
 * every box through updateChoiceCells, then copies it into question.answers, saves it with
 * KmmSurveyDataManager and calls the callback. Checkbox or radio mode, together with the limit
 * from canSelect, decides whether a pick adds to the answers or replaces them.
 */
package io.lorralor.sdk.sectionsurvey.ui.adapter.viewholder

import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.children
import io.lorralor.sdk.common.util.Util
import io.lorralor.sdk.sectionsurvey.widget.MTKMultipleChoiceBox
import io.lorralor.sdk.sectionsurvey.widget.MTKMultipleChoiceBox.Companion.BoxType
import io.lorralor.sharedmodule.databinding.ItemMultipleChoiceViewHolderBinding
import io.lorralor.sharedmodule.manager.KmmSurveyDataManager
import io.lorralor.sharedmodule.model.KmmChoice
import io.lorralor.sharedmodule.model.KmmSurveyQuestion

class MultipleChoiceViewHolder(
    val binding: ItemMultipleChoiceViewHolderBinding
): BaseScrollSurveyViewHolder(binding.root)  {
    /**
     * Localized "none of the above" text; it is also the answer value stored when that box is
     * picked, and canSelect leaves it out of the count.
     */
    var noneOfAnove: String? = null
    /**
     * Current answers as choice texts plus any custom text. Several handlers assign a new list
     * here instead of editing it, so always read it through the property.
     */
    var tempAnswers = mutableListOf<String>()

    var hasLastTextEntry = false
    var lastTextEntryBox: MTKMultipleChoiceBox? = null
    var boxType: BoxType? = null
    var isCheckmarkType = false
    /**
     * Set from the free-text box's focus callback; while true, a tap on a listed choice only ends
     * text input and changes no answers.
     */
    var lastTextEntryInProgress = false

    companion object {
        /**
         * Inflates without attaching to the parent, leaving the attach step to the list that owns
         * the row.
         */
        fun from(parent: ViewGroup): MultipleChoiceViewHolder {
            return MultipleChoiceViewHolder(
                ItemMultipleChoiceViewHolderBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                )
            )
        }
    }

    /**
     * Every child that is an MTKMultipleChoiceBox is checked exactly when its textString is in
     * answers; other children are skipped. Null answers uncheck all boxes, and any box left
     * unchecked also has its typed text cleared.
     */
    private fun updateChoiceCells(answers: List<String>?) {
        binding.multipleChoiceContainer.children.forEach {
            val choiceBox = it as? MTKMultipleChoiceBox
            val isAnswer = answers?.contains(choiceBox?.textString) == true
            choiceBox?.setMultipleChoiceBox(isAnswer)
            if (!isAnswer) {
                choiceBox?.clearLastTextEntryInput()
            }
        }
    }

    fun canSelect(selectionRule: Map<String, Int>?): Boolean {
        return if (selectionRule == null) {
            true
        }else {
            // Without a rule there is no limit. With a rule, only the "up to" key counts, and a
            // missing key means 0, so nothing more can be added. For example, with "up to" 3, two
            // answers allow another pick and three do not. "None of the above" is not counted, since
            // any other pick replaces it.
            tempAnswers.count { it != noneOfAnove } < (selectionRule["up to"] ?: 0)
        }
    }

    /**
     * Header, attachments and guide text are set even for a null question, and tempAnswers is
     * cleared before the early return so a reused row keeps no answers from a previous bind.
     */
    fun onBind(context: Context, question: KmmSurveyQuestion?, callback: (KmmSurveyQuestion) -> Unit) {
        setHeaderArea(question)
        setAttachmentInteractions()
        setQuestionNumberAndGuideText(context, question)
        tempAnswers.clear()
        if (question == null) return

        Util.setDivider(binding.multipleChoiceContainer, true, 32)
        // Rows are reused, so the boxes from the last bind are removed before new ones are built.
        binding.multipleChoiceContainer.removeAllViews()

        // The shuffled order is used when present, so box order follows it, not the original list.
        val choicesToUse = if (question.question?.shuffledChoices != null) question.question?.shuffledChoices else question.question?.choices

        isCheckmarkType = question.question?.multipleChoiceRule?.allowMultipleSelection == true

        boxType = if (isCheckmarkType) BoxType.checkBox else BoxType.radioButton

        hasLastTextEntry = question.question?.multipleChoiceRule?.allowLastTextEntry == true
        noneOfAnove = question.question?.multipleChoiceRule?.localizedNoneOfAbove_2
        // Copies the saved answers into a separate list; question.answers only changes when a
        // handler writes the copy back.
        if (!question.answers.isNullOrEmpty()) tempAnswers = (question.answers as List<String>).toMutableList()
        val selectionRule = question.question?.multipleChoiceRule?.selectionRule

        choicesToUse?.forEachIndexed { i, choice ->
            val localizedChoiceText = choice.localizedChoiceText
            val isAnswer = tempAnswers.contains(localizedChoiceText)
            val box = MTKMultipleChoiceBox(context, null).apply {
                // Tag is the position in choicesToUse; only listed-choice boxes get one.
                tag = i
                setMultipleChoiceBox(
                    choice,
                    boxType,
                    isAnswer
                ) { checked ->
                    if (lastTextEntryInProgress) {
                        // The box has already toggled itself, so the redraw below puts it back to
                        // match tempAnswers. Only on API 34 and above is the input flag also reset
                        // and focus dropped.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                            lastTextEntryInProgress = false
                            lastTextEntryBox?.lastTextEntryFocus(false)
                        }

                        updateChoiceCells(tempAnswers.toList())
                        return@setMultipleChoiceBox
                    }

                    // Tapping a selected choice removes every copy of that text.
                    if (tempAnswers.contains(localizedChoiceText)) {
                        tempAnswers = tempAnswers.filterNot {
                            localizedChoiceText == it
                        }.toMutableList()
                    } else {
                        if (isCheckmarkType) {
                            // For example, with "up to" 2 and answers [A, B], tapping C fails
                            // here, so the boxes are redrawn from the unchanged list.
                            if (canSelect(selectionRule)) {
                                tempAnswers.add(localizedChoiceText!!)

                                if (checked) {
                                    // A new checked pick in checkbox mode clears "none of the
                                    // above".
                                    tempAnswers.remove(noneOfAnove)
                                }
                            }else {
                                updateChoiceCells(tempAnswers.toList())
                                return@setMultipleChoiceBox
                            }
                        } else {
                            // Radio mode: the tapped choice replaces all earlier answers,
                            // including custom text.
                            tempAnswers.clear()
                            tempAnswers.add(localizedChoiceText!!)
                        }
                    }

                    updateChoiceCells(tempAnswers.toList())

                    question.answers = tempAnswers.toList()
                    KmmSurveyDataManager.updateSurveyQuestionWith(question)
                    callback(question)
                }
            }
            binding.multipleChoiceContainer.addView(box)
        }

        // Only added when the text is not blank; picking it is never limited by canSelect.
        noneOfAnove?.takeIf { it.isNotBlank() }?.let { noneOfAnoveString ->
            val box = MTKMultipleChoiceBox(context, null)
            val noneOfAbove = KmmChoice(choiceText = noneOfAnoveString)
            val isAnswer = tempAnswers.contains(noneOfAnoveString)
            box.setMultipleChoiceBox(
                noneOfAbove,
                boxType,
                isAnswer
            ) { checked ->
                if (checked) {
                    // Checking it leaves it as the only answer, dropping listed choices and custom
                    // text.
                    tempAnswers.clear()
                    tempAnswers.add(noneOfAnoveString)
                } else {
                    tempAnswers.remove(noneOfAnoveString)
                }
                updateChoiceCells(tempAnswers)

                question.answers = tempAnswers.toList()
                KmmSurveyDataManager.updateSurveyQuestionWith(question)
                callback(question)
            }
            binding.multipleChoiceContainer.addView(box)
        }

        if (hasLastTextEntry) {
            val box = MTKMultipleChoiceBox(context, null)
            lastTextEntryBox = box
            with(question) {
                // The length limit is only applied when it is greater than zero.
                if (this.question?.multipleChoiceRule?.othersTextLimit != null && (this.question?.multipleChoiceRule?.othersTextLimit ?: 0) > 0) {
                    box.setMaxTextLengthForLastTextEntry(this.question?.multipleChoiceRule?.othersTextLimit ?: 0)
                }

                // The prefilled text is the first saved answer that is neither a listed choice nor
                // "none of the above".
                box.setAsLastTextEntry(
                    context,
                    this.question?.multipleChoiceRule?.localizedUserInputPlaceHolder,
                    tempAnswers.find { !this.question?.choiceTextArray!!.contains(it) && it != noneOfAnove },
                    null,
                    boxType!!,
                    { checked ->
                        if (checked) {
                             // In checkbox mode, checking the box only focuses the text field; the
                             // text joins the answers later through the text-change handler.
                             if (canSelect(selectionRule)) {
                                 // Deselect all other selections
                                 if (!isCheckmarkType) {
                                     tempAnswers.clear()
                                     updateChoiceCells(tempAnswers)

                                     question.answers = tempAnswers.toList()
                                     KmmSurveyDataManager.updateSurveyQuestionWith(question)
                                     callback(question)
                                 }
                                 lastTextEntryBox?.lastTextEntryFocus(true)
                             }else {
                                 // At the limit the field loses focus and the redraw unchecks the
                                 // free-text box again.
                                 lastTextEntryBox?.lastTextEntryFocus(false)
                                 updateChoiceCells(tempAnswers)
                             }
                        } else {
                            // Deselect when isCheckmarkType only, uncheck clear tempAnswers;
                            if (isCheckmarkType) {
                                lastTextEntryBox?.clearLastTextEntryInput()
                                // Custom text is removed through KmmSurveyDataManager, and the
                                // result replaces the list.
                                tempAnswers = KmmSurveyDataManager.removeCustomAnswerFromTempAnswers(tempAnswers, question)
                                updateChoiceCells(tempAnswers)

                                question.answers = tempAnswers.toList()
                                KmmSurveyDataManager.updateSurveyQuestionWith(question)
                                callback(question)
                            }
                        }
                    },
                    onFocusChanged = { inProgressAfterGainFocus, customTextInProgress ->

                        // Selection limit reached with blank text: drop the focus instead of starting input
                        if (inProgressAfterGainFocus && !canSelect(selectionRule) && (customTextInProgress != null && customTextInProgress.isBlank())) {
                            lastTextEntryBox?.lastTextEntryFocus(false)
                        }else {
                            // Records whether typing is under way, which the listed-choice handler
                            // reads.
                            lastTextEntryInProgress = inProgressAfterGainFocus
                        }

                        if (!inProgressAfterGainFocus) {
                            // Custom text matching an existing choice is cleared
                            if (this.question?.choiceTextArray?.contains(customTextInProgress) == true) {
                                lastTextEntryBox?.clearLastTextEntryInput()
                            }

                            // Remove already selected item duplication
                            tempAnswers = tempAnswers.distinct().toMutableList()
                            updateChoiceCells(tempAnswers)

                            question.answers = tempAnswers.toList()
                            KmmSurveyDataManager.updateSurveyQuestionWith(question)
                            callback(question)
                        }
                    },
                    { textChanged ->
                        // Accepted text is Not Blank
                        if (!textChanged?.ifBlank { null }.isNullOrBlank()) {
                            // Keeps only answers found in choiceTextArray, so the previous custom
                            // text is replaced instead of piling up. For example, [A, "foo"] with
                            // typed text "food" becomes [A, "food"] in checkbox mode and ["food"]
                            // in radio mode.
                            tempAnswers = tempAnswers.filter { this.question?.choiceTextArray?.contains(it) == true }.toMutableList()

                            if (isCheckmarkType) {
                                tempAnswers.add(textChanged)
                            }else {
                                tempAnswers.clear()
                                tempAnswers.add(textChanged)
                            }
                            updateChoiceCells(tempAnswers)

                            question.answers = tempAnswers.toList()
                            KmmSurveyDataManager.updateSurveyQuestionWith(question)
                            callback(question)
                        } else {
                            // Blank text removes the custom answer and saves the result.
                            tempAnswers = KmmSurveyDataManager.removeCustomAnswerFromTempAnswers(tempAnswers, question)
                            updateChoiceCells(tempAnswers)

                            question.answers = tempAnswers.toList()
                            KmmSurveyDataManager.updateSurveyQuestionWith(question)
                            callback(question)
                        }
                    }
                )
                binding.multipleChoiceContainer.addView(box)
            }
        } else {
            // Cleared so a reused row does not keep the free-text box from an earlier question.
            lastTextEntryBox = null
        }
    }
}
