/*
 * Posts a JSON body to a path on the identity manager's server URL, decodes the reply as a
 * ParseCloudCallObjectResponse and delivers it through the supplied continuation rather than a
 * return value. Headers carry the optional user code and campaign id, platform system and version,
 * SDK headers and custom headers. Success and failure are both resumed on the UI thread, with
 * failures rewritten as a plain Throwable whose message prefers an embedded error field.
 */
package io.lorralor.sharedmodule.manager

import io.ktor.client.call.body
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.utils.io.InternalAPI
import io.ktor.util.reflect.typeInfo
import io.lorralor.sharedmodule.Platform
import io.lorralor.sharedmodule.model.ParseCloudCallObjectResponse
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

@OptIn(InternalAPI::class)
suspend fun CoroutineScope.surveySectionCompletion(path: String, body: Any?, continuation: Continuation<Any?>) {
    val client = Platform.httpClient()
    try {
        val response = client.post(KmmIdentityManager.serverUrlStr + path) {
            val userCode = KmmIdentityManager.getUserCode()

            headers {
                // Optional identity values are appended only when present, so a call without a
                // user code sends no user-code header.
                userCode?.let {
                    append("user-code", it)
                }
                KmmIdentityManager.campaignId?.let {
                    append("project-name", it)
                }
                append("app-system", Platform.system)
                append("app-version", Platform.version)
                KmmIdentityManager.setToySdkHeaders(this)
                // Custom headers are added last, and append adds values, so a name already set
                // above gets a second value instead of replacing it.
                KmmNetworkManager.customHeaders.forEach { (header, value) ->
                    append(header, value)
                }
            }

            contentType(ContentType.Application.Json)

            // A missing body is sent as NullBody; ready-made content is sent without a body type
            when {
                body == null -> {
                    this.body = NullBody
                    bodyType = typeInfo<JsonObject?>()
                }
                body is OutgoingContent -> {
                    this.body = body
                    bodyType = null
                }
                else -> {
                    this.body = body
                    bodyType = typeInfo<JsonObject?>()
                }
            }
        }.body<ParseCloudCallObjectResponse>()
        Platform.runOnUiThread {
            continuation.resume(response)
        }
    } catch (error: Throwable) {
        error.printStackTrace()
        // Splitting on the JSON error key isolates the server's error text; a message without that
        // key yields one part and falls back to the whole message.
        val messageParts = error.message?.split("\"error\":\"")?.toTypedArray()
        Platform.runOnUiThread {
            messageParts?.let {
                if (it.size > 1 && it[1].length > 5) {
                    // For example, a second part of Expired"}} becomes the message Expired once
                    // its last three characters are dropped.
                    continuation.resumeWithException(Throwable(it[1].dropLast(3)))
                } else {
                    error.message?.let {
                        continuation.resumeWithException(Throwable(it))
                    } ?: run {
                        continuation.resumeWithException(Throwable("Unknown Error"))
                    }
                }
                // Returning here means the fallback below is reached only when the error has no
                // message, so it ends as Unknown Error.
                return@runOnUiThread
            }

            error.message?.let {
                continuation.resumeWithException(Throwable(it))
            } ?: run {
                continuation.resumeWithException(Throwable("Unknown Error"))
            }
        }
    }
}
