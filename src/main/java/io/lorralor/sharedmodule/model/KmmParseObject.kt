package io.lorralor.sharedmodule.model

import kotlinx.serialization.Serializable

/**
 * A stored server object: its id and when it was made and last changed.
 */
@Serializable
open class KmmParseObject {
    var objectId: String? = null
    var createdAt: String? = null
    var updatedAt: String? = null
}
