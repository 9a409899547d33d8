package io.lorralor.sharedmodule.manager

import io.ktor.client.call.body
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.lorralor.sharedmodule.Platform
import io.lorralor.sharedmodule.model.ParseCloudCallObjectResponse
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Same flow as the JsonObject variant, but the body is decoded into ParseCloudCallObjectResponse.
 * Every outcome resumes continuation once on the UI thread.
 */
suspend fun surveySectionSdkCall(
    path: String,
    body: Map<String, Any>?,
    continuation: Continuation<ParseCloudCallObjectResponse>
) {
    val client = Platform.httpClient()

    try {
        val response = client.post {
            // The path is concatenated directly onto the server URL with no separator added.
            url("${KmmIdentityManager.serverUrlStr}$path")
            val userCode = KmmIdentityManager.getUserCode()
            headers {
                userCode?.let { append("user-code", it) }
                KmmIdentityManager.getCampaignId()?.let { append("project-name", it) }
                append("app-system", Platform.system)
                append("app-version", Platform.version)
                KmmIdentityManager.setToySdkHeaders(this)
                // Appended after the fixed headers, so a custom header sharing a name adds a
                // second value.
                KmmNetworkManager.getCustomHeaders().entries.forEach {
                    append(it.key, it.value)
                }
            }
            contentType(ContentType.Application.Json)
            setBody(body)
        }.call.body<ParseCloudCallObjectResponse>()

        Platform.runOnUiThread {
            continuation.resume(
                response
            )
        }
    } catch (e: Throwable) {
        e.printStackTrace()

        // The server's error text follows "error":" in the message; ignore it when too short to be useful
        var errorDomain =
            e.message?.split("\"error\":\"")?.toTypedArray()
        // A split of size one means the marker is missing. Five characters or fewer after it uses
        // the whole message instead.
        if (errorDomain != null && (errorDomain.size <= 1 || errorDomain[1].length <= 5))
            errorDomain = null


        Platform.runOnUiThread {
            errorDomain?.let {
                // The piece after the first marker, minus its last three characters, becomes the
                // error text.
                continuation.resumeWithException(Throwable(it[1].dropLast(3)))
            } ?: e.message?.let {
                continuation.resumeWithException(Throwable(it))
            } ?: continuation.resumeWithException(Throwable("Unknown Error"))
        }
    }
}
