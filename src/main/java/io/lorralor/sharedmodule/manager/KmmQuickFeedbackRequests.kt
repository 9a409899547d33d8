package io.lorralor.sharedmodule.manager

import io.lorralor.sharedmodule.model.S3UploadCompleteInfo
import kotlinx.serialization.Serializable

/**
 * Asks for one upload URL per file of a quick feedback.
 */
@Serializable
internal data class UploadUrlsParam(
    val feedbackId: String,
    val userCode: String,
    val fileCount: Int
)

/**
 * Registers a quick feedback with the files uploaded for it.
 */
@Serializable
internal data class PostFeedbackRequest(
    val feedbackId: String,
    val userCode: String,
    val uploadInfoList: List<S3UploadCompleteInfo>
)
