package io.lorralor.sharedmodule.model

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * A game log: its type (key) and its JSON payload; a payload that is no JSON object throws.
 */
class KmmNXLogModel(val key: String, jsonString: String) {
    val data: JsonObject = Json.parseToJsonElement(jsonString).jsonObject
}
