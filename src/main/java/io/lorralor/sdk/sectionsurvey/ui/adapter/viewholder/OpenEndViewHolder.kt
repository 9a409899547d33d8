/*
 * Binds one open-ended survey question into a list row, showing either a column of single-line
 * boxed fields (short form) or one expanding text editor. onBind hides both views, then builds
 * whichever one the question's rule selects. Each edit writes the current answers back onto the
 * question, sends it to KmmSurveyDataManager and calls the caller's callback. In short form,
 * tempShortFormAnswers keeps one slot per field, indexed by the field's tag, and is rebuilt on
 * every bind so a reused holder starts fresh.
 */
package io.lorralor.sdk.sectionsurvey.ui.adapter.viewholder

import android.annotation.SuppressLint
import android.content.Context
import android.text.InputFilter
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import io.lorralor.sdk.common.custom.widget.MTKBoxedTextField
import io.lorralor.sdk.common.util.Util
import io.lorralor.sdk.sectionsurvey.custom.MTKKeyboardAppearance
import io.lorralor.sharedmodule.R
import io.lorralor.sharedmodule.databinding.ItemOpenendViewHolderBinding
import io.lorralor.sharedmodule.manager.KmmSurveyDataManager
import io.lorralor.sharedmodule.model.KmmQuestion
import io.lorralor.sharedmodule.model.KmmSurveyQuestion

