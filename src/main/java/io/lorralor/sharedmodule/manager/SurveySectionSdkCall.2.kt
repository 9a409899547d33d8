package io.lorralor.sharedmodule.manager

import io.ktor.client.call.body
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.lorralor.sharedmodule.Platform
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

internal class SurveySectionSdkCall(
  private val path: String,
  private val body: Map<String, Any>?,
  private val callback: Continuation<JsonObject>,
) {
  suspend fun execute(scope: CoroutineScope) {
    val ktorHttpClient = Platform.httpClient()
    try {
      val completionResponse: JsonObject = ktorHttpClient.post {
        url("${KmmIdentityManager.getServerUrlStr()}$path")
        val userCode: String? = KmmIdentityManager.getUserCode()
        headers {
          userCode?.let { append("user-code", it) }
          KmmIdentityManager.getCampaignId()?.let { append("project-name", it) }
          append("app-system", Platform.system)
          append("app-version", Platform.version)
          KmmIdentityManager.setToySdkHeaders(this)
          // Custom headers go last and append, so a repeated name is sent twice rather than
          // replaced.
          KmmNetworkManager.customHeaders.forEach { (key, value) -> append(key, value) }
        }
        contentType(ContentType.Application.Json)
        setBody(body)
      }.body()
      // Resumes on the UI thread so the suspended caller continues there, not on the network
      // coroutine.
      Platform.runOnUiThread {
        callback.resume(completionResponse)
      }
    } catch (throwable: Throwable) {
      throwable.printStackTrace()
      // Pulls the server's error text out of the JSON carried in the exception message
      throwable.message?.split("\"error\":\"")?.toTypedArray().let {
        Platform.runOnUiThread {
          if (it != null && it.size > 1 && it[1].length > 5) {
            callback.resumeWithException(Throwable(it[1].dropLast(3)))
          } else {
            // A null message becomes "Unknown Error", so the caller always gets a non-null
            // message.
            callback.resumeWithException(Throwable(throwable.message ?: "Unknown Error"))
          }
        }
      }
    }
  }
}
