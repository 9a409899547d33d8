package io.lorralor.sharedmodule.manager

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

    fun printError(e: Throwable) {
        println("error: ${e.message}")
    }
}
