package io.lorralor.sharedmodule.screenShotStore

import io.lorralor.sharedmodule.utils.KmmUploaderHelper
import io.lorralor.sharedmodule.utils.KmmUtility
import okio.Path.Companion.toPath

interface RecordingStore {
    /**
     * Keeps up to 30 recording file paths; onRemove deletes the dropped path's file.
     */
    companion object : DataRollingStore<String>(
        capacity = 30, uploadUrlGeneratorPath = "/alwaysOnRecording/getUploadUrls",
        uploadCompletePath = "/alwaysOnRecording/complete", extension = ".mp4",
        uploadBodyConverter = { it.openReadChannel() }, size = { it.fileSize() },
        onRemove = { filePath, _ ->
            try {
                // A failed delete is only logged, so removal never throws.
                KmmUploaderHelper.defaultFileSystem.delete(filePath.toPath())
            } catch (e: Throwable) {
                KmmUtility.printLog(e.toString())
            }
        }
    ) {
        override fun add(item: String) {
            // Empty paths are ignored.
            if (item.isEmpty()) {
                return
            }

            uploader.add(item)
        }
    }
}
