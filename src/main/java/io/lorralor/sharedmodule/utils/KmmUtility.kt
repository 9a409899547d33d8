/*
 * Bridges shared cross-platform calls to Android: it parses ISO-8601 timestamps into Date objects
 * and formats them with locale-aware patterns, checks email syntax, prints logs, shows toasts, and
 * builds alert and text-input popups. Contexts arrive typed as Any? and are cast to Context where
 * they are used, so callers must pass an Android Context or the cast throws. The callback-style
 * popup methods do the UI work, and the suspend overloads wrap them so a coroutine receives the
 * entered text, or null on cancel. Both input popups share getInputType to turn keyboard and
 * capitalization enums into InputType flags.
 */
package io.lorralor.sharedmodule.utils

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.format.DateFormat
import android.util.Patterns
import android.widget.Toast
import io.lorralor.sharedmodule.enum_.KmmAutoCapitalizeType
import io.lorralor.sharedmodule.enum_.KmmKeyboardType
import io.lorralor.sharedmodule.model.KmmParseDate
import io.lorralor.sharedmodule.widget.MTKPopupWithInput
import io.lorralor.sharedmodule.widget.SimplePopup
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

object KmmUtility {

    /**
     * The cast fails with an exception when context is not a Context, including when it is null.
     */
    private fun showToastMessage(context: Any?, message: String?, duration: Int) {
        Toast.makeText(context as Context, message, duration).show()
    }

    /**
     * Returns the argument itself when it is already a ByteArray and null for any other type; size
     * plays no part in the result.
     */
    fun convertToByteArray(jsObject: Any?, size: Int = 0): ByteArray? {
        return if (jsObject is ByteArray) jsObject else null
    }

