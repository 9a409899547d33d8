/*
 * Callable taking a path and a Throwable that ignores both when invoked.
 */
package io.lorralor.sharedmodule.manager

internal object InitialSettingInfoErrorHandler : (String, Throwable) -> Unit {
    override fun invoke(path: String, e: Throwable) {
    }
}
