/*
 * Sends a POST to the identity server's base URL plus the path, and resumes the caller's
 * continuation on the UI thread. Headers come from JanusRoomInfoHeaders. A response read as
 * KmmJanusRoomInfo goes through JanusRoomInfoSuccess. Any thrown error goes through
 * JanusRoomInfoFailure.
 */
package io.lorralor.sharedmodule.manager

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
import io.ktor.util.reflect.typeInfo
import io.lorralor.sharedmodule.Platform
import io.lorralor.sharedmodule.model.KmmJanusRoomInfo

import kotlin.coroutines.Continuation

import kotlinx.coroutines.CoroutineScope

@OptIn(InternalAPI::class)
suspend fun CoroutineScope.requestJanusRoomInfo(
    path: String,
    body : Any?,
    continuation : Continuation<Any?>
) {
    val client = Platform.httpClient()

    try {
        val builder = HttpRequestBuilder()
        builder.url(KmmIdentityManager.serverUrlStr + path)
        val userCode = KmmIdentityManager.getUserCode()
        builder.headers(JanusRoomInfoHeaders(userCode))
        builder.contentType(ContentType.Application.Json)
        // Body is sent as a JSON map unless it is already prepared content
        when (body) {
            // With no body, NullBody is sent, still typed as a nullable map.
            null -> {
                builder.body = NullBody
                builder.bodyType = typeInfo<Map<String, Any>?>()
            }
            is OutgoingContent -> {
                builder.body = body
                builder.bodyType = null
            }
            else -> {
                builder.body = body
                builder.bodyType = typeInfo<Map<String, Any>?>()
            }
        }
        builder.method = HttpMethod.Post

        val response = HttpStatement(builder, client).execute()
        // A null body fails this cast, which the catch handles like any other error.
        val returnJanusRoomInfo = response.call.bodyNullable(typeInfo<KmmJanusRoomInfo>()) as KmmJanusRoomInfo

        Platform.runOnUiThread(JanusRoomInfoSuccess(continuation, returnJanusRoomInfo))
    } catch (e : Throwable) {
        e.printStackTrace()
        // Splitting on the "error":" marker leaves the server's text in element 1, which the
        // failure callback trims.
        val messageParts = e.message?.split("\"error\":\"")?.toTypedArray()

        Platform.runOnUiThread(JanusRoomInfoFailure(messageParts, this, continuation, e))
    }
}
