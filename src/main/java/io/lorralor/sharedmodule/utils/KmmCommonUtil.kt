package io.lorralor.sharedmodule.utils

import io.lorralor.sharedmodule.Platform
import io.lorralor.sharedmodule.enum_.KmmSystemType
import io.lorralor.sharedmodule.manager.KmmIdentityManager
import io.lorralor.sharedmodule.manager.KmmNetworkManager
import io.lorralor.sharedmodule.manager.KmmThinkerDataManager
import io.lorralor.sharedmodule.model.KmmPushNotification
import io.lorralor.sharedmodule.model.KmmUser
import io.lorralor.sharedmodule.model._ParseError
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.decodeFromJsonElement

object KmmCommonUtil {
    private val randomGenerator = Platform.randomGenerator

    private fun isTooShort(str: String?) : Boolean {
        if (str == null) {
            return true
        }
        return str.length < 2
    }

    private fun isTooLong(str: String?) : Boolean {
        if (str == null) {
            return false
        }
        return str.length > 30
    }

    private fun containsSpecialCharacter(str: String?) : Boolean {
        if (str == null) {
            return false
        }
        val pattern = "[\\{\\}\\[\\]\\/?.,;:|\\)*~`!^\\-_+<>@\\#$%&\\\\\\=\\(\\'\\\"]"
        return Regex(pattern).containsMatchIn(str)
    }

    private fun isNumericOnly(str: String?): Boolean {
        if (str == null) {
            return false
        }
        // matches() requires the whole string to fit, so "123a" is not numeric-only.
        val pattern = "^[0-9]+"
        return Regex(pattern).matches(str)
    }

    /**
     * Valid means 2 to 30 characters, not all digits, and none of the listed punctuation; null
     * fails. Spaces and non-ASCII letters pass. For example "ab" passes, while "12345" and "a_b"
     * fail.
     */
    fun isValidScreenName(inputScreenName: String?) : Boolean {
        if(isTooShort(inputScreenName)) {
            return false
        } else if(isTooLong(inputScreenName)) {
            return false
        } else if(isNumericOnly(inputScreenName)) {
            return false
        } else if(containsSpecialCharacter(inputScreenName)) {
            return false
        }
        return true
    }

    @Throws(Throwable::class)
    fun convertMapToPushObject(map: Map<String, Any>?): KmmPushNotification? {
        if(map != null) {
            val jsonBody = KmmNetworkManager.convertMapToJson(map)
            jsonBody?.let {
                return KmmNetworkManager.json.decodeFromJsonElement<KmmPushNotification?>(it)
            } ?: run {
                throw Throwable("Json error")
            }
        }
        return null
    }

    /**
     * The message is first parsed as a JSON _ParseError; unparsable text, or a parsed error with
     * no error field, falls back to the raw message.
     */
    fun Throwable.getDisplayMessage() : String {
        return if(this.message != null) {
            try {
                val error = KmmNetworkManager.json.decodeFromString<_ParseError>(this.message!!)
                return error.error ?: this.message ?: "No error message found."
            } catch (_: Throwable) {
                return this.message ?: "No error message found."
            }
        } else "No error message found."
    }

    /**
     * Returns 400 when there is no message or it does not parse as a _ParseError.
     */
    fun Throwable.getErrorCode() : Int {
        return if(this.message != null) {
            try {
                val error = KmmNetworkManager.json.decodeFromString<_ParseError>(this.message!!)
                return error.code
            } catch (_: Throwable) {
                return 400
            }
        } else 400
    }

    fun invokeFirebaseErrorCallback(e: Throwable?) {
        e?.let { throwable ->
            Platform.runOnUiThread {
                KmmIdentityManager.firebaseCallback?.let { it(throwable) }
            }
        }
    }

    fun isAppTest(): Boolean {
        return when(KmmIdentityManager.systemType) {
            KmmSystemType.APP_TEST_PATCHER, KmmSystemType.APP_TEST_SDK -> true
            else -> false
        }
    }

    fun safeURLForNEXONMedia(url: String?): String? {
        url?.let {
            if(it.startsWith("https://first-admin")) {
                return it.replace("https://first-admin", "https://first")
            }
        }
        return url
    }

    fun screenNameOf(context: Any?, user: KmmUser?, fromNexonView: Boolean): String {
        if(user == null) {
            return KmmStrings.get(context, "common_text_unknown")
        }
        // Fetches only when both screenName and initialRole are missing; a null fetch result falls
        // through to the unknown label.
        val latestUser = if(user.screenName == null && user.initialRole == null) {
            // screenName 이나 initialRole 이 없으면 fetch 해본다..
            KmmThinkerDataManager.getChatUser(user.objectId)
        } else user
        // With this flag set, a business role overrides any name, and the unhashed name is
        // preferred over screenName.
        if(fromNexonView) {
            if(latestUser?.initialRole == "business")
                return KmmStrings.get(context, "common_text_nexon_manager")
            else if(latestUser?.unHashedScreenName != null) return latestUser.unHashedScreenName
            else return latestUser?.screenName ?: KmmStrings.get(context, "common_text_unknown")
        } else {
            return latestUser?.screenName ?: KmmStrings.get(context, "common_text_unknown")
        }
    }

    suspend fun showScreenNameValidationError(context: Any?, screenName: String?, onValid: (() -> Unit)?) {
        if(this.isTooLong(screenName)) {
            KmmUtility.showToast(context, KmmStrings.get(context, "common_msg_enter_name_length_guide"), 2)
        } else if(this.containsSpecialCharacter(screenName)) {
            KmmUtility.showToast(context, KmmStrings.get(context, "common_msg_special_character_not_allowed"), 2)
        } else if(this.isNumericOnly(screenName)) {
            KmmUtility.showToast(context, KmmStrings.get(context, "common_msg_only_number_not_allowed"), 2)
        } else {
            onValid?.let { it() }
        }
    }

    fun generateRandomString(length: Int): String {
        val charPool = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        val builder = StringBuilder()
        for (i in 0 until length) {
            // 62 is the pool size: 26 upper, 26 lower and 10 digits. A length of zero or less
            // gives an empty string.
            val index = randomGenerator.nextInt(0, 62)
            builder.append(charPool.substring(index, index + 1))
        }
        return builder.toString()
    }
}
