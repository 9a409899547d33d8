package io.lorralor.sharedmodule.screenShotStore

import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.writeFully
import io.ktor.utils.io.writer
import io.lorralor.sharedmodule.utils.KmmUploaderHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import okio.Buffer
import okio.Path.Companion.toPath
import okio.buffer

internal fun String.openReadChannel(): ByteReadChannel {
    val source = KmmUploaderHelper.defaultFileSystem.source(this.toPath()).buffer()
    val buffer = Buffer()
    // A background coroutine copies the file, so the channel returns before reading finishes.
    return CoroutineScope(Job() + Dispatchers.Default).writer(autoFlush = false) {
        while (!source.exhausted()) {
            // Reads up to 1024 bytes; readByteArray then empties the buffer, so each pass writes
            // one chunk.
            val size = source.read(buffer, 1024).toInt()
            val copied = buffer.readByteArray()
            channel.writeFully(copied, 0, size)
        }
        source.close()
    }.channel
}

internal fun String.fileSize(): Long {
    // A size the file system doesn't report counts as 0.
    return KmmUploaderHelper.defaultFileSystem.metadata(this.toPath()).size ?: 0L
}
