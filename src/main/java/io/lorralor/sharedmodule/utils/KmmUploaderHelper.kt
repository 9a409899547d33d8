package io.lorralor.sharedmodule.utils

import okio.FileSystem

/**
 * The file system the uploaders read recordings from and delete them in: the device's own.
 */
object KmmUploaderHelper {
    val defaultFileSystem: FileSystem = FileSystem.SYSTEM
}
