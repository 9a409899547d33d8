package io.lorralor.sharedmodule.screenShotStore

/**
 * One kept item and when it was added, in epoch milliseconds.
 */
internal data class AlwaysOnData<T>(
    val data: T,
    val ts: Long,
)
