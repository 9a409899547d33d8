/*
 * Decodes the user's profile from server JSON, with every field defaulting when absent, plus an
 * anonymous flag kept only on the device.
 */
package io.lorralor.sharedmodule.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * The signed-in user as the server sends it.
 */
@Serializable
data class KmmUser(
    val screenName: String? = null,
    val unHashedScreenName: String? = null,
    val email: String? = null,
    val phoneNumber: String? = null,
    val initialRole: String? = null,
    val convertType: String? = null,
    val useMockLocation: Boolean = false
) : KmmParseObject() {
    /**
     * Left out of serialization, so each decode starts it at false.
     */
    @Transient
    var isAnonymous: Boolean = false
        private set

    fun setAsAnonymous(anonymous: Boolean) {
        isAnonymous = anonymous
    }
}
