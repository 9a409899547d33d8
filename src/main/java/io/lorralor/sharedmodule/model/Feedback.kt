package io.lorralor.sharedmodule.model

import kotlinx.serialization.Serializable

/**
 * A quick feedback the player sends; its files go up under its id.
 */
@Serializable
data class Feedback(val id: String)
