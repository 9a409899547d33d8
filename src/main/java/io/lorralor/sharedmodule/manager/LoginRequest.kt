package io.lorralor.sharedmodule.manager

import kotlinx.serialization.Serializable

/**
 * The Toy login body: which SDK features the game turned on, its OS and locale.
 */
@Serializable
internal data class LoginRequest(
    val streamingEnabled: Boolean,
    val inAppSurveyEnabled: Boolean,
    val continuousScreenCaptureEnabled: Boolean,
    val alwaysOnRecording: Boolean,
    val osType: String,
    val locale: String
)
