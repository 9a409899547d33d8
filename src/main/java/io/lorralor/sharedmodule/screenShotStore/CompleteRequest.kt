package io.lorralor.sharedmodule.screenShotStore

import io.lorralor.sharedmodule.model.S3UploadCompleteInfo
import kotlinx.serialization.Serializable

/**
 * Serializable pairing of a command ID with its per-upload completion entries.
 */
@Serializable
internal data class CompleteRequest(
    val commandID: String,
    val uploadInfoList: List<S3UploadCompleteInfo>,
)
