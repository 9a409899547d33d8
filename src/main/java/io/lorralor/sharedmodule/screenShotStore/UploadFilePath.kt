package io.lorralor.sharedmodule.screenShotStore

import kotlinx.serialization.Serializable

/**
 * Property names become the serialized keys, so renaming one changes the payload.
 */
@Serializable
internal data class UploadFilePath(
    val commandID: String,
    val fileList: MutableList<String>,
)
