package io.lorralor.sharedmodule.model

import kotlinx.serialization.Serializable

/**
 * A server error answer, {"code":141,"error":"..."}.
 */
@Serializable
data class _ParseError(
    val code: Int = 400,
    val error: String? = null
)
