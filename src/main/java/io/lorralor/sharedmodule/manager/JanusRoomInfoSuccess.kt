/*
 * When invoked, it resumes the stored continuation successfully with the stored value; the request
 * runs it on the UI thread.
 */
package io.lorralor.sharedmodule.manager

import kotlin.Result
import kotlin.coroutines.Continuation

class JanusRoomInfoSuccess(
    private val continuation : Continuation<Any?>,
    private val value : Any
) : Function0<Unit> {

    override fun invoke() {
        continuation.resumeWith(Result.success(value))
    }
}
