package io.lorralor.sharedmodule

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import io.lorralor.sharedmodule.manager.KmmNetworkManager
import java.security.SecureRandom
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlin.random.Random
import kotlin.random.asKotlinRandom

/**
 * What the shared SDK code needs from Android: one HTTP client, the main thread, locale and OS
 * facts, and small values kept in the app's shared preferences.
 */
object Platform {
    const val system: String = "android"
    val version: String = Build.VERSION.RELEASE ?: ""
    val randomGenerator: Random = SecureRandom().asKotlinRandom()

    // One client for every request: CIO engine, JSON bodies, and 4xx/5xx answers thrown as
    // exceptions whose message carries the answer's text
    private val client: HttpClient by lazy {
        HttpClient(CIO) {
            expectSuccess = true
            install(ContentNegotiation) {
                json(KmmNetworkManager.json)
            }
        }
    }

    fun httpClient(): HttpClient = client

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    fun runOnUiThread(block: () -> Unit) {
        mainHandler.post(block)
    }

    fun isAndroid(): Boolean = true

    /** The key of this OS's own text, e.g. "android_text_starts_in". */
    fun getOSPrefix(key: String): String = "android_$key"

    /** The language tag of the device locale, e.g. "en-US". */
    fun getFullLocale(): String = Locale.getDefault().toLanguageTag()

    fun getSystemCountryName(): String = Locale.getDefault().getDisplayCountry(Locale.ENGLISH)

    fun getSystemTimeZone(): String = TimeZone.getDefault().id

    fun getTelephoneCountryCode(context: Any?): String {
        val telephony = (context as? Context)?.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        val iso = telephony?.simCountryIso?.takeIf { it.isNotBlank() } ?: telephony?.networkCountryIso
        return if (iso.isNullOrBlank()) "Unknown" else iso.uppercase(Locale.ROOT)
    }

    fun getSimInfo(context: Any?): Map<String, Any> {
        val telephony = (context as? Context)?.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            ?: return mapOf("hasSim" to false)
        val state = telephony.simState
        return mapOf(
            "hasSim" to (state == TelephonyManager.SIM_STATE_READY),
            "operator" to (telephony.simOperatorName ?: ""),
            "country" to (telephony.simCountryIso ?: "")
        )
    }

    fun isOnEmulator(): Boolean {
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator") ||
            Build.HARDWARE == "goldfish" || Build.HARDWARE == "ranchu" || Build.PRODUCT.contains("sdk")
    }

    private fun preferences(context: Any?, name: String) =
        (context as? Context)?.getSharedPreferences(name, Context.MODE_PRIVATE)

    fun getPersistentStringOnDevice(context: Any?, prefName: String, key: String): String? {
        return preferences(context, prefName)?.getString(key, null)
    }

    fun setPersistentStringOnDevice(context: Any?, prefName: String, key: String, value: String?) {
        preferences(context, prefName)?.edit()?.putString(key, value)?.apply()
    }

    private const val LOGIN_ATTEMPTS = "MTK_LOGIN_ATTEMPTS"

    /** Counts one login attempt; the count starts again each calendar day. */
    fun setLoginAttempts(context: Any?) {
        val prefs = preferences(context, LOGIN_ATTEMPTS) ?: return
        val today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR).toLong()
        val count = if (prefs.getLong("day", -1) == today) prefs.getLong("count", 0) else 0
        prefs.edit().putLong("day", today).putLong("count", count + 1).apply()
    }

    /** The day's attempts as {"count": Long, "day": Long}, or null when none is stored. */
    fun getLoginAttempts(context: Any?): Map<String, Any>? {
        val prefs = preferences(context, LOGIN_ATTEMPTS) ?: return null
        if (!prefs.contains("count")) return null
        return mapOf("count" to prefs.getLong("count", 0), "day" to prefs.getLong("day", 0))
    }
}
