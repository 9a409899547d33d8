package io.lorralor.sharedmodule.manager

/**
 * Sends a bookmark of the event eventId in the session sid to the "bookmark" path and returns the
 * response text.
 */
internal suspend fun BookmarkRequest(eventId: String, sid: String): String {
    return KmmRemoteAppTestNetwork.sendHttpRequest(
        "bookmark",
        mapOf("eventId" to eventId, "sid" to sid)
    )
}
