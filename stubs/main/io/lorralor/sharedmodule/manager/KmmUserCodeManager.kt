/*
 * Stand-in for the SDK's user-code encryption: its algorithm is not in the project. This one
 * encodes the code reversibly (URL-safe Base64 of its UTF-8 bytes, no padding), so the app-test
 * stand-in server can read which code a request carries.
 */
package io.lorralor.sharedmodule.manager

import java.util.Base64

/** Turns a raw app-test user code into the form the server's "user-code" header takes. */
object KmmUserCodeManager {
    suspend fun getEncryptedUserCode(userCode: String?): String? {
        userCode ?: return null
        return Base64.getUrlEncoder().withoutPadding().encodeToString(userCode.toByteArray(Charsets.UTF_8))
    }
}
