package io.lorralor.sharedmodule.screenShotStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

abstract class DataRollingStore<T>(
    capacity: Int,
    uploadUrlGeneratorPath: String,
    uploadCompletePath: String,
    extension: String,
    uploadBodyConverter: (T) -> Any,
    size: (T) -> Any,
    onRemove: (T, Long) -> Unit = { _, _ -> },
) {
    // Scope independent of any caller, so send returns at once while the upload runs on
    // Dispatchers.Default.
    protected val scope = CoroutineScope(Job() + Dispatchers.Default)
    protected val uploader = AlwaysOnDataUploader<T>(
        capacity, uploadUrlGeneratorPath,
        uploadCompletePath, extension,
        uploadBodyConverter, size, onRemove
    )

    abstract fun add(item: T)

    fun clear() {
        uploader.clear()
    }

    // The caller gets no result or error back from the upload.
    fun send(commandID: String, durationMillis: Long) {
        scope.launch {
            uploader.send(commandID, durationMillis)
        }
    }
}
