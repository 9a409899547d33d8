/*
 * Serializable attached-media record; every field defaults to null, so missing keys still decode.
 */
package io.lorralor.sharedmodule.model

import kotlinx.serialization.Serializable

@Serializable
data class _AttachedMedia (
    val objectId : String? = null,
    val url : String? = null,
    val thumbUrl : String? = null,
    val type : String? = null,
    val size : List<Int>? = null
)
