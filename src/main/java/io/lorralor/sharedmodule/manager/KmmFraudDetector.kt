/*
 * Gathers device and network signals into a nested map for fraud checks, and limits login attempts
 * by a stored count. getFraudDetectionInfo runs two header fetches in sequence through
 * fetchHeaders on a shared background scope. The first fetch serves only as a reachability flag.
 * The second supplies location, time-zone and server-time headers, which are compared with
 * Platform values and KmmIdentityManager data. The finished map reaches the suspended caller on
 * the UI thread; shouldAllowLoginAttempts stands apart and uses only Platform login counters.
 */
package io.lorralor.sharedmodule.manager

import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.Headers
import io.ktor.http.HttpMethod
import io.lorralor.sharedmodule.Platform
import kotlinx.datetime.Clock
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class KmmFraudDetector {
    /**
     * Every coroutine launched here runs under this scope's own Job rather than the caller's, so
     * cancelling the awaiting caller does not stop a fetch already in flight.
     */
    private val scope = CoroutineScope(Job() + Dispatchers.Default)

    /**
     * Returns the response headers from one of two endpoints, picked by onTor, or null on any
     * failure.
     */
    private suspend fun fetchHeaders(onTor: Boolean): Headers? {
        val url = if(onTor)
            "https://cdn-a.example/text.txt"
        else
            "https://cdn-b.example/text.txt"
        // Any Throwable from building the client or executing the request becomes null, so callers
        // can only tell "no headers" apart from success.
        return try {
            val client = HttpClient();

            val statement = HttpStatement(HttpRequestBuilder().apply {
                url(url)
                method = HttpMethod.Get
            }, client)
            // Only the headers are read; the body is never consumed.
            val response = statement.execute()
            response.headers
        } catch(e: Throwable) {
            null
        }
    }

    @Throws(Throwable::class)
    suspend fun getFraudDetectionInfo(context: Any?): Map<String, Any>? {
        // The caller stays suspended until the launched job resumes it through
        // Platform.runOnUiThread.
        return suspendCancellableCoroutine { cont ->
            try {
                // Failures inside this block do not reach the surrounding catch, because launch
                // returns before the body runs.
                scope.launch {
                    // First check with onTor headers to detect proxy/VPN
                    val headersFromOnTor = withContext(Dispatchers.Default) { fetchHeaders(true) }
                    // Then do another check that's not onTor to obtain server-time to calculate the time diff.
                    val headersFromNotOnTor = withContext(Dispatchers.Default) { fetchHeaders(false) }
                    // When the second fetch yields null, result is null and the caller receives
                    // null rather than a partial map.
                    var result = headersFromNotOnTor?.let { headers ->
                        val map = HashMap<String, Any>()
                        // If the first(onTor) header is null, it means that the user is on VPN/Proxy
                        map["onProxy"] = headersFromOnTor == null

                        // Each of these four headers is optional, and a missing one simply omits
                        // its key from the map.
                        val country = headers["cloudfront-viewer-country-name"]
                        val region = headers["cloudfront-viewer-country-region-name"]
                        val city = headers["cloudfront-viewer-city"]
                        val timeZone = headers["cloudfront-viewer-time-zone"]
                        // The header is a decimal integer in milliseconds. A missing or non-numeric
                        // header only drops timeDiff.
                        val serverTime = headers["current-server-time"]?.toLongOrNull()
                        // A missing or non-numeric age counts as zero seconds.
                        val age = headers["age"]?.toLongOrNull() ?: 0L

                        // Milliseconds are floored to seconds and the age is added back to
                        // estimate the server clock now. For example, serverTime 10500 ms and age
                        // 2 give 12, so a device clock of 15 yields timeDiff 3; a positive value
                        // means the device is ahead.
                        serverTime?.let { map["timeDiff"] = Clock.System.now().epochSeconds - (serverTime / 1000 + age) }

                        // Each entry holds the detected value, the platform's value and whether
                        // they are exactly equal as strings.
                        country?.let { map["country"] = HashMap<String, Any>().apply {
                            this["detected"] = country
                            this["system"] = Platform.getSystemCountryName()
                            this["match"] = this["detected"] == this["system"]
                        }.toMap() }

                        region?.let { map["region"] = region }

                        city?.let { map["city"] = city }

                        // As with country, match is a plain string equality, so differently
                        // formatted zone names count as a mismatch.
                        timeZone?.let { map["timeZone"] = HashMap<String, Any>().apply {
                            this["detected"] = timeZone
                            this["system"] = Platform.getSystemTimeZone()
                            this["match"] = this["detected"] == this["system"]
                        }.toMap() }

                        // This entry is always present, whatever the headers contained.
                        map["system"] = mapOf(
                            "os" to Platform.system,
                            "simInfo" to Platform.getSimInfo(context),
                            "isOnEmulator" to Platform.isOnEmulator())

                        // The key is added only when the current user has useMockLocation set;
                        // otherwise it is absent rather than false.
                        val user = KmmIdentityManager.myKmmUser
                        if(user != null && user.useMockLocation)
                            map["useMockLocation"] = true

                        // detected combines the platform country code with its calling code; for
                        // example "GB" gives "GB, 44".
                        map["phone"] = HashMap<String, Any>().apply {
                            val countryCode = Platform.getTelephoneCountryCode(context)
                            val callingCode = getCountryCallingCode(countryCode)

                            this["detected"] = "$countryCode, $callingCode"
                            // When no unhashed number is known, only system is set and match is
                            // left out.
                            KmmIdentityManager.unHashedPhoneNumber?.let {  unHashedPhoneNumber ->
                                this["system"] = unHashedPhoneNumber
                                // This is a literal prefix test, so a stored number matches only
                                // if it begins with the bare calling-code digits. Either lookup
                                // returning "Unknown" forces false.
                                this["match"] = countryCode != "Unknown" && callingCode != "Unknown" && unHashedPhoneNumber.startsWith(callingCode)
                            } ?: let {
                                this["system"] = "not provided"
                            }
                        }.toMap()

                        // Always set to zero here; no count is computed in this code.
                        map["duplicatedPhoneNumberCount"] = 0
                        map.toMap()
                    }
                    // Resuming happens on the UI thread, so the caller continues there.
                    Platform.runOnUiThread {
                        if (result != null) {
                            cont.resume(result)
                        } else {
                            cont.resume(null)
                        }
                    }
                }
            } catch (e: Throwable) {
                // Catches only errors raised while launching, and reports them to the caller on
                // the UI thread.
                Platform.runOnUiThread {
                    cont.resumeWithException(e)
                }
            }
        }
    }

    /**
     * Admins return early, so their attempts are neither recorded nor counted.
     */
    fun shouldAllowLoginAttempts(context: Any?, isAdmin: Boolean): Boolean {
        if(isAdmin) return true
        // The attempt is recorded before the count is read, so the current attempt is included in
        // the limit.
        Platform.setLoginAttempts(context)
        // Allows up to ten recorded attempts; a count of 11 returns false. A null map allows the
        // attempt, while a count entry that is not a Long makes the cast throw.
        return Platform.getLoginAttempts(context)?.let { it["count"] as Long <= 10 } ?: true
    }

    /**
     * Maps a two-letter region code to its international calling code, such as "US" to "1". Any
     * code not listed, including lowercase input, yields "Unknown", which the phone match treats
     * as a failure.
     */
    private fun getCountryCallingCode(regionCode: String): String
        =   when (regionCode) {
        "AD" -> "376"
        "AE" -> "971"
        "AF" -> "93"
        "AG" -> "1"
        "AI" -> "1"
        "AL" -> "355"
        "AM" -> "374"
        "AN" -> "599"
        "AO" -> "244"
        "AQ" -> "672"
        "AR" -> "54"
        "AS" -> "1"
        "AT" -> "43"
        "AU" -> "61"
        "AW" -> "297"
        "AZ" -> "994"
        "BA" -> "387"
        "BB" -> "1"
        "BD" -> "880"
        "BE" -> "32"
        "BF" -> "226"
        "BG" -> "359"
        "BH" -> "973"
        "BI" -> "257"
        "BJ" -> "229"
        "BL" -> "590"
        "BM" -> "1"
        "BN" -> "673"
        "BO" -> "591"
        "BR" -> "55"
        "BS" -> "1"
        "BT" -> "975"
        "BW" -> "267"
        "BY" -> "375"
        "BZ" -> "501"
        "CA" -> "1"
        "CC" -> "61"
        "CD" -> "243"
        "CF" -> "236"
        "CG" -> "242"
        "CH" -> "41"
        "CI" -> "225"
        "CK" -> "682"
        "CL" -> "56"
        "CM" -> "237"
        "CN" -> "86"
        "CO" -> "57"
        "CR" -> "506"
        "CU" -> "53"
        "CV" -> "238"
        "CX" -> "61"
        "CY" -> "537"
        "CZ" -> "420"
        "DE" -> "49"
        "DJ" -> "253"
        "DK" -> "45"
        "DM" -> "1"
        "DO" -> "1"
        "DZ" -> "213"
        "EC" -> "593"
        "EE" -> "372"
        "EG" -> "20"
        "EH" -> "121"
        "ER" -> "291"
        "ES" -> "34"
        "ET" -> "251"
        "FI" -> "358"
        "FJ" -> "679"
        "FK" -> "500"
        "FM" -> "691"
        "FO" -> "298"
        "FR" -> "33"
        "GA" -> "241"
        "GB" -> "44"
        "GD" -> "1"
        "GE" -> "995"
        "GF" -> "594"
        "GG" -> "44"
        "GH" -> "233"
        "GI" -> "350"
        "GL" -> "299"
        "GM" -> "220"
        "GN" -> "224"
        "GP" -> "590"
        "GQ" -> "240"
        "GR" -> "30"
        "GS" -> "500"
        "GT" -> "502"
        "GU" -> "1"
        "GW" -> "245"
        "GY" -> "595"
        "HK" -> "852"
        "HN" -> "504"
        "HR" -> "385"
        "HT" -> "509"
        "HU" -> "36"
        "ID" -> "62"
        "IE" -> "353"
        "IL" -> "972"
        "IM" -> "44"
        "IN" -> "91"
        "IO" -> "246"
        "IQ" -> "964"
        "IR" -> "98"
        "IS" -> "354"
        "IT" -> "39"
        "JE" -> "44"
        "JM" -> "1"
        "JO" -> "962"
        "JP" -> "81"
        "KE" -> "254"
        "KG" -> "996"
        "KH" -> "855"
        "KI" -> "686"
        "KM" -> "269"
        "KN" -> "1"
        "KP" -> "850"
        "KR" -> "82"
        "KW" -> "965"
        "KY" -> "345"
        "KZ" -> "77"
        "LA" -> "856"
        "LB" -> "961"
        "LC" -> "1"
        "LI" -> "423"
        "LK" -> "94"
        "LR" -> "231"
        "LS" -> "266"
        "LT" -> "370"
        "LU" -> "352"
        "LV" -> "371"
        "LY" -> "218"
        "MA" -> "212"
        "MC" -> "377"
        "MD" -> "373"
        "ME" -> "382"
        "MF" -> "590"
        "MG" -> "261"
        "MH" -> "692"
        "MK" -> "389"
        "ML" -> "223"
        "MM" -> "95"
        "MN" -> "976"
        "MO" -> "853"
        "MP" -> "1"
        "MQ" -> "596"
        "MR" -> "222"
        "MS" -> "1"
        "MT" -> "356"
        "MU" -> "230"
        "MV" -> "960"
        "MW" -> "265"
        "MX" -> "52"
        "MY" -> "60"
        "MZ" -> "258"
        "NA" -> "264"
        "NC" -> "687"
        "NE" -> "227"
        "NF" -> "672"
        "NG" -> "234"
        "NI" -> "505"
        "NL" -> "31"
        "NO" -> "47"
        "NP" -> "977"
        "NR" -> "674"
        "NU" -> "683"
        "NZ" -> "64"
        "OM" -> "968"
        "PA" -> "507"
        "PE" -> "51"
        "PF" -> "689"
        "PG" -> "675"
        "PH" -> "63"
        "PK" -> "92"
        "PL" -> "48"
        "PM" -> "508"
        "PN" -> "872"
        "PR" -> "1"
        "PS" -> "970"
        "PT" -> "351"
        "PW" -> "680"
        "PY" -> "595"
        "QA" -> "974"
        "RE" -> "262"
        "RO" -> "40"
        "RS" -> "381"
        "RU" -> "7"
        "RW" -> "250"
        "SA" -> "966"
        "SB" -> "677"
        "SC" -> "248"
        "SD" -> "249"
        "SE" -> "46"
        "SG" -> "65"
        "SH" -> "290"
        "SI" -> "386"
        "SJ" -> "47"
        "SK" -> "421"
        "SL" -> "232"
        "SM" -> "378"
        "SN" -> "221"
        "SO" -> "252"
        "SR" -> "597"
        "ST" -> "239"
        "SV" -> "503"
        "SY" -> "963"
        "SZ" -> "268"
        "TC" -> "1"
        "TD" -> "235"
        "TG" -> "228"
        "TH" -> "66"
        "TJ" -> "992"
        "TK" -> "690"
        "TL" -> "670"
        "TM" -> "993"
        "TN" -> "216"
        "TO" -> "676"
        "TR" -> "90"
        "TT" -> "1"
        "TV" -> "688"
        "TW" -> "886"
        "TZ" -> "255"
        "UA" -> "380"
        "UG" -> "256"
        "US" -> "1"
        "UY" -> "598"
        "UZ" -> "998"
        "VA" -> "379"
        "VC" -> "1"
        "VE" -> "58"
        "VG" -> "284"
        "VI" -> "340"
        "VN" -> "84"
        "VU" -> "678"
        "WF" -> "681"
        "WS" -> "685"
        "YE" -> "967"
        "YT" -> "262"
        "ZA" -> "27"
        "ZM" -> "260"
        "ZW" -> "263"
        else -> "Unknown"
    }
}
