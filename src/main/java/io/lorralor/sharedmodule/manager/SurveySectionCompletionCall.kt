/*
 * Sends a POST request with a JSON body to a path on the server named by KmmIdentityManager, with
 * headers built from the user code, and reads the reply as a JsonObject. The result and the stored
 * continuation go to sectionCompletionResult, and what that returns is run through
 * Platform.runOnUiThread. Any Throwable is caught, printed and forwarded the same way through
 * sectionCompletionError.
 */
package io.lorralor.sharedmodule.manager

import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.headers
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.utils.io.InternalAPI
import io.ktor.util.reflect.typeInfoImpl
import io.lorralor.sharedmodule.Platform
import kotlin.coroutines.Continuation
import kotlin.reflect.javaType
import kotlin.reflect.typeOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

class SurveySectionCompletionCall(private val path: String, private val body: Any?, private val callback: Continuation<*>) {
    @OptIn(InternalAPI::class, ExperimentalStdlibApi::class)
    suspend fun CoroutineScope.execute() {
        val client = Platform.httpClient()
        try {
            val builder = HttpRequestBuilder()
            // The URL is plain string concatenation, so path must supply any slash that
            // serverUrlStr lacks.
            builder.url("${KmmIdentityManager.serverUrlStr}$path")
            builder.headers(SurveySectionCompletionHeaders(KmmIdentityManager.getUserCode()))
            builder.contentType(ContentType.Application.Json)
            // Same handling as Ktor's setBody: null is sent as NullBody, raw content goes without a body type
            when (body) {
                null -> {
                    builder.body = NullBody
                    builder.bodyType = typeInfoImpl(typeOf<JsonObject?>().javaType, JsonObject::class, typeOf<JsonObject?>())
                }
                is OutgoingContent -> {
                    builder.body = body
                    builder.bodyType = null
                }
                else -> {
                    builder.body = body
                    // The declared type is always JsonObject, whatever the actual class of body.
                    builder.bodyType = typeInfoImpl(typeOf<JsonObject?>().javaType, JsonObject::class, typeOf<JsonObject?>())
                }
            }
            builder.method = HttpMethod.Post
            // If the response cannot be parsed as a JsonObject, control ends in the catch block.
            val response = HttpStatement(builder, client).execute()
            response.call.body<JsonObject>().run {
                Platform.runOnUiThread(sectionCompletionResult(callback, this))
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            // For example, the message {"error":"Bad code"} splits into two parts, the second
            // beginning Bad code; a null message gives a null array, which is still forwarded.
            e.message?.split("\"error\":\"")?.toTypedArray().run {
                // this@execute passes the CoroutineScope receiver along with the split message.
                Platform.runOnUiThread(sectionCompletionError(this, this@execute, callback, e))
            }
        }
    }
}
