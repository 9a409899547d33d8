package io.lorralor.sharedmodule.model

import kotlinx.serialization.Serializable

/**
 * A server date, {"__type":"Date","iso":"2024-01-02T03:04:05.000Z"}; epoch is its time in
 * seconds, null when iso is missing or no ISO instant.
 */
@Serializable
data class KmmParseDate(val iso: String? = null) {
    val epoch: Long?
        get() = iso?.let { runCatching { java.time.Instant.parse(it).epochSecond }.getOrNull() }
}
