/*
 * Offers two ways to post a JSON body to a path under the identity manager's server and deliver
 * the outcome through a continuation. One is a top-level function that decodes the reply as
 * ParseCloudCallObjectResponse. The other is a class that holds the path, the body and a
 * JsonObject continuation until execute is called. Both build the same headers and resume inside
 * Platform.runOnUiThread. On failure, both resume with an exception that carries the server's
 * error text when the exception message holds it.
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
import io.lorralor.sharedmodule.model.ParseCloudCallObjectResponse
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

suspend fun surveySectionSdkCall(
    path: String,
    body: Map<String, Any>?,
    continuation: Continuation<ParseCloudCallObjectResponse>
) {
    val client = Platform.httpClient()

    try {
        val response = client.post {
            url("${KmmIdentityManager.serverUrlStr}$path")
            val userCode = KmmIdentityManager.getUserCode()
            // The optional headers are added only when their values are non-null, and custom
            // headers come after the SDK headers, so a repeated name gains a second value.
            headers {
                userCode?.let { append("user-code", it) }
                KmmIdentityManager.campaignId?.let { append("project-name", it) }
                append("app-system", Platform.system)
                append("app-version", Platform.version)
                KmmIdentityManager.setToySdkHeaders(this)
                KmmNetworkManager.customHeaders.entries.forEach {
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
        var messageParts =
            e.message?.split("\"error\":\"")?.toTypedArray()
        // With no marker, or with five characters or fewer after it, the code uses the whole
        // exception message; if that is null too, it uses "Unknown Error".
        if (messageParts != null && (messageParts.size <= 1 || messageParts[1].length <= 5))
            messageParts = null


        Platform.runOnUiThread {
            messageParts?.let {
                // Takes the text after the first marker and drops its last three characters, so a
                // part of `Not found"}}` yields the message `Not found`.
                continuation.resumeWithException(Throwable(it[1].dropLast(3)))
            } ?: e.message?.let {
                continuation.resumeWithException(Throwable(it))
            } ?: continuation.resumeWithException(Throwable("Unknown Error"))
        }
    }
}

/**
 * Stores the call's inputs so the request can be built later, and every call to execute sends a
 * new request using the stored path and body.
 */
internal class SurveySectionSdkCall(
  private val path: String,
  private val body: Map<String, Any>?,
  private val callback: Continuation<JsonObject>,
) {
  suspend fun execute(scope: CoroutineScope) {
    val ktorHttpClient = Platform.httpClient()
    try {
      val completionResponse: JsonObject = ktorHttpClient.post {
        url("${KmmIdentityManager.serverUrlStr}$path")
        val userCode: String? = KmmIdentityManager.getUserCode()
        headers {
          userCode?.let { append("user-code", it) }
          KmmIdentityManager.campaignId?.let { append("project-name", it) }
          append("app-system", Platform.system)
          append("app-version", Platform.version)
          KmmIdentityManager.setToySdkHeaders(this)
          KmmNetworkManager.customHeaders.forEach { (key, value) -> append(key, value) }
        }
        contentType(ContentType.Application.Json)
        setBody(body)
      }.body()
      Platform.runOnUiThread {
        callback.resume(completionResponse)
      }
    } catch (throwable: Throwable) {
      throwable.printStackTrace()
      // Pulls the server's error text out of the JSON carried in the exception message
      throwable.message?.split("\"error\":\"")?.toTypedArray().let {
        Platform.runOnUiThread {
          // Uses the same rule as the top-level functions: text after the marker that is longer
          // than five characters loses its last three characters and becomes the message;
          // otherwise the whole message, or "Unknown Error", is used.
          if (it != null && it.size > 1 && it[1].length > 5) {
            callback.resumeWithException(Throwable(it[1].dropLast(3)))
          } else {
            callback.resumeWithException(Throwable(throwable.message ?: "Unknown Error"))
          }
        }
      }
    }
  }
}
