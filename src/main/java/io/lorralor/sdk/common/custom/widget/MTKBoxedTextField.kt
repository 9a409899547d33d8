/*
 * A form text box that shows either a plain text field or, after setAutocompleteSuggestions, an
 * autocomplete field with a dropdown of fixed suggestions, and hides the other layout. Most
 * setters pick their target by checking whether the autocomplete layout is VISIBLE at call time,
 * so they must run after setAutocompleteSuggestions when that mode is wanted. The view is its own
 * TextWatcher: setOnTextChangedCallBack registers it on the active field, its afterTextChanged
 * forwards the text to textChangeCallback, and its onTextChanged toggles a clear icon that the
 * touch listener reacts to. In autocomplete mode, optional validation empties any entry that is
 * not exactly one of the suggestions.
 */
package io.lorralor.sdk.common.custom.widget

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.Spanned
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.LinearLayout
import com.google.android.material.textfield.TextInputLayout
import io.lorralor.sharedmodule.R
import io.lorralor.sharedmodule.databinding.MtkTextInputLayoutBinding

class MTKBoxedTextField(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs),
    TextWatcher {

    val binding: MtkTextInputLayoutBinding =
        MtkTextInputLayoutBinding.inflate(LayoutInflater.from(context), this, true)

    /**
     * Shared by afterTextChanged, the Done action, the clear icon and validation; it stays null
     * until setOnTextChangedCallBack runs, and until then those paths notify nobody.
     */
    private var textChangeCallback: ((String) -> Unit)? = null
    /**
     * validateInput matches against this list exactly and case-sensitively; it is empty until
     * setAutocompleteSuggestions runs.
     */
    private var suggestions: List<String> = listOf()

    private fun setValidationListeners() {
        // Leaving the field validates it and also drops the clear icon, so the icon does not stay
        // on an unfocused field.
        binding.textFieldInternalAutocomplete.setOnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                validateInput() // Validate when focus is lost
                binding.textFieldInternalAutocomplete.setCompoundDrawables(null, null, null, null)
            }
        }

        // This replaces the Done listener set just before in setAutocompleteSuggestions, since a
        // view holds a single editor action listener; returning false lets TextView's default Done
        // handling run.
        binding.textFieldInternalAutocomplete.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                validateInput() // Validate when the "Done" action is triggered
            }
            false
        }
    }

    private fun validateInput() {
        val inputText = binding.textFieldInternalAutocomplete.text.toString()
        // Blank text only clears the error, and text that matches a suggestion is left untouched.
        // Example: with suggestions ["Red","Blue"], the input "red" is not contained, so the field
        // is emptied, the error is shown and the callback gets "".
        if (inputText.isBlank()) {
            binding.textFieldInternalAutocomplete.error = null
        } else if (!suggestions.contains(inputText)) {
            // Invalid input, clear field
            binding.textFieldInternalAutocomplete.setText("")
            binding.textFieldInternalAutocomplete.error =
                context.getString(R.string.common_msg_auto_complete_error)
            textChangeCallback?.invoke("")
        }
    }


    fun addTextChangeListener(
        beforeChange: ((CharSequence, Int, Int, Int) -> Unit)?,
        onChange: ((CharSequence, Int, Int, Int) -> Unit)?,
        afterChange: (Editable) -> Unit
    ) {
        // Attaches to the plain field only, whichever mode is active.
        binding.textFieldInternal.addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                    beforeChange?.invoke(s, start, count, after)
                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    onChange?.invoke(s, start, before, count)
                }

                override fun afterTextChanged(s: Editable) {
                    afterChange(s)
                }
            }
        )
    }

    /**
     * Receives edits from whichever field setOnTextChangedCallBack registered this view on.
     */
    override fun afterTextChanged(s: Editable?) {
        textChangeCallback?.invoke(s.toString())
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    fun disableEmoji() {
        with(binding.textFieldInternal) {
            val filters = filters.toMutableList()
            // Removing any earlier EmojiExcludeFilter stops repeated calls from stacking copies,
            // while other filters such as a length limit stay in place.
            filters.removeAll { it is EmojiExcludeFilter }
            filters.add(EmojiExcludeFilter())
            setFilters(filters.toTypedArray())
        }
    }

    fun getAutoCompleteTextField(): AutoCompleteTextView = binding.textFieldInternalAutocomplete

    val text: String get() = binding.textFieldInternal.text.toString()

    val textField: MTKTextInputEditText get() = binding.textFieldInternal

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Only autocomplete mode gets the clear icon, shown while the text is non-empty.
        if (binding.baseLayoutInternalAutocomplete.visibility.equals(VISIBLE)) {
            val clearIcon = resources.getDrawable(R.drawable.ic_textview_clear, null)
            if (s.isNullOrEmpty()) {
                binding.textFieldInternalAutocomplete.setCompoundDrawables(null, null, null, null)
            } else {
                // setCompoundDrawables draws with the drawable's existing bounds, so they are set
                // to the intrinsic size first; otherwise the icon would have no size.
                clearIcon.setBounds(0, 0, clearIcon.intrinsicWidth, clearIcon.intrinsicHeight)
                binding.textFieldInternalAutocomplete.setCompoundDrawables(null, null, clearIcon, null)
            }
        }

    }

    fun setAsSingleLine() {
        if (binding.baseLayoutInternalAutocomplete.visibility.equals(VISIBLE)) {
            binding.baseLayoutInternalAutocomplete.editText?.setSingleLine(true)
        } else binding.baseLayoutInternal.editText?.setSingleLine(true)
    }

    fun setAutocompleteSuggestions(suggestions: List<String>, validateInput: Boolean) {
        this.suggestions = suggestions

        // Switching modes hides the plain layout, so later visibility checks in other setters
        // target the autocomplete field.
        binding.baseLayoutInternal.visibility = GONE

        binding.baseLayoutInternalAutocomplete.visibility = VISIBLE

        val adapter = ArrayAdapter(
            context, android.R.layout.simple_dropdown_item_1line, suggestions
        )
        binding.textFieldInternalAutocomplete.setAdapter(adapter)

        binding.textFieldInternalAutocomplete.imeOptions = EditorInfo.IME_ACTION_DONE
        // Done reports the current text and returns true, which consumes the action so TextView's
        // default Done handling does not run.
        binding.textFieldInternalAutocomplete.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                textChangeCallback?.invoke(v.text.toString())
            }
            true
        }

        // The dropdown opens after one typed character.
        binding.textFieldInternalAutocomplete.threshold = 1

        if (validateInput) {
            setValidationListeners()
        }

        // Only a release counts, and only while an end drawable is shown. Example: with right at
        // 500 and an icon width of 48, a rawX of 452 or more clears the text, sends "" and
        // consumes the event. Every other touch returns false, so typing and selection work
        // normally.
        binding.textFieldInternalAutocomplete.setOnTouchListener { _, event ->
            val drawableEnd = binding.textFieldInternalAutocomplete.compoundDrawables[2]
            if (event.action == MotionEvent.ACTION_UP && drawableEnd != null) {
                if (event.rawX >= binding.textFieldInternalAutocomplete.right - drawableEnd.bounds.width()) {
                    // Clear the EditText text
                    binding.textFieldInternalAutocomplete.setText("")
                    textChangeCallback?.invoke("")

                    return@setOnTouchListener true // Consume the event
                }
            }
            false // Let other events through
        }
    }

    fun setFocusChangeListener(callback: (View, Boolean) -> Unit) {
        binding.textFieldInternal.setOnFocusChangeListener { v, hasFocus ->
            callback(v, hasFocus)
        }
    }

    fun setFocusInTouchMode() {
        if (binding.baseLayoutInternalAutocomplete.visibility.equals(VISIBLE)) {
            binding.baseLayoutInternalAutocomplete.editText?.isFocusableInTouchMode = true
        } else binding.baseLayoutInternal.editText?.isFocusableInTouchMode = true
    }

    fun setHintText(hint: String) {
        if (binding.baseLayoutInternalAutocomplete.visibility.equals(VISIBLE)) {
            binding.baseLayoutInternalAutocomplete.hint = hint
        } else binding.baseLayoutInternal.hint = hint
    }

    fun setImeDoneActionCallBack(callback: (String) -> Unit) {
        with(binding.textFieldInternal) {
            maxLines = 1
            inputType = InputType.TYPE_CLASS_TEXT
            imeOptions = EditorInfo.IME_ACTION_DONE
            // Returning true consumes Done, so TextView's default Done handling does not run after
            // the callback.
            setOnEditorActionListener { v, actionId, event ->
                if (actionId == EditorInfo.IME_ACTION_DONE) callback(v.text.toString())
                true
            }
        }
    }

    fun setInputType(inputType: Int) {
        binding.textFieldInternal.inputType = inputType
    }

    fun setMaxLength(lengthLimit: Int) {
        with(binding.textFieldInternal) {
            val filters = filters.toMutableList()
            // Replaces any earlier length limit instead of adding a second one, and keeps other
            // filters such as the emoji filter.
            filters.removeAll { it is InputFilter.LengthFilter }
            filters.add(InputFilter.LengthFilter(lengthLimit))
            setFilters(filters.toTypedArray())
        }
    }

    fun setOnTextChangedCallBack(callback: (String) -> Unit) {
        // The field is chosen at call time, so calling this before setAutocompleteSuggestions
        // leaves the autocomplete field without the watcher.
        if (binding.baseLayoutInternalAutocomplete.visibility.equals(VISIBLE)) {
            binding.textFieldInternalAutocomplete.addTextChangedListener(this)
        } else binding.textFieldInternal.addTextChangedListener(this)
        textChangeCallback = callback
    }

    fun setPasswordToggle(set: Boolean) {
        if (set) {
            // Turning the option on sets the toggle icon and masked text input. Turning it off
            // only swaps the icon to clear-text and leaves the input type as it is.
            binding.baseLayoutInternal.endIconMode = TextInputLayout.END_ICON_PASSWORD_TOGGLE
            setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        } else {
            binding.baseLayoutInternal.endIconMode = TextInputLayout.END_ICON_CLEAR_TEXT
        }
    }

    fun setPrevAnswerText(prevAnswer: String) {
        if (binding.baseLayoutInternalAutocomplete.visibility.equals(VISIBLE)) {
            binding.textFieldInternalAutocomplete.setText(prevAnswer)
        } else binding.textFieldInternal.setText(prevAnswer)
    }

    fun setRightDrawble(resourceId: Int, onClickListener: View.OnClickListener) {
        with(binding.baseLayoutInternal) {
            setEndIconDrawable(resourceId)
            isEndIconVisible = true
            endIconDrawable?.setBounds(5, 5, 5, 5)
            setEndIconOnClickListener { onClickListener.onClick(it) }
        }
    }

    class EmojiExcludeFilter : InputFilter {
        override fun filter(
            source: CharSequence, start: Int, end: Int, dest: Spanned?, dstart: Int, dend: Int
        ): CharSequence? {
            // Any surrogate or other-symbol character rejects the whole inserted chunk by
            // returning "", so pasting "hi😀" inserts nothing. Emoji stored as surrogate pairs are
            // caught by the SURROGATE check. Returning null keeps the source unchanged.
            for (index in start until end) {
                val type = Character.getType(source[index])
                if (type == Character.SURROGATE.toInt() || type == Character.OTHER_SYMBOL.toInt()) {
                    return ""
                }
            }
            return null
        }
    }
}
