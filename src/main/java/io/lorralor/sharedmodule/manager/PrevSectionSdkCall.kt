/*
 * Posts a JSON body to a path under the identity manager's server URL and hands the result to a
 * continuation supplied by the caller instead of returning it. Each request carries identity,
 * platform and custom headers. A parsed JsonObject resumes the continuation. Any failure resumes
 * it with an exception, whose message is pulled from the server's error text when that text is
 * present. Both resumptions run inside Platform.runOnUiThread.
 */
package io.lorralor.sharedmodule.manager

import io.ktor.client.call.body
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.lorralor.sharedmodule.Platform
import kotlinx.serialization.json.JsonObject
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

suspend fun prevSectionSdkCall(
    path: String,
    body: Map<String, Any>?,
    continuation: Continuation<JsonObject>
) {
    val client = Platform.httpClient()

    try {
        val response = client.post {
            url("${KmmIdentityManager.serverUrlStr}$path")
            val userCode = KmmIdentityManager.getUserCode()
            headers {
                // user-code and project-name are added only when their values are non-null, while
                // app-system and app-version are always sent.
                userCode?.let { append("user-code", it) }
                KmmIdentityManager.campaignId?.let { append("project-name", it) }
                append("app-system", Platform.system)
                append("app-version", Platform.version)
                KmmIdentityManager.setToySdkHeaders(this)
                // Custom headers are appended last, after the SDK headers, so a name that is
                // already set gains an extra value rather than replacing the earlier one.
                KmmNetworkManager.customHeaders.entries.forEach {
                    append(it.key, it.value)
                }
            }
            contentType(ContentType.Application.Json)
            setBody(body)
        }.call.body<JsonObject>()

        Platform.runOnUiThread {
            continuation.resume(response)
        }
    } catch (e: Throwable) {
        e.printStackTrace()

        // The server's error text follows "error":" in the message; ignore it when too short to be useful
        var messageParts =
            e.message?.split("\"error\":\"")?.toTypedArray()
        // A message without the marker splits into a single part and falls back to the whole
        // message; a part of five characters or fewer, such as `ab"}}`, falls back the same way.
        if (messageParts != null && (messageParts.size <= 1 || messageParts[1].length <= 5))
            messageParts = null


        Platform.runOnUiThread {
            messageParts?.let {
                // Only the text between the first marker and any later one is kept, and its last
                // three characters are dropped, so `Not found"}}` becomes `Not found`.
                continuation.resumeWithException(Throwable(it[1].dropLast(3)))
            } ?: e.message?.let {
                continuation.resumeWithException(Throwable(it))
            } ?: continuation.resumeWithException(Throwable("Unknown Error"))
        }
    }
}
