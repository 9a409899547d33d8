/*
 * Posts a JSON body to the server URL plus path, decodes the reply as a KmmSurveyPack and resumes
 * the callback through a success handler on the UI thread; any throwable instead goes to a failure
 * handler there.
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
import io.lorralor.sharedmodule.model.KmmSurveyPack
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

@Suppress("UNCHECKED_CAST")
internal suspend fun CoroutineScope.callGetSurveyPackSdkCall(
    path: String,
    body: Map<String, Any>?,
    callback: Continuation<KmmSurveyPack>
) {
    val client = Platform.httpClient()
    try {
        val response = client.post {
            url(KmmIdentityManager.serverUrlStr + path)
            headers(SurveyPackHeaders(KmmIdentityManager.getUserCode()))
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        // Decoding sits inside the try, so a body that cannot be read as KmmSurveyPack also takes
        // the failure path.
        val pack: KmmSurveyPack = response.call.body()
        Platform.runOnUiThread(SurveyPackSuccess(callback as Continuation<Any?>, pack))
    } catch (e: Throwable) {
        e.printStackTrace()
        // Text after the "error":" marker becomes the second part, when the message contains it.
        val messageParts = e.message?.split("\"error\":\"")?.toTypedArray()
        Platform.runOnUiThread(SurveyPackFailure(messageParts, this, callback as Continuation<Any?>, e))
    }
}
