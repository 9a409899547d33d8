/*
 * An answer text box that notifies a callback only for edits made while its inner EditText has
 * focus. setupTextEdit must run first: it registers the view as its own TextWatcher, stores the
 * callback, fills in the text and hint, and makes taps on the surrounding layout focus the field.
 */
package io.lorralor.sdk.common.custom.widget

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.EditText
import androidx.constraintlayout.widget.ConstraintLayout
import io.lorralor.sdk.common.util.HtmlUtil
import io.lorralor.sdk.common.util.Util
import io.lorralor.sharedmodule.R
import io.lorralor.sharedmodule.databinding.MtkExpandingEditTextBinding

class MTKExpandingEditText(
    context: Context,
    attrs: AttributeSet?
) : ConstraintLayout(context, attrs), TextWatcher {
    
    companion object {
        enum class KeyBoardType {
            email,
            number,
            decimal,
            general
        }

        /**
         * Because it lives in the companion object, a single value is shared by all instances
         * rather than held per view.
         */
        var keyboardType: KeyBoardType = KeyBoardType.general
    }

    val binding: MtkExpandingEditTextBinding = MtkExpandingEditTextBinding.inflate(
        LayoutInflater.from(context),
        this,
        true
    )

    var callBack: ((String) -> Unit)? = null

    override fun afterTextChanged(editable: Editable?) {
        // The focus check keeps programmatic changes from reaching callBack, such as the setText
        // in setupTextEdit or clearTextEdit on an unfocused field.
        if (binding.editText.hasFocus()) {
            callBack?.invoke(editable.toString())
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    fun clearTextEdit() {
        binding.editText.setText("")
    }

    fun getEditText(): EditText = binding.editText

    val text: String get() = binding.editText.text.toString()

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    fun setupTextEdit(str: String?, hint: String?, callBack: ((String) -> Unit)?) {
        binding.editText.addTextChangedListener(this)
        binding.editText.isFocusableInTouchMode = true
        
        this.callBack = callBack

        str?.let { input ->
            val text = HtmlUtil.getHTMLTextFromText(input)
            binding.editText.setText(text)
        }

        // A null hint falls back to the common write-your-answer string.
        hint?.let { h ->
            binding.editText.hint = h
        } ?: binding.editText.setHint(context.resources.getString(R.string.common_text_write_your_answer))

        // Tapping anywhere on the base layout gives haptic feedback and moves focus to the field,
        // which is what lets later edits reach callBack.
        binding.baseLayout.setOnClickListener {
            Util.addHaptic(it)
            binding.editText.requestFocus()
        }
    }

    fun setInputType(inputType: Int) {
        binding.editText.inputType = inputType
    }
}
