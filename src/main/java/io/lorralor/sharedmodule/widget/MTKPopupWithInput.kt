/*
 * Builds an input dialog step by step: each setter stores one value and returns the same builder,
 * and showWithContext turns the stored state into an AlertDialog. Only inputs that were set get an
 * EditText, added in order. The confirm button reads their current texts when tapped. The builder
 * can be shown again, and each show makes new fields from the stored values.
 */
package io.lorralor.sharedmodule.widget

import android.app.AlertDialog
import android.content.Context
import android.widget.EditText
import android.widget.LinearLayout
import io.lorralor.sharedmodule.utils.KmmStrings

/**
 * A popup over AlertDialog with one or two text inputs; confirm hands both texts to its block
 * (null for an input not set).
 */
class MTKPopupWithInput {
    private class Input(val value: String?, val placeholder: String?, val inputType: Int)

    private var body: String? = null
    private var input1: Input? = null
    private var input2: Input? = null
    private var confirmText: String? = null
    private var hasCancel = false
    private var cancelText: String? = null
    private var cancelBlock: () -> Unit = {}
    private var confirmBlock: (String?, String?) -> Unit = { _, _ -> }

    fun setBodyText(text: String?) = apply { body = text }
    fun setInput1(value: String?, placeholder: String?, inputType: Int) = apply { input1 = Input(value, placeholder, inputType) }
    fun setInput2(value: String?, placeholder: String?, inputType: Int) = apply { input2 = Input(value, placeholder, inputType) }
    fun setConfirmButtonText(text: String?) = apply { confirmText = text }
    fun addCancelButtonText(text: String?) = apply { hasCancel = true; cancelText = text }
    fun setCancelBlock(block: () -> Unit) = apply { cancelBlock = block }
    fun setConfirmBlock(block: (String?, String?) -> Unit) = apply { confirmBlock = block }

    fun showWithContext(context: Any?) {
        // The context must be an Android Context; any other value throws a ClassCastException
        // here.
        val ctx = context as Context
        val layout = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        // The list always keeps two slots, null for an unset input, so fields[0] and fields[1]
        // line up with input1 and input2 even when only the second is set.
        val fields = listOf(input1, input2).map { input ->
            input?.let {
                EditText(ctx).apply {
                    inputType = it.inputType
                    hint = it.placeholder
                    setText(it.value)
                    layout.addView(this)
                }
            }
        }
        val builder = AlertDialog.Builder(ctx)
            .setMessage(body)
            .setView(layout)
            .setPositiveButton(confirmText ?: KmmStrings.confirm(ctx)) { _, _ ->
                confirmBlock(fields[0]?.text?.toString(), fields[1]?.text?.toString())
            }
        // Without addCancelButtonText there is no negative button; a null text falls back to the
        // common cancel word.
        if (hasCancel) builder.setNegativeButton(cancelText ?: KmmStrings.cancel(ctx)) { _, _ -> cancelBlock() }
        builder.show()
    }
}
