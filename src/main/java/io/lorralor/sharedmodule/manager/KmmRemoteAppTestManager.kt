package io.lorralor.sharedmodule.manager

import io.ktor.client.call.body
import io.ktor.client.request.headers
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.lorralor.sharedmodule.Platform
import io.lorralor.sharedmodule.model.KmmAppTestEvent
import kotlinx.serialization.Serializable

/**
 * Where the app-test REST API lives: set it, or it is the "rest" folder of the server URL given
 * at init.
 */
object KmmRemoteAppTestManager {
    var appTestServerRestAPIEndpoint: String? = null
        get() = field ?: KmmIdentityManager.serverUrlStr?.let { "${it.trimEnd('/')}/rest" }
}

/**
 * Settings the app-test calls share.
 */
class KmmRemoteAppTestExtraData {
    /** How many times a ping, bookmark or log call is tried before it gives up. */
    val defaultRetryChance: Int = 3
}

val sharedKmmRemoteAppTestExtraData = KmmRemoteAppTestExtraData()

/**
 * The answer of the app-test log API: the event triggers the log armed, if any.
 */
@Serializable
data class AppTestLogAPIResponse(
    val result: kotlinx.serialization.json.JsonElement? = null,
    val eventTriggers: List<KmmAppTestEvent>? = null
)

/**
 * A call to the app-test API at a full URL: a GET sends paramsMap as query parameters, other
 * methods as a JSON body; the answer is decoded as T. A 4xx/5xx answer throws.
 */
internal suspend inline fun <reified T> makeNetworkRequest(
    path: String,
    method: HttpMethod,
    paramsMap: Map<String, String>?,
    headers: Map<String, String>
): T {
    val response = Platform.httpClient().request(path) {
        this.method = method
        headers {
            headers.forEach { (name, value) -> append(name, value) }
        }
        if (method == HttpMethod.Get) {
            paramsMap?.forEach { (key, value) -> parameter(key, value) }
        } else {
            contentType(ContentType.Application.Json)
            setBody(paramsMap ?: emptyMap())
        }
    }
    return response.body()
}
