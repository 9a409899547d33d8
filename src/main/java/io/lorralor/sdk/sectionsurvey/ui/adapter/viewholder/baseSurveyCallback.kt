package io.lorralor.sdk.sectionsurvey.ui.adapter.viewholder

/**
 * Callbacks the survey screen gives its rows.
 */
interface baseSurveyCallback {
    /** The outcome of a runtime permission request. */
    interface onRequestPermissionsListener {
        fun onPermissionGranted(permissions: Array<out String>)
        fun onPermissionDenied(permissions: Array<out String>)
        fun onPermissionPreviouslyDenied()
        fun onPermissionDisabled()
        fun onPermissionRequested(permissions: Array<out String>)
    }
}