class OpenEndViewHolder(private val binding: ItemOpenendViewHolderBinding)
    : BaseScrollSurveyViewHolder(binding.root) {
    /**
     * One string per short-form field, at the position given by that field's tag; each text change
     * copies the whole list into question.answers.
     */
    var tempShortFormAnswers: MutableList<String> = mutableListOf()

    companion object {
        // Inflates the row with the parent for layout params but does not attach it, leaving the
        // parent to add the view.
        fun from(parent: ViewGroup): OpenEndViewHolder {
            return OpenEndViewHolder(
                ItemOpenendViewHolderBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            )
        }
    }

    private fun addKeyboardShowListener(view: View?) {
        MTKKeyboardAppearance.addListener(KeyboardShowListener(view))
    }

    /**
     * A null question or an unrecognised or missing keyboard type falls back to plain text;
     * "decimal" adds the decimal flag to the number class.
     */
    private fun getKeyboardType(question: KmmQuestion?): Int {
        var keyboardType: Int
        when (question?.openEndRule?.keyboardType) {
            "decimal" -> keyboardType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            "number" -> keyboardType = InputType.TYPE_CLASS_NUMBER
            "email" -> keyboardType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            else -> keyboardType = InputType.TYPE_CLASS_TEXT
        }
        return keyboardType
    }

    @SuppressLint("ResourceAsColor")
    fun onBind(context: Context, question: KmmSurveyQuestion?, callback: (KmmSurveyQuestion?)-> Unit) {
        // A null question leaves the row showing whatever it last displayed.
        if (question == null) return
        setHeaderArea(question)
        setAttachmentInteractions()
        setQuestionNumberAndGuideText(context, question)

        binding.expandingEditText.contentDescription = question.question?.localizedText_2

        /**
         * short form 여부에 따라 표시되는 뷰를 변경한다.
         */
        binding.expandingEditText.visibility = View.GONE
        // Both views start hidden so a recycled row never keeps the view from its previous
        // question.
        binding.shortFormContainer.visibility = View.GONE

        if(question.question?.openEndRule?.isShortForm == true) {
            binding.shortFormContainer.visibility = View.VISIBLE
            Util.setDivider(binding.shortFormContainer, true, 0)
            // Clears fields from an earlier bind, otherwise each rebind would append another set.
            binding.shortFormContainer.removeAllViews()

            // Missing counts default to one field, and that field is required.
            val minCount = question.question?.openEndRule?.minShortFormCount ?: 1
            val maxCount = question.question?.openEndRule?.maxShortFormCount ?: 1

            // Fills maxCount empty slots first so every field index has an entry to replace.
            tempShortFormAnswers.clear()
            for (i in 0 until maxCount) {
                tempShortFormAnswers.add("")
            }

            // Saved answers overwrite the slots in order, and answers past maxCount are dropped;
            // e.g. maxCount 3 with answers ["a","b"] gives ["a","b",""].
            question.answers?.takeIf { it.isNotEmpty() }?.let {
                it.forEachIndexed { index, answer ->
                    if(index < maxCount) {
                        tempShortFormAnswers.removeAt(index)
                        tempShortFormAnswers.add(index, answer as String)
                    }
                }
            }

            for (i in 0 until maxCount) {
                val field = MTKBoxedTextField(context, null)
                val autoCompleteOpt = question.question?.openEndRule?.autoCompleteOpt
                // With autocomplete, the dropdown list is passed with the negated allowOther flag,
                // and textLimit is only applied when there is no autocomplete option.
                if(autoCompleteOpt != null) {
                    field.setAutocompleteSuggestions(question.question?.allAutoCompleteDropdownList ?: listOf(), !autoCompleteOpt.allowOther)
                } else {
                    question.question?.openEndRule?.textLimit?.takeIf {
                        it > 0
                    }?.let {
                        field.setMaxLength(it)
                    }
                }

                // The tag is the field's index; the text callback and the Next action read it back
                // to find the field's slot and its next sibling.
                field.tag = i
                field.contentDescription = "$i field"
                val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                layoutParams.setMargins(36, 8, 52,0)
                field.layoutParams = layoutParams

                // Only the first minCount fields are marked required; e.g. min 2 and max 3 give
                // required hints on fields 0 and 1 and a plain hint on field 2.
                if (i<minCount) {
                    field.setHintText(context.resources.getString(R.string.common_text_answer) + " (" + context.resources.getString(R.string.common_text_required) + ")")
                } else {
                    field.setHintText(context.resources.getString(R.string.common_text_answer))
                }

                addKeyboardShowListener(field)

                // Fields are added in tag order, so the container's child index always equals the
                // tag.
                binding.shortFormContainer.addView(field)
                field.setInputType(getKeyboardType(question.question))
                field.setAsSingleLine()
                // Restores this field's slot, which is empty unless a saved answer filled it.
                field.setPrevAnswerText(tempShortFormAnswers[i])
                field.setFocusInTouchMode()
                // Null text is ignored; otherwise the slot is replaced in place and a snapshot
                // copy of the list becomes the answers, so later edits don't change a list already
                // handed out.
                field.setOnTextChangedCallBack {text: String? ->
                    text?.let{
                        tempShortFormAnswers.removeAt(field.tag as Int)
                        tempShortFormAnswers.add(field.tag as Int, it)
                        question.answers = tempShortFormAnswers.toList()
                        KmmSurveyDataManager.updateSurveyQuestionWith(question)
                        callback(question)
                    }
                }

                // The last field gets Done and the others get Next, which drives the focus chain
                // handled below.
                if(field.tag == maxCount -1) {
                    field.textField.imeOptions = EditorInfo.IME_ACTION_DONE
                }
                else {
                    field.textField.imeOptions = EditorInfo.IME_ACTION_NEXT
                }

                field.textField.setOnEditorActionListener { _, actionId, _ ->
                    when (actionId) {
                        EditorInfo.IME_ACTION_NEXT -> {
                            field.textField.clearFocus()
                            // Focus moves to the next child only if it exists and is a boxed
                            // field.
                            if ((binding.shortFormContainer.childCount > (field.tag as Int) + 1)) {
                                val next: MTKBoxedTextField? = binding.shortFormContainer.getChildAt((field.tag as Int) + 1) as? MTKBoxedTextField
                                next?.textField?.let {
                                    it.requestFocus()
                                }
                            }
                        }
                        EditorInfo.IME_ACTION_DONE -> {
                            field.textField.clearFocus()
                            Util.hideKeyBoard(context, field.textField)
                        }
                    }
                    // Returning true reports every action as handled, including action ids neither
                    // branch matches.
                    true
                }
            }
        } else {
            binding.expandingEditText.visibility = View.VISIBLE
            binding.expandingEditText.clearTextEdit()
            binding.expandingEditText.setInputType(getKeyboardType(question.question))
            // Drop any length filter from an earlier bind, then add the new limit if there is one,
            // so limits don't stack or outlive their question; other filters are kept.
            val filters = binding.expandingEditText.getEditText().filters
            val filterList = filters.toMutableList()
            filterList.removeAll { it is InputFilter.LengthFilter }
            question.question?.openEndRule?.textLimit?.takeIf { it > 0 }?.also { limit ->
                filterList.add(InputFilter.LengthFilter(limit))
            }
            binding.expandingEditText.getEditText().setFilters(filterList.toTypedArray())

            // Only the first saved answer is restored into the single editor.
            binding.expandingEditText.setupTextEdit(question.answers?.getOrNull(0) as? String,
                hint = question.question?.openEndRule?.localizedUserInputPlaceHolder_2,
            ) { text ->
                text?.trim()?.takeIf { it.isNotBlank()
                }?.apply {
                    // Text is trimmed, and if it is non-blank it becomes the only answer.
                    question.answers = listOf(this)
                    KmmSurveyDataManager.updateSurveyQuestionWith(question)
                    callback(question)
                } ?: run {
                    // Blank or null text clears the answers and removes the stored answer rather
                    // than saving an empty string.
                    question.answers = null
                    KmmSurveyDataManager.removeAnswer(question)
                    callback(question)
                }
            }
            addKeyboardShowListener(binding.expandingEditText)
        }
    }
}
