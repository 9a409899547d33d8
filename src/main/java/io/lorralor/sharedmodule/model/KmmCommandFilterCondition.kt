package io.lorralor.sharedmodule.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * One condition on a log's payload: the value under key compared with value by operator
 * ("==", "!=", ">", ">=", "<", "<=", "contains"); numbers compare as numbers. A missing key fails.
 */
@Serializable
data class KmmCommandFilterCondition(
    val key: String = "",
    val operator: String = "==",
    val value: String = ""
) {
    fun isSatisfied(data: JsonObject): Boolean {
        val actual = (data[key] as? JsonPrimitive)?.content ?: return false
        val a = actual.toDoubleOrNull()
        val b = value.toDoubleOrNull()
        val order = if (a != null && b != null) a.compareTo(b) else actual.compareTo(value)
        return when (operator) {
            "==" -> order == 0
            "!=" -> order != 0
            ">" -> order > 0
            ">=" -> order >= 0
            "<" -> order < 0
            "<=" -> order <= 0
            "contains" -> actual.contains(value)
            else -> false
        }
    }
}
