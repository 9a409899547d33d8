/*
 * Holds a response body and, when run, resumes the waiting String continuation successfully with
 * that body.
 */
package io.lorralor.sharedmodule.manager

import kotlin.coroutines.Continuation

/**
 * Resumes the continuation with the response body.
 */
internal class KmmRemoteAppTestNetworkSendHttpRequestSuccess(
    private val continuation: Continuation<String>,
    private val resultBody: String
) : () -> Unit {
    override fun invoke() {
        continuation.resumeWith(Result.success(resultBody))
    }
}
