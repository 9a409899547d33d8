/*
 * Serializable test event that matches a log entry when the entry's key equals the stored type
 * name and every filter condition passes on the entry's data.
 */
package io.lorralor.sharedmodule.model

import kotlinx.serialization.Serializable

@Serializable
data class KmmAppTestEvent(val id: String = "",
                           val eventName: String = "",
                           val eventType: AppTestEventType = AppTestEventType.BOOKMARK,
                           val surveyPack: KmmSurveyPack? = null,
                           val surveyType: AppTestSurveyType = AppTestSurveyType.NONE,
                           private val nxlogTypeName: String = "",
                           private val condition: List<KmmCommandFilterCondition> = listOf()) {
    /**
     * Empty when no survey pack is attached.
     */
    val surveyPackId = surveyPack?.objectId ?: ""
    fun isSatisfied(nxLog: KmmNXLogModel): Boolean {
        val key = nxLog.key
        val content = nxLog.data
        if (key != nxlogTypeName) return false
        // Any failure while evaluating a condition counts as not satisfied.
        try {
            for (item in condition) {
                // A failed condition throws so it ends in the same catch as errors; an empty
                // condition list returns true.
                if (!item.isSatisfied(content)) throw(Exception())
            }
            return true
        } catch (e: Throwable) { }
        return false
    }
}
