package io.lorralor.sharedmodule.manager

import kotlin.Result
import kotlin.coroutines.Continuation

import kotlinx.coroutines.CoroutineScope

class SurveyPackFailure(
    private val messageParts : Array<String>?,
    private val scope : CoroutineScope,
    private val continuation : Continuation<Any?>,
    private val e : Throwable
) : Function0<Unit> {

    override fun invoke() {
        // messageParts[1] is the text after the first "error":" marker, with its last three
        // characters dropped. Over five characters leaves at least three.
        if (messageParts != null && (messageParts.size > 1 && messageParts[1].length > 5)) {
            val errorMessage = messageParts[1].dropLast(3)
            continuation.resumeWith(Result.failure(Throwable(errorMessage)))
        }
        else {
            e.message?.let { continuation.resumeWith(Result.failure(Throwable(it))) } ?: continuation.resumeWith(Result.failure(Throwable("Unknown Error")))
        }
    }
}
