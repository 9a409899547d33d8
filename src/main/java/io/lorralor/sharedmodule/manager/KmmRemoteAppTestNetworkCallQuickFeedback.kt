/*
 * Provides a () -> Unit object that does nothing when invoked.
 */
package io.lorralor.sharedmodule.manager

internal object KmmRemoteAppTestNetworkCallQuickFeedback : () -> Unit {
    override fun invoke() {
        // No-op callback.
    }
}
