/*
 * Sends app-test commands to a REST endpoint and turns the replies into callbacks, parsed values
 * or stored state. Most public methods go through sendHttpRequest, which posts to the endpoint
 * plus a path, runs in KmmNetworkManager.scope and suspends the caller until the reply text comes
 * back on the UI thread. The callback-style wrappers catch any Throwable, log it with
 * KmmParseCloud.printError and pass it to the callback instead of rethrowing. Replies are
 * envelopes of result, status and error; parseResultObject and parseResultArray unwrap them, and
 * the set methods push the unwrapped data into KmmRemoteAppTestDataManager or other managers,
 * returning null on success or a message string. Bookmark, ping and the official log call are
 * launched in the shared scope and wrapped in retryOnError.
 */
package io.lorralor.sharedmodule.manager

import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.request.headers
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.lorralor.sharedmodule.Platform
import io.lorralor.sharedmodule.enum_.KmmAppTestAuthMethod
import io.lorralor.sharedmodule.model.Feedback
import io.lorralor.sharedmodule.model.KmmAppTestEvent
import io.lorralor.sharedmodule.model.KmmJanusRoomInfo
import io.lorralor.sharedmodule.model.KmmSurveyPack
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

object KmmRemoteAppTestNetwork {
    /**
     * Envelope for replies whose result is a JSON object; every field has a default, so a reply
     * that omits a key still decodes.
     */
    @Serializable
    data class AppTestResultJsonObjectResponse(
        val result: JsonObject? = null,
        val status: String? = null,
        val error: String? = null,
        val code: Int = 200
    )

    /**
     * Same envelope as above, but for replies whose result is a JSON array, used by
     * parseResultArray.
     */
    @Serializable
    data class AppTestResultJsonArrayResponse(
        val result: JsonArray? = null,
        val status: String? = null,
        val error: String? = null,
        val code: Int = 200
    )

    /**
     * Probe used first by extractErrorMessage, for error bodies whose error field is a plain
     * string.
     */
    @Serializable
    data class StringErrorCheck(
        val error: String? = null
    )

    /**
     * Probe used third by extractErrorMessage, for error bodies whose error field is a map of
     * strings.
     */
    @Serializable
    data class ObjectErrorCheck(
        val error: Map<String, String>? = null
    )

    /**
     * Probe used second by extractErrorMessage; its numeric status is returned as text.
     */
    @Serializable
    data class ServerErrorCheck(
        val status: Int = 200
    )

    // callAppTestUserAuthInfo
    suspend fun callAppTestUserAuthInfo(
        type: String?,
        guid: String?,
        callback: (Throwable?) -> Unit = {}
    ) {
        // Delegates with a null commandId; a null type or guid is still put in the map and is
        // dropped later when sendHttpRequest adds query parameters.
        callAppTestUserAuthInfo(
            null,
            mapOf("type" to type, "guid" to guid),
            callback
        )
    }

    suspend fun callAppTestUserAuthInfo(
        commandId: String?,
        params: Map<String, Any?>?,
        callback: (Throwable?) -> Unit
    ) {
        try {
            // The reply body is discarded, so any call that does not throw counts as success;
            // commandId is not sent.
            sendHttpRequest("setNexonUserInfo", params)
            callback(null)
        } catch (e: Throwable) {
            KmmParseCloud.printError(e)
            callback(e)
        }
    }

    internal fun callBookmark(eventId: String, sid: String) {
        KmmNetworkManager.scope.launch {
            // The caller returns at once; if every retry fails, the last error is thrown inside
            // the launched coroutine and never reaches the caller.
            val process = suspend { BookmarkRequest(eventId, sid) }
            retryOnError(process = process)
        }
    }

    // callCapture
    suspend fun callCapture(
        commandId: String?,
        params: Map<String, Any?>?,
        callback: (Throwable?) -> Unit
    ) {
        try {
            sendHttpRequest("capture", params)
            callback(null)
        } catch (e: Throwable) {
            KmmParseCloud.printError(e)
            callback(e)
        }
    }

