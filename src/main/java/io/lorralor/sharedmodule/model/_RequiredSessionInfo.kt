/*
 * Holds session timing requirements as a kotlinx-serializable value, and every property has a
 * default.
 */
package io.lorralor.sharedmodule.model

import kotlinx.serialization.Serializable

/**
 * When decoding, any missing key takes its default: zero for the times, null for the strings and
 * the list.
 */
@Serializable
data class _RequiredSessionInfo(
    val startTime: Long = 0,
    val endTime: Long = 0,
    val sessionCheckType: String? = null,
    val requireTotalTime: String? = null,
    val requiredDailyTime: List<Map<String, String>>? = null
)
