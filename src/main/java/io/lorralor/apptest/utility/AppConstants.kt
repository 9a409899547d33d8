/*
 * Shared constants: a log tag, four integer codes and the session log file name.
 */
package io.lorralor.apptest.utility

internal class AppConstants {
    companion object {
        const val LOG_TAG = "lorralor"
        const val FIRST_CODE = 1111
        const val SECOND_CODE = 2222
        const val THIRD_CODE = 3333
        const val FOURTH_CODE = 4444
        const val SESSION_LOG_FILE = "session_log"
    }
}
