/*
 * Sends a JSON POST to the server URL joined with the given path and hands the outcome to the
 * caller through the passed continuation rather than by returning it. Headers come from the
 * identity manager, platform info and any custom headers. The response body is decoded into a
 * ParseCloudCallObjectResponse. Both the success and the failure are delivered on the UI thread.
 */
package io.lorralor.sharedmodule.manager

import io.ktor.client.call.body
import io.ktor.client.request.headers
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.lorralor.sharedmodule.Platform
import io.lorralor.sharedmodule.model.ParseCloudCallObjectResponse
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

suspend fun prevSectionRequest(
    path: String,
    body: Map<String, Any>?,
    continuation: Continuation<ParseCloudCallObjectResponse>
) {
    val httpClient = Platform.httpClient()
    try {
        val httpResponse = httpClient.request {
            url("${KmmIdentityManager.serverUrlStr}$path")
            val userCode = KmmIdentityManager.getUserCode()
            headers {
                // Optional identity headers are added only when their values are non-null, so an
                // anonymous call simply omits them.
                if (userCode != null) append(
                    "user-code",
                    userCode
                )
                val campaignId = KmmIdentityManager.campaignId
                if (campaignId != null) append(
                    "project-name",
                    campaignId
                )
                append("app-system", Platform.system)
                append("app-version", Platform.version)
                // The header builder itself is passed in so extra headers can be added. Custom
                // headers are appended after every other header.
                KmmIdentityManager.setToySdkHeaders(this)
                KmmNetworkManager.customHeaders.forEach {
                    append(it.key, it.value)
                }
            }
            contentType(ContentType.Application.Json)
            setBody(body)
            method = HttpMethod.Post
        }
        // A failure while decoding the body also lands in the catch block below.
        val response = httpResponse.body<ParseCloudCallObjectResponse>()
        Platform.runOnUiThread {
            continuation.resume(response)
        }
    } catch (e: Throwable) {
        e.printStackTrace()
        // The server reports failures as {"error":"..."}; pick out the message part
        val messageParts = e.message?.split("\"error\":\"")?.toTypedArray()
        Platform.runOnUiThread {
            // The error text is whatever follows the first "error":"" marker, minus its last three
            // characters, and it is used only if that tail is longer than five characters; for a
            // tail of eight characters, the message is its first five.
            if (messageParts != null && messageParts.size > 1 && messageParts[1].length > 5) {
                continuation.resumeWithException(Throwable(messageParts[1].dropLast(3)))
            } else {
                // Otherwise the raw exception message is used, or "Unknown Error" when the
                // exception has no message.
                val message = e.message
                if (message != null) {
                    continuation.resumeWithException(Throwable(message))
                } else {
                    continuation.resumeWithException(Throwable("Unknown Error"))
                }
            }
        }
    }
}
