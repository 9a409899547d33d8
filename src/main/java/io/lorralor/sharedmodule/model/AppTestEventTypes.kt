package io.lorralor.sharedmodule.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * What an app-test event trigger does when its log arrives.
 */
@Serializable
enum class AppTestEventType {
    @SerialName("bookmark") BOOKMARK,
    @SerialName("survey") SURVEY,
    @SerialName("capture") CAPTURE
}

/**
 * The kind of survey an event trigger opens.
 */
@Serializable
enum class AppTestSurveyType {
    @SerialName("none") NONE,
    @SerialName("inApp") IN_APP,
    @SerialName("link") LINK
}
