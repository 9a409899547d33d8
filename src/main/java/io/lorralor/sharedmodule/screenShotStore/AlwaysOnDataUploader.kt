package io.lorralor.sharedmodule.screenShotStore

import io.ktor.client.call.body
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.lorralor.sharedmodule.Platform
import kotlinx.datetime.Clock
import io.lorralor.sharedmodule.manager.KmmIdentityManager
import io.lorralor.sharedmodule.manager.KmmNetworkManager
import io.lorralor.sharedmodule.model.S3UploadCompleteInfo
import io.lorralor.sharedmodule.model.S3UploadUrl
import io.lorralor.sharedmodule.utils.KmmUtility
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * Keeps recent items of type T in a bounded queue and, on request, uploads those from a recent
 * time window through server-issued upload URLs, then reports the uploads as complete.
 */
class AlwaysOnDataUploader<T>(
    capacity: Int,
    private val uploadUrlGeneratorPath: String,
    private val uploadCompletePath: String,
    private val extension: String,
    private val uploadBodyConverter: T.() -> Any,
    private val size: T.() -> Any,
    private val onRemove: T.(Long) -> Unit = {},
) {

    // Entries the queue hands to this callback are reported through onRemove with their stored
    // timestamp.
    private val dataStore = FixedSizeQueue<AlwaysOnData<T>>(capacity) {
        notifyRemoved(it)
    }

    private fun notifyRemoved(data: AlwaysOnData<T>) {
        // notify
        onRemove
            .invoke(
                data.data,
                data.ts,
            )
    }

    fun add(o: T?) {
        // Null input is ignored and no timestamp is recorded.
        if (o == null)
            return

        // store data locally only
        dataStore.add(
            AlwaysOnData(
                data = o,
                ts = Clock.System.now().toEpochMilliseconds(),
            )
        )
    }

    // Every entry is reported through onRemove before the queue is emptied.
    fun clear() {
        dataStore.list.forEach {
            notifyRemoved(it)
        }
        dataStore.clear()
    }

    suspend fun send(commandID: String, durationMillis: Long) {
        // Without all three identity values nothing is sent and the queue is left unchanged.
        if (!hasIdentity())
            return

        // send data for the period
        val from = Clock.System.now().toEpochMilliseconds() - durationMillis
        // Keeps entries no older than the window, e.g. now 10000 and durationMillis 3000 keep ts
        // >= 7000. Sent entries stay in the queue.
        val targets = dataStore
            .list
            .filter {
                it.ts >= from
            }

        // Any failure, including an empty window, a missing ETag or a server error, ends in the
        // catch below and skips the completion request.
        try {
            // Files are uploaded one after another, and the completion request is made only after
            // all of them succeed.
            val allCompleteInfo = getUploadInfoList(commandID, targets)
                .map { (uploadInfo, data) ->
                    uploadFile(uploadInfo, data)
                }

            // upload complete
            val request = CompleteRequest(commandID, allCompleteInfo)
            // Bridges the launched request back into this suspend call. An exception resumed here
            // is thrown from suspendCoroutine and caught by the outer catch.
            suspendCoroutine<Any> { continuation ->
                KmmNetworkManager.scope.launch {
                    val client = Platform.httpClient()
                    try {
                        val response = client.post(
                            block = {
                                url(KmmIdentityManager.serverUrlStr + uploadCompletePath)
                                val userCode = KmmIdentityManager.getUserCode()
                                headers {
                                    if (userCode != null)
                                        append("user-code", userCode)
                                    KmmIdentityManager.campaignId?.let {
                                        append("project-name", it)
                                    }
                                    append("app-system", Platform.system)
                                    append("app-version", Platform.version)
                                    KmmIdentityManager.setToySdkHeaders(this)
                                    for (item in KmmNetworkManager.customHeaders) {
                                        append(item.key, item.value)
                                    }
                                }
                                contentType(ContentType.Application.Json)
                                setBody(request)
                            },
                        )
                        val result = response.call.body<Any>()
                        Platform.runOnUiThread {
                            continuation.resume(result)
                        }
                    } catch (e: Throwable) {
                        e.printStackTrace()
                        // Uses the text after the first "error":" marker, minus its last 3
                        // characters, when it is longer than 5 characters. Otherwise the full
                        // message or "Unknown Error" is used.
                        val msg = e.message
                                ?.split("\"error\":\"")
                                ?.getOrNull(1)
                                ?.takeIf { it.length > 5 }
                        Platform.runOnUiThread {
                            if (msg != null) {
                                continuation.resumeWithException(Throwable(msg.dropLast(3)))
                            } else {
                                continuation.resumeWithException(Throwable(e.message ?: "Unknown Error"))
                            }
                        }
                    }
                }
            }
            KmmUtility.printLog("Send AlwaysOnDataUpload end")
            KmmIdentityManager.printToyDebugMessage("lorralor: Successfully sent all AlwaysOnDataUpload")

        } catch (e: Throwable) {
            KmmUtility.printLog("Send AlwaysOnDataUpload fail")
            KmmIdentityManager.printToyDebugMessage("lorralor: Failed sending AlwaysOnDataUpload - $e")
            KmmUtility.printLog(e.toString())
        }
    }

    private fun hasIdentity(): Boolean {
        return (KmmIdentityManager.nexon_np_token != null) && (KmmIdentityManager.nexon_guid != null) && (KmmIdentityManager.nexon_service_id != null)
    }

    private suspend fun getUploadInfoList(
        commandID: String,
        targets: List<AlwaysOnData<T>>
    ): List<Pair<S3UploadUrl, T>> {
        // first() and last() throw on an empty list, so an empty window ends in the caller's
        // catch.
        KmmUtility.printLog(
            "${targets.first().ts} ~ ${targets.last().ts} " +
                    "(${targets.size} files)"
        )
        // Each file is named by its timestamp plus the extension, e.g. ts 1000 with ".png" gives
        // "1000.png".
        val path = UploadFilePath(
            commandID,
            targets.map {
                "${it.ts}$extension"
            }.toMutableList(),
        )
        // request upload url from server
        val uploadInfoList = suspendCoroutine<List<S3UploadUrl>> { continuation ->
            KmmNetworkManager.scope.launch {
                val client = Platform.httpClient()
                try {
                    val response = client.post(
                        block = {
                            url(KmmIdentityManager.serverUrlStr + uploadUrlGeneratorPath)
                            val userCode = KmmIdentityManager.getUserCode()
                            headers {
                                if (userCode != null)
                                    append("user-code", userCode)

                                KmmIdentityManager.campaignId?.let {
                                    append("project-name", it)
                                }
                                append("app-system", Platform.system)
                                append("app-version", Platform.version)
                                KmmIdentityManager.setToySdkHeaders(this)
                                for (item in KmmNetworkManager.customHeaders) {
                                    append(item.key, item.value)
                                }
                            }
                            contentType(ContentType.Application.Json)
                            setBody(path)
                        },
                    )
                    @Suppress("BlockingMethodInNonBlockingContext")
                    val result = response.call.body<List<S3UploadUrl>>()
                    Platform.runOnUiThread {
                        continuation.resume(result)
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                    val msg = e.message
                        ?.split("\"error\":\"")
                        ?.getOrNull(1)
                        ?.takeIf { it.length > 5 }
                    Platform.runOnUiThread {
                        if (msg != null) {
                            continuation.resumeWithException(Throwable(msg.dropLast(3)))
                        } else {
                            continuation.resumeWithException(Throwable(e.message ?: "Unknown Error"))
                        }
                    }
                }
            }
        }
        // URLs are paired with items by position, so the server's list must follow the order of
        // the file names. Extra items on either side are dropped by zip.
        return uploadInfoList.zip(targets.map { it.data })
    }

    private suspend fun uploadFile(
        uploadInfo: S3UploadUrl,
        data: T
    ): S3UploadCompleteInfo {
        val httpRequest = uploadBodyConverter.invoke(data)
        // The size value is sent as its string form in the Content-Length header.
        val dataSize = size.invoke(data).toString()

        // upload data file
        KmmIdentityManager.printToyDebugMessage("uploadFile ${uploadInfo.url}")
        val client = Platform.httpClient()
        @Suppress("BlockingMethodInNonBlockingContext")
        val etag = client
            .put(
                block = {
                    url(uploadInfo.url)
                    setBody(httpRequest)
                    headers {
                        append(HttpHeaders.ContentLength, dataSize)
                    }
                },
            )
            .headers[HttpHeaders.ETag]!!
        // uploadId and key are passed through unchanged alongside the returned ETag.
        return S3UploadCompleteInfo(
            uploadId = uploadInfo.uploadId,
            key = uploadInfo.key,
            etag = etag,
        )
    }

}
