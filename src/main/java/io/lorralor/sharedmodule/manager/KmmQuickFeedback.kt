/*
 * Sends quick feedback in two server round trips, with optional file uploads in between.
 * postQuickFeedback first calls getUploadUrls, which asks the server for one upload target per
 * attached file and pairs each target with its file by position. Each pair then goes to
 * KmmS3Uploader, and the collected upload results are posted with the feedback id and user code.
 * Both requests are launched on KmmNetworkManager.scope, build the same identity and platform
 * headers, and hand their outcome back through a suspended continuation resumed via
 * Platform.runOnUiThread. Failures anywhere are printed and swallowed, and onComplete runs in
 * every case.
 */
package io.lorralor.sharedmodule.manager

import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.headers
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.lorralor.sharedmodule.Platform
import io.lorralor.sharedmodule.model.Feedback
import io.lorralor.sharedmodule.model.KmmS3Uploader
import io.lorralor.sharedmodule.model.S3UploadUrl
import io.lorralor.sharedmodule.utils.KmmUtility
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * Holds no state besides the two endpoint paths, which are appended to
 * KmmIdentityManager.serverUrlStr when each request is built.
 */
object KmmQuickFeedback {

    private const val UPLOAD_URLS_PATH = "/quickFeedbackUploadUrls"
    private const val FEEDBACK_PATH = "/quickFeedback"

    // ── 내부: 업로드 URL 획득 ──────────────────────────────────────────────────

    private suspend fun getUploadUrls(
        feedback: Feedback,
        userCode: String,
        files: List<ByteArray>,
    ): List<Pair<S3UploadUrl, ByteArray>> {

        // With no files no request is made, so postQuickFeedback goes straight to the feedback
        // post with an empty upload list.
        if (files.isEmpty()) return emptyList()

        val param = UploadUrlsParam(
            feedback.id,
            userCode,
            files.size,
        )

        // Bridges a request launched on the network scope back into this suspending call; the
        // caller stays suspended until the launched block resumes it once, with either the URL
        // list or an exception. zip pairs URLs and files by index and stops at the shorter list,
        // so if the server returns fewer URLs than files, the extra files are left out.
        return suspendCoroutine<List<S3UploadUrl>> { cont ->
            KmmNetworkManager.scope.launch {
                val client = Platform.httpClient()
                try {
                    val request = HttpStatement(
                        HttpRequestBuilder().apply {
                            url(KmmIdentityManager.serverUrlStr + UPLOAD_URLS_PATH)
                            // Identity values are read at request time; user-code and project-name
                            // are omitted when null, while app-system, app-version and the headers
                            // added by setToySdkHeaders are always appended, followed by every
                            // entry in KmmNetworkManager.customHeaders.
                            val headerUserCode = KmmIdentityManager.getUserCode()
                            headers {
                                if (headerUserCode != null) {
                                    append("user-code", headerUserCode)
                                }
                                val campaignId = KmmIdentityManager.campaignId
                                if (campaignId != null) {
                                    append("project-name", campaignId)
                                }
                                append("app-system", Platform.system)
                                append("app-version", Platform.version)
                                KmmIdentityManager.setToySdkHeaders(this)
                                KmmNetworkManager.customHeaders.forEach { (k, v) ->
                                    append(k, v)
                                }
                            }
                            contentType(ContentType.Application.Json)
                            setBody(param)
                            method = HttpMethod.Post
                        }, client
                    )

                    // The JSON response body is deserialized directly into the list of upload
                    // targets.
                    val uploadUrls: List<S3UploadUrl> = request.execute().body()
                    Platform.runOnUiThread { cont.resume(uploadUrls) }
                } catch (e: Throwable) {
                    e.printStackTrace()
                    // The rethrown message keeps only what follows the first "error":" marker,
                    // minus its last three characters, and only when that tail is longer than five
                    // characters; otherwise the full message is used, or "Unknown Error" when
                    // there is none.
                    val messageParts: Array<String>? =
                        e.message?.split("\"error\":\"")?.toTypedArray()
                    Platform.runOnUiThread {
                        cont.resumeWithException(
                            Throwable(
                                if (messageParts != null && messageParts.count() > 1 && messageParts[1].length > 5)
                                    messageParts[1].dropLast(3)
                                else
                                    e.message ?: "Unknown Error"
                            )
                        )
                    }
                }
            }
        }.zip(files)
    }

