package io.lorralor.sharedmodule.manager

import io.lorralor.sharedmodule.datetime.Clock
import io.lorralor.sharedmodule.model.KmmSurveyPack
import io.lorralor.sharedmodule.model.KmmSurveySection
import io.lorralor.sharedmodule.model._AutocompleteOptionsContent

/**
 * The survey being taken: the section shown, its objects (questions among them) and whether
 * unanswered questions are being marked.
 */
object KmmSurveyDataManager {
    var section: KmmSurveySection? = null
    var dataObjects: List<Any>? = null
    var isInvalidQuestionCheckMode = false

    /** A pack is expired once its end time has passed; a pack with no end never expires. */
    fun checkSurveyExpired(surveyPack: KmmSurveyPack): Boolean {
        val end = surveyPack.endAvailable?.epoch ?: return false
        return end < Clock.System.now().epochSeconds
    }

    /** An answer picked from a dropdown is the option's JSON; its key is kept. Typed text stays. */
    fun getKeyOnlyValueFromAutocompleteAnswer(answer: String): String {
        return try {
            KmmNetworkManager.json.decodeFromString(_AutocompleteOptionsContent.serializer(), answer).key
        } catch (e: Throwable) {
            answer
        }
    }
}
