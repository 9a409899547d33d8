/*
 * Sends a "ping" request with sid as its only field and returns the response string.
 */
package io.lorralor.sharedmodule.manager

internal suspend fun callPing(sid: String): String {
    return KmmRemoteAppTestNetwork.sendHttpRequest(
        "ping",
        mapOf("sid" to sid)
    )
}
