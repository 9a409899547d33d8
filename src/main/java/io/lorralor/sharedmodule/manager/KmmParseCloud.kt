package io.lorralor.sharedmodule.manager

import io.lorralor.sharedmodule.model.KmmSurveyPackCompletion

/**
 * Helpers the cloud calls share: parameter maps without nulls, and error printing.
 */
object KmmParseCloud {
    fun notNullParams(params: Map<String, Any?>): Map<String, Any> {
        return params.filterValues { it != null }.mapValues { it.value!! }
    }

    fun mapOfNotNull(vararg pairs: Pair<String, Any?>): Map<String, Any> {
        return notNullParams(mapOf(*pairs))
    }

    /** The participant's progress in the pack, as the server keeps it. */
    suspend fun getSurveyPackCompletionObjectWithParticipant(surveyPackId: String?, participantId: String): KmmSurveyPackCompletion? {
        return KmmNetworkManager.sdkCall("/getSurveyPackCompletion", mapOfNotNull("surveyPackId" to surveyPackId, "participantId" to participantId))
    }

    fun printError(e: Throwable) {
        println("error: ${e.message}")
    }
}
