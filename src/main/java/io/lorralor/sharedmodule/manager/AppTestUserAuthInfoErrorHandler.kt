/*
 * Error handler for a Throwable that ignores it, so invoking it has no effect.
 */
package io.lorralor.sharedmodule.manager

internal object AppTestUserAuthInfoErrorHandler : (Throwable) -> Unit {
    override fun invoke(e: Throwable) {
    }
}
