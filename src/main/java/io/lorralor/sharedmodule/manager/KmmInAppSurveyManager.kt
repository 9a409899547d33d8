package io.lorralor.sharedmodule.manager

import kotlinx.serialization.json.JsonArray

/**
 * The sections of the in-app survey the server sent last.
 */
object KmmInAppSurveyManager {
    var sections: JsonArray = JsonArray(emptyList())
        private set

    fun initSurveyData(sections: JsonArray) {
        this.sections = sections
    }
}
