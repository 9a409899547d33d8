package io.lorralor.sdk.sectionsurvey.custom

/**
 * Tells the survey cells when the soft keyboard appears or hides; the survey screen reports it.
 */
object MTKKeyboardAppearance {
    private val listeners = mutableListOf<(Boolean) -> Unit>()

    fun addListener(listener: (Boolean) -> Unit) {
        listeners.add(listener)
    }

    fun keyboardAppeared(isAppeared: Boolean) {
        listeners.toList().forEach { it(isAppeared) }
    }
}
