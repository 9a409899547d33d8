/*
 * A confirm button with a loading spinner overlaid in one layout. showLoadingSpinner saves the
 * title into buttonTitle, blanks the text and disables the button. hideLoadingSpinner puts the
 * title back and re-enables the button only when the container itself is enabled. The spinner
 * methods and setEnabled post their work to the main looper, so they can be called from any thread
 * and run in the order they were posted.
 */
package io.lorralor.sdk.common.custom.widget

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import io.lorralor.sharedmodule.R

class MTKConfirmButton(context: Context, attrs: AttributeSet?): ConstraintLayout(context, attrs) {
    private var button: Button? = null
    private var loading: ProgressBar? = null
    private var buttonTitle: CharSequence? = ""

    init {
        inflate(context, R.layout.mtk_bottom_confirm_botton_layout, this)
        button = findViewById(R.id.confirm_button_internal)
        loading = findViewById(R.id.loading_spinner)
        if (attrs != null) {
            val array = context.obtainStyledAttributes(
                attrs,
                R.styleable.MTKConfirmButton, 0, 0
            )
            // The title comes from the mtk_button_title resource and falls back to
            // common_text_confirm; without attrs, buttonTitle stays "" and the layout's own text
            // shows.
            val text = resources.getText(array.getResourceId(R.styleable.MTKConfirmButton_mtk_button_title, R.string.common_text_confirm))
            button?.text = text
            buttonTitle = text
            array.recycle()
        }
    }

    fun hideLoadingSpinner() {
        // A GONE button ignores the call entirely and posts nothing.
        if (visibility == View.GONE) return
        Handler(Looper.getMainLooper()).post {
            if (loading != null && loading!!.visibility == View.GONE) return@post
            loading?.visibility = View.GONE
            button?.text = buttonTitle
            // Only a button whose widget is enabled takes taps again.
            if (button != null && !button!!.isEnabled && isEnabled) {
                button?.isEnabled = true
            }
        }
    }

    override fun setEnabled(enabled: Boolean) {
        Handler(Looper.getMainLooper()).post {
            super.setEnabled(enabled)
            button?.isEnabled = enabled
            button?.setTextColor(if (enabled)
                context.getColor(R.color.mtk_common_lightTextColor) else
                context.getColor(R.color.mtk_common_base2TextColor))
        }
    }

    override fun setOnClickListener(l: OnClickListener?) {
        super.setOnClickListener(l)
        // The listener also goes to the inner button, because a Button handles its own taps before
        // the container would see them.
        button?.setOnClickListener(l)
    }

    fun setText(str: String) {
        buttonTitle = str
        button?.text = str
    }

    fun setTextColor(color: Int) {
        button?.setTextColor(color)
    }

    fun showLoadingSpinner() {
        if (visibility == View.GONE) return
        Handler(Looper.getMainLooper()).post {
            // The guard stops a second show from saving the already blank text as buttonTitle,
            // which would leave the button empty after hide.
            if (loading != null && loading!!.visibility == View.VISIBLE) return@post
            loading?.visibility = View.VISIBLE
            buttonTitle = button?.text
            button?.text = ""
            if (button != null && button!!.isEnabled) {
                button?.isEnabled = false
            }
        }
    }
}
