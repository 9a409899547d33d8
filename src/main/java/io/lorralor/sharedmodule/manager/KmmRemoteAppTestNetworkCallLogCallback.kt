/*
 * Adapts a completion callback that always resumes the continuation with Unit, ignoring any
 * throwable it is passed.
 */
package io.lorralor.sharedmodule.manager

import kotlin.coroutines.Continuation

internal class KmmRemoteAppTestNetworkCallLogCallback(
    private val continuation: Continuation<Unit>
) : (Throwable?) -> Unit {
    override fun invoke(throwable: Throwable?) {
        continuation.resumeWith(Result.success(Unit))
    }
}
