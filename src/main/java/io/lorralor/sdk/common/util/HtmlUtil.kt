package io.lorralor.sdk.common.util

import android.text.Spanned
import android.widget.TextView
import androidx.core.text.HtmlCompat

/**
 * Shows the HTML text the server keeps (posts, comments, questions) as styled text.
 */
object HtmlUtil {
    @JvmStatic
    fun getHTMLTextFromText(text: String): CharSequence {
        val spanned: Spanned = HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_COMPACT)
        return spanned.trimEnd()
    }

    @JvmStatic
    fun setHTMLString(textView: TextView, text: String?) {
        textView.text = getHTMLTextFromText(text ?: "")
    }
}