    // callCaptureDetail
    suspend fun callCaptureDetail(
        commandId: String?,
        params: Map<String, Any?>?,
        callback: (Throwable?) -> Unit
    ) {
        try {
            sendHttpRequest("captureDetail", params)
            callback(null)
        } catch (e: Throwable) {
            KmmParseCloud.printError(e)
            callback(e)
        }
    }

    // callCustomLog
    suspend fun callCustomLog(
        commandId: String?,
        params: Map<String, Any?>?,
        callback: (Throwable?) -> Unit
    ) {
        try {
            sendHttpRequest("customLog", params)
            callback(null)
        } catch (e: Throwable) {
            KmmParseCloud.printError(e)
            callback(e)
        }
    }

    // callDebugTestCode
    suspend fun callDebugTestCode(callback: (String?, Throwable?) -> Unit) {
        try {
            // An envelope without a result gives null here, and testCode then stays null and is
            // still reported as success.
            val info =
                parseResultObject(sendHttpRequest("debugTestCode"))
            var testCode: String? = null
            info?.let {
                // Decoding as String throws if the element is not a JSON string, which lands in
                // the catch below.
                testCode = it["testCode"]?.let { element ->
                    KmmNetworkManager.json.decodeFromJsonElement<String>(element)
                }
            }
            callback(
                testCode,
                null
            )
        } catch (e: Throwable) {
            KmmParseCloud.printError(e)
            callback(
                null,
                e
            )
        }
    }

    // callDeviceToken
    suspend fun callDeviceToken(
        commandId: String?,
        params: Map<String, Any?>?,
        callback: (Throwable?) -> Unit
    ) {
        try {
            sendHttpRequest("deviceToken", params)
            callback(null)
        } catch (e: Throwable) {
            KmmParseCloud.printError(e)
            callback(e)
        }
    }

    // callEvent
    suspend fun callEvent(
        commandId: String?,
        params: Map<String, Any?>?,
        callback: (String?, KmmSurveyPack?, Throwable?) -> Unit
    ) {
        try {
            val info =
                parseResultObject(sendHttpRequest("event", params))
            // info is null only when the envelope had no result and its status was not "error",
            // since an error status throws inside parseResultObject.
            if (info != null) {
                val eventName: String? =
                    info["eventName"]?.let { KmmNetworkManager.json.decodeFromJsonElement<String>(it) }
                val surveyPack: KmmSurveyPack? =
                    info["surveyPack"]?.let { KmmNetworkManager.json.decodeFromJsonElement<KmmSurveyPack>(it) }
                // The pack is queued before the callback runs, so the callback can rely on it
                // already being in the in-app queue.
                surveyPack?.let {
                    KmmRemoteAppTestDataManager.addInAppSurveyPackToQueue(it)
                }
                callback(
                    eventName,
                    surveyPack,
                    null
                )
            } else {
                callback(null, null, Throwable("Event calls - no response"))
            }
        } catch (e: Throwable) {
            KmmParseCloud.printError(e)
            callback(
                null,
                null,
                e
            )
        }
    }

    /**
     * Unwraps an array envelope: returns result if present, null if absent without an error
     * status, and throws otherwise.
     */
    @Throws(Throwable::class)
    private fun parseResultArray(result: String?): JsonArray? {
        // A null reply throws here, outside the try, so this message is not replaced by
        // extractErrorMessage.
        result ?: throw Throwable("no result")
        // Every failure inside this try, including the status error thrown below, is replaced by a
        // message re-read from the raw text; for {"status":"error","error":"bad"} the thrown
        // Throwable("bad") is caught and extractErrorMessage again yields "bad".
        try {
            val resultInfo = KmmNetworkManager.json.decodeFromString<AppTestResultJsonArrayResponse>(result)
            resultInfo.result?.let {
                return it
            }
            if (resultInfo.status == "error") {
                throw Throwable(resultInfo.error)
            } else {
                return null
            }
        } catch (e: Throwable) {
            throw Throwable(extractErrorMessage(result))
        }
    }

