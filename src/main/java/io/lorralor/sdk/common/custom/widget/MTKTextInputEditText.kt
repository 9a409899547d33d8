package io.lorralor.sdk.common.custom.widget

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.textfield.TextInputEditText

/**
 * The text field inside MTKBoxedTextField.
 */
class MTKTextInputEditText(context: Context, attrs: AttributeSet?) : TextInputEditText(context, attrs)
