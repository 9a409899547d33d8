/*
 * Resumes a String continuation with an exception, picking the most specific message available.
 */
package io.lorralor.sharedmodule.manager

import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope

/**
 * Resumes the continuation with the server's error text, the exception message or a generic error.
 */
internal class KmmRemoteAppTestNetworkSendHttpRequestFailure(
    private val messageParts: Array<String>?,
    private val scope: CoroutineScope,
    private val continuation: Continuation<String>,
    private val throwable: Throwable
) : () -> Unit {
    override fun invoke() {
        // The server text is used only if the split found a second part longer than five
        // characters; dropLast(3) then removes three trailing characters, so `Bad input"}.`
        // becomes `Bad input`.
        if (messageParts != null && messageParts.size > 1 && messageParts[1].length > 5) {
            continuation.resumeWithException(Throwable(messageParts[1].dropLast(3)))
            return
        }
        // Otherwise the throwable's own message is used, or "Unknown Error" when that is null.
        throwable.message?.let {
            continuation.resumeWithException(Throwable(it))
        } ?: continuation.resumeWithException(Throwable("Unknown Error"))
    }
}