    // ── 공개 API: 피드백 전송 ─────────────────────────────────────────────────

    /**
     * 피드백 파일 전송 (S3 업로드 후 피드백 등록)
     *
     * @param feedback 전송할 피드백 모델
     * @param userCode 사용자 코드
     * @param files 첨부 파일 목록 (ByteArray)
     */
    suspend fun postQuickFeedback(
        feedback: Feedback,
        userCode: String,
        files: List<ByteArray>,
        onComplete: () -> Unit = {},
    ) {
        try {
            val urlsAndFiles = getUploadUrls(feedback, userCode, files)
            // Files are uploaded one after another in list order; a throw from any upload skips
            // the feedback post and falls through to the outer catch.
            val completeInfoList = urlsAndFiles.map { (urlInfo, fileData) ->
                KmmS3Uploader.uploadFile(
                    fileData = fileData,
                    s3UploadUrl = urlInfo,
                )
            }

            val postRequest = PostFeedbackRequest(
                feedback.id,
                userCode,
                completeInfoList,
            )

            // Same header set and error handling as in getUploadUrls, posting the feedback id,
            // user code and upload results to the feedback path.
            suspendCoroutine<Unit> { cont ->
                KmmNetworkManager.scope.launch {
                    val client = Platform.httpClient()
                    try {
                        val request = HttpStatement(
                            HttpRequestBuilder().apply {
                                url(KmmIdentityManager.serverUrlStr + FEEDBACK_PATH)
                                val headerUserCode = KmmIdentityManager.getUserCode()
                                headers {
                                    if (headerUserCode != null) {
                                        append("user-code", headerUserCode)
                                    }
                                    val projectName = KmmIdentityManager.campaignId
                                    if (projectName != null) {
                                        append("project-name", projectName)
                                    }
                                    append("app-system", Platform.system)
                                    append("app-version", Platform.version)
                                    KmmIdentityManager.setToySdkHeaders(this)
                                    KmmNetworkManager.customHeaders.forEach { (k, v) ->
                                        append(k, v)
                                    }
                                }
                                contentType(ContentType.Application.Json)
                                setBody(postRequest)
                                method = HttpMethod.Post
                            }, client
                        )
                        // The body is read as Unit, so the response content is not used; only
                        // success or a thrown error matters.
                        val result: Unit = request.execute().body()
                        Platform.runOnUiThread { cont.resume(result) }
                    } catch (e: Throwable) {
                        e.printStackTrace()
                        val messageParts: Array<String>? =
                            e.message?.split("\"error\":\"")?.toTypedArray()
                        Platform.runOnUiThread {
                            cont.resumeWithException(
                                Throwable(
                                    if (messageParts != null && messageParts.count() > 1 && messageParts[1].length > 5)
                                        messageParts[1].dropLast(3)
                                    else
                                        e.message ?: "Unknown Error"
                                )
                            )
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            // Errors from URL retrieval, uploads or the final post are only printed here and never
            // reach the caller.
            e.printStackTrace()
        }
        // Runs after success and failure alike, so it signals that the attempt finished, not that
        // it succeeded.
        onComplete()
    }

    /**
     * Takes untyped items instead of byte arrays and converts them before joining the shared
     * postQuickFeedback path.
     */
    suspend fun postQuickFeedbackFromIOS(
        feedback: Feedback,
        userCode: String,
        items: List<Any>,
        onComplete: () -> Unit = {},
    ) {
        // Items for which KmmUtility.convertToByteArray returns null are dropped without notice,
        // and the feedback is still sent with the remaining files.
        val files: List<ByteArray> = items.mapNotNull { KmmUtility.convertToByteArray(it, 0) }
        postQuickFeedback(feedback, userCode, files, onComplete)
    }
}