    // getEventTriggers
    suspend fun callGetEventTriggers(commandId: String?, callback: (List<KmmAppTestEvent>?, Throwable?) -> Unit) {
        try {
            callback(
                callGetEventTriggers(),
                null
            )
        } catch (e: Throwable) {
            KmmParseCloud.printError(e)
            callback(
                null,
                e
            )
        }
    }

    /**
     * Throwing variant used by the callback overload above; it returns null when the envelope has
     * no result, and one element that fails to decode as KmmAppTestEvent fails the whole list.
     */
    suspend fun callGetEventTriggers(): List<KmmAppTestEvent>? {
        val rawResult =
            sendHttpRequest("getEventTriggers")
        val array = parseResultArray(rawResult)
        return array?.let { jsonArray ->
            jsonArray.map { jsonElement -> KmmNetworkManager.json.decodeFromJsonElement<KmmAppTestEvent>(jsonElement) }
        }
    }

    // getInitialSettingInfo
    suspend fun callGetInitialSettingInfo(
        params: Map<String, Any?>?,
        commandId: String?,
        callback: (String?, Throwable?) -> Unit = { _, _ -> }
    ): String? {
        try {
            val result =
                sendHttpRequest("getInitialSettingInfo", params)
            // The message returned by setGetInitialSettingInfo is not checked, so the callback
            // gets the raw text whether or not the auth method could be read from it.
            setGetInitialSettingInfo(result)
            callback(result, null)
            return result
        } catch (e: Throwable) {
            KmmParseCloud.printError(e)
            callback(null, e)
            return null
        }
    }

    // callGetJanusRoomInfo
    suspend fun callGetJanusRoomInfo(commandId: String?, callback: (KmmJanusRoomInfo?, Throwable?) -> Unit) {
        try {
            // Unlike most calls here, this goes through KmmNetworkManager.sdkCall, which decodes
            // the reply straight into KmmJanusRoomInfo; the stored value and the callback value
            // are the same object.
            val info = KmmNetworkManager.sdkCall<KmmJanusRoomInfo>(
                "/getJanusRoomInfo",
                KmmParseCloud.notNullParams(
                    mapOf(
                        "commandID" to commandId,
                        "locale" to KmmIdentityManager.nexon_toy_locale
                    )
                )
            )
            KmmRemoteAppTestDataManager.setJanusRoomInfo(info)
            callback(info, null)
        } catch (e: Throwable) {
            println(e)
            callback(null, e)
        }
    }

    /**
     * Raw-text variant: posts through sendHttpRequest and returns the body without storing it;
     * convertToJanusRoomInfo or setGetJanusRoomInfo can turn that text into stored room info.
     */
    suspend fun callGetJanusRoomInfo(
        commandId: String?,
        params: Map<String, Any?>?,
        callback: (String?, Throwable?) -> Unit
    ) {
        try {
            val result = sendHttpRequest("getJanusRoomInfo", params)
            callback(result, null)
        } catch (e: Throwable) {
            KmmParseCloud.printError(e)
            callback(null, e)
        }
    }

    // callGetSurveyPack
    suspend fun callGetSurveyPack(commandId: String?, callback: (KmmSurveyPack?, Throwable?) -> Unit) {
        try {
            val surveyPack = KmmNetworkManager.sdkCall<KmmSurveyPack>(
                "/getSurveyPack",
                KmmParseCloud.notNullParams(
                    mapOf(
                        "commandID" to commandId,
                        "locale" to KmmIdentityManager.nexon_toy_locale
                    )
                )
            )
            KmmRemoteAppTestDataManager.addInAppSurveyPackToQueue(surveyPack)
            callback(surveyPack, null)
        } catch (e: Throwable) {
            KmmParseCloud.printError(e)
            callback(null, e)
        }
    }

    // callInAppAnswer
    suspend fun callInAppAnswer(commandId: String?, params: Map<String, Any?>?, callback: (Throwable?) -> Unit) {
        try {
            sendHttpRequest("inAppAnswer", params)
            callback(null)
        } catch (e: Throwable) {
            KmmParseCloud.printError(e)
            callback(e)
        }
    }