    /**
     * Null input gives null. The result is typed Any? but holds a java.util.Date on both branches.
     */
    fun getDateFromISOString(isoString: String?): Any? {
        return if (isoString != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Instant.parse throws DateTimeParseException on malformed text rather than
                // returning null.
                Date.from(Instant.parse(isoString))
            } else {
                // Below API 26 the pattern requires exactly three millisecond digits and a literal
                // trailing Z. Because the Z is matched as text rather than read as an offset, the
                // zone is forced to UTC. A string that does not match makes parse throw
                // ParseException.
                val iso8601Format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())
                iso8601Format.setTimeZone(TimeZone.getTimeZone("UTC"))
                iso8601Format.parse(isoString)
            }
        } else { null }
    }

    fun getDateFromKmmDate(date: KmmParseDate?): Any? {
        return if (date != null) { getDateFromISOString(date.iso) } else { null }
    }

    fun getFormattedTimeStringFromKmmDate(format: String?, date: KmmParseDate?): String? {
        return if (date != null) {
            // getBestDateTimePattern turns a skeleton into the locale's field order and
            // separators, for example "MMMd" becomes "MMM d" in US English.
            val dateFormatString = DateFormat.getBestDateTimePattern(Locale.getDefault(), format)
            // SimpleDateFormat.format accepts the Any? result only when it is a Date or Number and
            // throws IllegalArgumentException otherwise.
            val convertedString = SimpleDateFormat(dateFormatString, Locale.getDefault()).format(getDateFromKmmDate(date))
            // Every parenthesis is removed from the formatted text, so "(x)" comes out as "x".
            convertedString.replace("(", "").replace(")", "")
        } else { null }
    }

    fun isValidEmail(email: String?): Boolean {
        // Matches the whole string against Android's EMAIL_ADDRESS pattern, and null is reported
        // as invalid.
        return if (email != null) { Patterns.EMAIL_ADDRESS.matcher(email).matches() } else { false }
    }

    /**
     * The inclusive range 0..1_000 keeps 1,001 characters, so a 1,500-character message prints its
     * first 1,001 characters followed by the marker. Null, blank or short messages print
     * unchanged.
     */
    fun printLog(message: String?) {
        // Long messages are cut so the console output stays readable
        val converted = if (!message.isNullOrBlank() && message.length > 1_000) {
            "${message.substring(0..1_000)}[truncated]"
        } else { message }

        println(converted)
    }

    fun showAlert(jsContext: Any?, title: String?, body: String?, cancelButtonText: String?, confirmButtonText: String?, thirdButtonText: String?, cancelBlock: (() -> Unit)?, confirmBlock: (() -> Unit)?, thirdButtonBlock: (() -> Unit)?) {

        // A cancel option exists when either the text or the block is non-null. In that case the
        // popup gets a cancel button and ignores outside taps, so the user must press a button.
        // Otherwise it has no cancel button and an outside tap dismisses it.
        if (cancelButtonText != null || cancelBlock != null) {
            // Each block is wrapped in a null-safe invoke, so a null callback becomes a no-op
            // button action.
            val popup = SimplePopup()
                .setTitleText(title)
                .setBodyText(body)
                .addCancelButtonText(cancelButtonText)
                .setConfirmButtonText(confirmButtonText)
                .setThirdButtonText(thirdButtonText)
                .setCancelBlock { cancelBlock?.invoke() }
                .setConfirmBlock { confirmBlock?.invoke() }
                .setThirdButtonBlock { thirdButtonBlock?.invoke() }
                .setDismissOnOutSideTap(false)
            popup.showWithContext(jsContext as Context)
        } else {
            val popup = SimplePopup()
                .setTitleText(title)
                .setBodyText(body)
                .setConfirmButtonText(confirmButtonText)
                .setThirdButtonText(thirdButtonText)
                .setConfirmBlock { confirmBlock?.invoke() }
                .setThirdButtonBlock { thirdButtonBlock?.invoke() }
                .setDismissOnOutSideTap(true)
            popup.showWithContext(jsContext as Context)
        }
    }

    suspend fun showMultiInputAlert(jsContext: Any? = null, title: String? = null, body: String? = null, placeholders: List<String?>, values: List<String?>? = null, capitalizeTypes: List<KmmAutoCapitalizeType?>? = null, keyboardTypes: List<KmmKeyboardType?>? = null, cancelButtonText: String? = null, confirmButtonText: String? = null): List<String?>? {
        // Suspends until the popup calls back: cancel resumes with null, and confirm resumes with
        // the list built by the callback overload.
        return suspendCoroutine { continuation: Continuation<List<String?>?> ->
            showMultiInputAlert(jsContext, title, body, placeholders, values, capitalizeTypes, keyboardTypes, cancelButtonText, confirmButtonText, { continuation.resume(null) }, { continuation.resume(it)})
        }
    }

    suspend fun showSingleInputAlert(jsContext: Any? = null, title: String? = null, body: String? = null, placeholder: String? = null, value: String? = null, capitalizeType: KmmAutoCapitalizeType? = null, keyboardType: KmmKeyboardType? = null, cancelButtonText: String? = null, confirmButtonText: String? = null): String? {
        // Resumes with null on cancel, or with the first field's text, which the callback overload
        // only delivers when it is non-blank.
        return suspendCoroutine { continuation: Continuation<String?> ->
            showSingleInputAlert(jsContext, title, body, placeholder, value, capitalizeType, keyboardType, cancelButtonText, confirmButtonText, { continuation.resume(null) }, { continuation.resume(it)})
        }
    }

    suspend fun showToast(jsContext: Any?, message: String?, durationType: Int) {
        if (message != null && jsContext != null) {
            // A durationType above 1 maps to LENGTH_LONG, and 0, 1 or negative values give
            // LENGTH_SHORT.
            val duration: Int = if (durationType > 1) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
            // Posting to the main Looper lets any thread call this. The function returns before
            // the toast is displayed, and a null message or context does nothing.
            Handler(Looper.getMainLooper()).post { showToastMessage(jsContext, message, duration) }
        }
    }

    // Maps the keyboard and capitalization options to an Android input type
    private fun getInputType(keyboardType: KmmKeyboardType?, capitalizeType: KmmAutoCapitalizeType?): Int {
        // The keyboard type takes priority: NUMBER, DECIMAL and EMAIL ignore capitalizeType. For
        // example, keyboard null with WORDS yields TYPE_CLASS_TEXT or TYPE_TEXT_FLAG_CAP_WORDS,
        // and both null yields text with autocorrect and autocomplete.
        return when (keyboardType) {
            KmmKeyboardType.NUMBER -> {
                android.text.InputType.TYPE_CLASS_NUMBER
            }
            KmmKeyboardType.DECIMAL -> {
                android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
            }
            KmmKeyboardType.EMAIL -> {
                android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            }
            else -> {
                when (capitalizeType) {
                    KmmAutoCapitalizeType.ALL -> {
                        android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                    }
                    KmmAutoCapitalizeType.WORDS -> {
                        android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS
                    }
                    KmmAutoCapitalizeType.SENTENCE -> {
                        android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                    }
                    else -> {
                        android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_AUTO_CORRECT or android.text.InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE
                    }
                }
            }
        }
    }

    fun showMultiInputAlert(jsContext: Any?, title: String?, body: String?, placeholder: List<String?>, values: List<String?>?, capitalizeTypes: List<KmmAutoCapitalizeType?>?, keyboardTypes: List<KmmKeyboardType?>?, cancelButtonText: String?, confirmButtonText: String?, cancelBlock: (() -> Unit)?, confirmBlock: (List<String?>) -> Unit) {
        // Only indexes 0 and 1 of each list are read. getOrNull lets a shorter or null list leave
        // a field without a value or placeholder, and gives it the default text input type.
        val popup = MTKPopupWithInput()
            .setBodyText(body)
            .setInput1(values?.getOrNull(0), placeholder.getOrNull(0), getInputType(keyboardTypes?.getOrNull(0), capitalizeTypes?.getOrNull(0)))
            .setInput2(values?.getOrNull(1), placeholder.getOrNull(1), getInputType(keyboardTypes?.getOrNull(1), capitalizeTypes?.getOrNull(1)))
            .setConfirmButtonText(confirmButtonText)
            .addCancelButtonText(cancelButtonText)
            .setCancelBlock { cancelBlock?.invoke() }
            .setConfirmBlock { first, second -> if (first != null && second != null) { confirmBlock(listOf(first, second)) } }
        popup.showWithContext(jsContext)
    }

    fun showSingleInputAlert(jsContext: Any?, title: String?, body: String?, placeholder: String?, value: String?, capitalizeType: KmmAutoCapitalizeType?, keyboardType: KmmKeyboardType?, cancelButtonText: String?, confirmButtonText: String?, cancelBlock: (() -> Unit)?, confirmBlock: (String?) -> Unit){
        val popup = MTKPopupWithInput()
            .setBodyText(body)
            .setInput1(value, placeholder, getInputType(keyboardType, capitalizeType))
            .setConfirmButtonText(confirmButtonText)
            .addCancelButtonText(cancelButtonText)
            .setCancelBlock { cancelBlock?.invoke() }
            .setConfirmBlock { first, _ -> if (!first.isNullOrBlank()) { confirmBlock(first) } }
        popup.showWithContext(jsContext)
    }

    suspend fun showAlert(jsContext: Any? = null, title: String? = null, body: String? = null, cancelButtonText: String? = null, confirmButtonText: String? = null, thirdButtonText: String? = null): Boolean {
        // Runs on the Main dispatcher so the popup is built on the UI thread. It returns true as
        // soon as the popup is shown, not after a button is pressed.
        return withContext(Dispatchers.Main) {
            // Passing null for the cancel text and every block selects the branch without a cancel
            // button, which an outside tap dismisses.
            showAlert(jsContext, title, body, null, confirmButtonText, null, null, null, null)
            true
        }
    }

}
