package io.lorralor.sharedmodule.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * A cloud function's answer, {"result":{...}}.
 */
@Serializable
data class ParseCloudCallObjectResponse(val result: JsonObject? = null)
