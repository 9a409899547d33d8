package io.lorralor.sharedmodule.manager

import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.util.reflect.TypeInfo
import io.ktor.util.reflect.typeInfo
import io.lorralor.sharedmodule.Platform
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlin.coroutines.Continuation
import kotlin.coroutines.suspendCoroutine

/**
 * The SDK's JSON settings, its network coroutine scope, the extra headers every SDK call carries,
 * and the generic SDK call: a JSON POST to the server URL plus path, answered with bare JSON.
 */
object KmmNetworkManager {
    val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        explicitNulls = false
        coerceInputValues = true
    }

    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val customHeaders: MutableMap<String, String> = mutableMapOf()

    /** A map of strings, numbers, booleans, lists and maps as JSON; null for a null map. */
    fun convertMapToJson(map: Map<String, Any?>?): JsonElement? {
        map ?: return null
        return toJson(map)
    }

    private fun toJson(value: Any?): JsonElement = when (value) {
        null -> JsonNull
        is JsonElement -> value
        is String -> JsonPrimitive(value)
        is Number -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        is Map<*, *> -> JsonObject(value.entries.associate { it.key.toString() to toJson(it.value) })
        is Iterable<*> -> JsonArray(value.map { toJson(it) })
        is Array<*> -> JsonArray(value.map { toJson(it) })
        else -> JsonPrimitive(value.toString())
    }

    /**
     * Posts body as JSON and decodes the answer as T. Resumes on the UI thread; a failure carries
     * the server's "error" text.
     */
    suspend inline fun <reified T> sdkCall(path: String, body: Map<String, Any>?): T {
        val type = typeInfo<T>()
        return suspendCoroutine<Any?> { continuation ->
            scope.launch { sdkCall(path, body, type, continuation) }
        } as T
    }

    @PublishedApi
    internal suspend fun CoroutineScope.sdkCall(path: String, body: Map<String, Any>?, type: TypeInfo, continuation: Continuation<Any?>) {
        val client = Platform.httpClient()
        try {
            val response = client.post {
                url(KmmIdentityManager.serverUrlStr + path)
                headers(SurveyPackHeaders(KmmIdentityManager.getUserCode()))
                contentType(ContentType.Application.Json)
                setBody(body)
            }
            val result = response.call.bodyNullable(type)
            Platform.runOnUiThread(SurveyPackSuccess(continuation, result ?: Unit))
        } catch (e: Throwable) {
            val parts = e.message?.split("\"error\":\"")?.toTypedArray()
            Platform.runOnUiThread(SurveyPackFailure(parts, this, continuation, e))
        }
    }
}
