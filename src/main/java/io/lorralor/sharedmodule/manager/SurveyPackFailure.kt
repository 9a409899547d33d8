package io.lorralor.sharedmodule.manager

import kotlin.Result
import kotlin.coroutines.Continuation

import kotlinx.coroutines.CoroutineScope

class SurveyPackFailure(
    private val ss : Array<String>?,
    private val scope : CoroutineScope,
    private val continuation : Continuation<Any?>,
    private val e : Throwable
) : Function0<Unit> {

    override fun invoke() {
        // ss[1] is the text after the first "error":" marker, with its last three characters
        // dropped. Over five characters leaves at least three.
        if (ss != null && (ss.size > 1 && ss[1].length > 5)) {
            val errorCode = ss[1].dropLast(3)
            continuation.resumeWith(Result.failure(Throwable(errorCode)))
        }
        else {
            e.message?.let { continuation.resumeWith(Result.failure(Throwable(it))) } ?: continuation.resumeWith(Result.failure(Throwable("Unknown Error")))
        }
    }
}
