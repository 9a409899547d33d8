package io.lorralor.sharedmodule.screenShotStore

import io.lorralor.sharedmodule.utils.KmmUtility

interface ScreenShotStore {
    companion object {
        private val dataStore: DataRollingStore<ByteArray> =
            object : DataRollingStore<ByteArray>(
                30, "/screenCapture/getUploadUrls", "/screenCapture/complete", ".jpeg",
                { data: ByteArray -> data }, { data: ByteArray -> data.size },
            ) {
                // Every frame goes straight to the uploader as raw bytes.
                override fun add(item: ByteArray) {
                    uploader.add(item)
                }
            }

        /**
         * Java callers also get add(value) with quality 0; values the converter cannot turn into
         * bytes are skipped.
         */
        @JvmOverloads
        fun add(value: Any?, quality: Int = 0) {
            if(value == null) return
            val byteArray = KmmUtility.convertToByteArray(value, quality)
            if(byteArray != null) {
                dataStore.add(byteArray)
            }
        }

        fun clear() {
            dataStore.clear()
        }

        fun send(commandID: String, durationSeconds: Long) {
            // The store takes its window in milliseconds.
            dataStore.send(commandID, durationSeconds * 1000)
        }
    }
}
