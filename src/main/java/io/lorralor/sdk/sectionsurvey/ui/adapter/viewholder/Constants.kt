package io.lorralor.sdk.sectionsurvey.ui.adapter.viewholder

/**
 * Names and state the survey rows share.
 */
object Constants {
    const val DIR_NAME_VOICES = "Voices"

    /** Hash code of the survey screen in front; a row's alert shows only on that screen. */
    var CURRENT_CONTEXT_HASH_CODE = 0
}
