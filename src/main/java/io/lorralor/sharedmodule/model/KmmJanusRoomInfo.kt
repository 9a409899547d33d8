package io.lorralor.sharedmodule.model

import kotlinx.serialization.Serializable

/**
 * The Janus (WebRTC) room a streaming session joins.
 */
@Serializable
data class KmmJanusRoomInfo(
    val roomId: Long? = null,
    val serverUrl: String? = null,
    val pin: String? = null
)
