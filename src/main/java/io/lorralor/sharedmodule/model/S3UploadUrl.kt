package io.lorralor.sharedmodule.model

import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.HttpHeaders
import io.lorralor.sharedmodule.Platform
import kotlinx.serialization.Serializable

/**
 * Where one file goes: the URL to PUT it to, its upload id and its key.
 */
@Serializable
data class S3UploadUrl(
    val url: String,
    val uploadId: String? = null,
    val key: String? = null
)

/**
 * An uploaded file: its upload id, key and the ETag the upload answered.
 */
@Serializable
data class S3UploadCompleteInfo(
    val uploadId: String? = null,
    val key: String? = null,
    val etag: String
)

/**
 * PUTs bytes to an upload URL and keeps the ETag of the answer.
 */
object KmmS3Uploader {
    suspend fun uploadFile(fileData: ByteArray, s3UploadUrl: S3UploadUrl): S3UploadCompleteInfo {
        val response = Platform.httpClient().put(s3UploadUrl.url) {
            setBody(fileData)
        }
        val etag = response.headers[HttpHeaders.ETag] ?: throw Throwable("No ETag - upload")
        return S3UploadCompleteInfo(s3UploadUrl.uploadId, s3UploadUrl.key, etag)
    }
}