    // callLog
    suspend fun callLog(params: Map<String, Any?>?) {
        // Suspends until the launched job resumes it; resume is reached after the try/catch on
        // both paths, so the caller is always released even when all retries fail, and errors are
        // only printed.
        suspendCoroutine<Unit> { continuation ->
            KmmNetworkManager.scope.launch {
                @Suppress("UNCHECKED_CAST")
                val paramsMapped = params as Map<String, String>?

                val processOfficial = suspend {
                    // Missing access or device tokens are sent as the literal "none" rather than
                    // leaving the headers out.
                    makeNetworkRequest<AppTestLogAPIResponse>(
                        path = "${KmmRemoteAppTestManager.appTestServerRestAPIEndpoint}/log",
                        method = HttpMethod.Post,
                        paramsMap = paramsMapped,
                        headers = mapOf(
                            "X-SDK-Access-Token" to (KmmRemoteAppTestDataManager.accessToken ?: "none"),
                            "X-SDK-Device-Token" to (KmmRemoteAppTestDataManager.deviceToken ?: "none")
                        )
                    )
                }
                try {
                    val result = retryOnError(process = processOfficial)
                    // Triggers returned by the log endpoint are handed to KmmAppTestEventManager
                    // one at a time; a null list adds nothing.
                    result.eventTriggers?.forEach {
                        KmmAppTestEventManager.addEvent(it)
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
                continuation.resume(Unit)
            }
        }
    }

    suspend fun callLog(
        commandId: String?,
        params: Map<String, Any?>?,
        callback: (Throwable?) -> Unit
    ) {
        try {
            sendHttpRequest("log", params)
            callback(null)
        } catch (e: Throwable) {
            KmmParseCloud.printError(e)
            callback(e)
        }
    }

    // callLogIn
    suspend fun callLogIn(
        commandId: String?,
        params: Map<String, Any?>?,
        callback: (String?, Throwable?) -> Unit
    ) {
        // commandId is dropped and no body is sent.
        callLogIn(params, null, callback)
    }

    /**
     * With a callback, errors go to the callback and "" is returned; without one, the error is
     * rethrown to the caller.
     */
    suspend fun callLogIn(
        params: Map<String, Any?>?,
        body: String?,
        callback: ((String?, Throwable?) -> Unit)? = null
    ): String {
        try {
            val result = sendHttpRequest("login", params, body)
            // Login data is stored before the callback runs, so the callback sees the data manager
            // already set up; setLogin's message is not checked.
            setLogin(result)
            callback?.invoke(result, null)
            KmmAppTestEventManager.setNXLogEvents(result)
            return result
        } catch (e: Throwable) {
            KmmParseCloud.printError(e)
            callback?.invoke(null, e)
            if (callback == null) {
                throw e
            }
            // On a reported failure the log events are reset with null, matching the success path
            // that sets them from the reply.
            KmmAppTestEventManager.setNXLogEvents(null)
            return ""
        }
    }

    // ping
    fun callPing(sid: String): Job {
        // Returns the Job so the caller can join or cancel it; the package-level callPing is named
        // in full because an unqualified call here would resolve to this member.
        return KmmNetworkManager.scope.launch {
            val process = suspend { io.lorralor.sharedmodule.manager.callPing(sid) }
            retryOnError(process = process)
        }
    }

    // QuickFeedback
    suspend fun callQuickFeedback(
        feedback: Feedback,
        commandId: String?,
        callback: () -> Unit = {}
    ) {
        // A missing user code is sent as an empty string, with an empty list; commandId is not
        // used.
        KmmQuickFeedback.postQuickFeedback(
            feedback,
            KmmIdentityManager.getUserCode() ?: "",
            listOf(),
            callback
        )
    }

    // ScreenShotDetail
    suspend fun callScreenShotDetail(
        commandId: String?,
        params: Map<String, Any?>?,
        callback: (Throwable?) -> Unit
    ) {
        try {
            sendHttpRequest("screenShotDetail", params)
            callback(null)
        } catch (e: Throwable) {
            KmmParseCloud.printError(e)
            callback(e)
        }
    }

    /**
     * Object counterpart of parseResultArray with the same rules: {"result":{"a":1}} returns that
     * object, {"status":"ok"} returns null, and a status of "error" throws a message rebuilt by
     * extractErrorMessage.
     */
    @Throws(Throwable::class)
    private fun parseResultObject(result: String?): JsonObject? {
        result ?: throw Throwable("no result")
        try {
            val resultInfo = KmmNetworkManager.json.decodeFromString<AppTestResultJsonObjectResponse>(result)
            resultInfo.result?.let {
                return it
            }
            if (resultInfo.status == "error") {
                throw Throwable(resultInfo.error)
            } else {
                return null
            }
        } catch (e: Throwable) {
            throw Throwable(extractErrorMessage(result))
        }
    }

    /**
     * Tries the three probe types in order and returns from the first that decodes;
     * {"error":"bad"} gives "bad", while non-JSON text fails all three and gives the final
     * fallback string.
     */
    private fun extractErrorMessage(result: String?): String? {
        // A null source throws instead of returning a message, so callers that wrap this in a
        // Throwable get this exception instead.
        result ?: throw Throwable("No Error Message (No Source)")

        try {
            val check = KmmNetworkManager.json.decodeFromString<StringErrorCheck>(result)
            // Can return null when the body decodes but has no error key, and the caller then
            // builds a Throwable with a null message.
            return check.error
        } catch (_: Throwable) {
        }
        try {
            val check = KmmNetworkManager.json.decodeFromString<ServerErrorCheck>(result)
            return check.status.toString()
        } catch (_: Throwable) {
        }
        try {
            val check = KmmNetworkManager.json.decodeFromString<ObjectErrorCheck>(result)
            val message = check.error?.values?.joinToString()
            // Values of the error map are joined with ", "; an empty or blank join falls back to a
            // fixed message.
            return if (!message.isNullOrBlank()) message else "No Error Message(Object)"
        } catch (_: Throwable) {
        }
        return "No Error Message(wrong JSON)"
    }

    /**
     * Throws an Error, not an Exception, when the envelope has no result; parse failures from
     * parseResultObject propagate unchanged.
     */
    fun convertToJanusRoomInfo(result: String?): KmmJanusRoomInfo {
        val info = parseResultObject(result)
        if (info != null) {
            return KmmNetworkManager.json.decodeFromJsonElement<KmmJanusRoomInfo>(info)
        } else {
            throw Error("No result  - GetJanusRoomInfo")
        }
    }

    // sendHttpRequest
    @Throws(ClientRequestException::class, Throwable::class)
    internal suspend fun sendHttpRequest(path: String, params: Map<String, Any?>? = null, body: String? = null): String {
        // Bridges the request into the caller's coroutine. The request runs in
        // KmmNetworkManager.scope, so cancelling the caller does not cancel it. The continuation
        // is resumed exactly once on the UI thread, with either the body text or the server's
        // error text.
        return suspendCoroutine { continuation ->
            println("sendHttpRequest : $path")
            // A client is taken from Platform on every call and used inside the launched
            // coroutine.
            val client = Platform.httpClient()
            KmmNetworkManager.scope.launch {
                try {
                    val response = client.post("${KmmRemoteAppTestManager.appTestServerRestAPIEndpoint}/$path") {
                        // The headers are built from the current user code, read at request time.
                        headers(KmmRemoteAppTestNetworkSendHttpRequestHeaders(KmmIdentityManager.getUserCode()))
                        // Values go into the URL query string through Ktor's parameter, which
                        // skips null values and sends the rest as toString text.
                        params?.forEach { (key, value) -> parameter(key, value) }
                        body?.let { setBody(it) }
                    }
                    // The body is read in the network scope and only the resume step is moved to
                    // the UI thread.
                    Platform.runOnUiThread(KmmRemoteAppTestNetworkSendHttpRequestSuccess(continuation, response.bodyAsText()))
                } catch (e: Throwable) {
                    // Splits the message on the "error":" marker; a message ending in
                    // {"error":"bad token"} yields two parts, the second starting with bad token,
                    // and a null message yields null.
                    val messageParts = e.message?.split("\"error\":\"")?.toTypedArray()
                    Platform.runOnUiThread(KmmRemoteAppTestNetworkSendHttpRequestFailure(messageParts, this, continuation, e))
                }
            }
        }
    }

    /**
     * Returns null on success, or a message when there is no result or parsing fails.
     */
    fun setGetInitialSettingInfo(result: String?): String? {
        try {
            val resultObject = parseResultObject(result)
            if (resultObject != null) {
                // A missing authMethod key leaves the stored method unchanged; any string other
                // than the three listed maps to USER_ID, and a non-string value throws and is
                // returned as the message.
                resultObject["authMethod"]?.let {
                    when (KmmNetworkManager.json.decodeFromJsonElement<String>(it)) {
                        "nexonId" -> KmmRemoteAppTestDataManager.authMethod = KmmAppTestAuthMethod.NEXON_ID
                        "userCode" -> KmmRemoteAppTestDataManager.authMethod = KmmAppTestAuthMethod.USER_CODE
                        "deviceId" -> KmmRemoteAppTestDataManager.authMethod = KmmAppTestAuthMethod.DEVICE_ID
                        else -> KmmRemoteAppTestDataManager.authMethod = KmmAppTestAuthMethod.USER_ID
                    }
                    println("client authMethod set :" + KmmRemoteAppTestDataManager.authMethod)
                }

                return null
            } else {
                return "No error, but No Result - GetInitialSetting"
            }
        } catch (e: Throwable) {
            return e.message ?: "No Error Message 2 - GetInitialSetting"
        }
    }

    fun setGetJanusRoomInfo(result: String?): String? {
        try {
            // Any failure from convertToJanusRoomInfo, including its Error for an empty result,
            // comes back as the returned message, and nothing is stored.
            KmmRemoteAppTestDataManager.setJanusRoomInfo(convertToJanusRoomInfo(result))
            return null
        } catch (e: Throwable) {
            return e.message ?: "No Error Message  - InAppAnswer"
        }
    }

    /**
     * Feeds the sections array of a reply to KmmInAppSurveyManager, returning null on success or a
     * message naming what was missing.
     */
    fun setInAppSections(result: String?): String? {
        try {
            val dataInfo: JsonObject? = parseResultObject(result)
            if (dataInfo != null) {
                // The safe cast gives null when sections is an object or a primitive, which is
                // reported the same as a missing key.
                val sections = dataInfo["sections"] as? JsonArray
                if (sections != null) {
                    KmmInAppSurveyManager.initSurveyData(sections)
                    return null
                } else {
                    return "No Sections found  - InAppSection"
                }
            } else {
                return "No result  - InAppSection"
            }
        } catch (e: Throwable) {
            return e.message ?: "No Error Message  - InAppSection"
        }
    }

    /**
     * The whole result object is handed to initWithLoginResult; null means success and any other
     * value is a message.
     */
    fun setLogin(result: String?): String? {
        try {
            val resultObject = parseResultObject(result)
            if (resultObject != null) {
                KmmRemoteAppTestDataManager.initWithLoginResult(resultObject)
                return null
            } else {
                return "No error, but No Result - login"
            }
        } catch (e: Throwable) {
            return e.message ?: "No Error Message 2 - GetInitialSetting"
        }
    }

    // Retry function
    internal suspend fun <T> retryOnError(
        times: Int = sharedKmmRemoteAppTestExtraData.defaultRetryChance,
        process: suspend () -> T
    ): T {
        // Runs process up to times attempts with no delay between them, returning the first
        // success; with times 3 and failures on the first two, the third result is returned.
        var lastError: Throwable? = null

        repeat(times) {
            try {
                // repeat is inline, so this return leaves retryOnError itself and not just the
                // current attempt.
                return process()
            } catch (e: Throwable) {
                lastError = e
            }
        }

        // If times is zero or less, no attempt runs, lastError stays null and the
        // IllegalStateException is thrown.
        throw lastError ?: IllegalStateException("All tries failed without an exception")
    }
}
