package io.lorralor.sharedmodule.model

import kotlinx.serialization.Serializable

/**
 * A push message's payload.
 */
@Serializable
data class KmmPushNotification(
    val title: String? = null,
    val body: String? = null,
    val type: String? = null,
    val objectId: String? = null
)
