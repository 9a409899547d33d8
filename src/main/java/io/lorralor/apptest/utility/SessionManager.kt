/*
 * Keeps a session ID, start time and last-activity time in seconds, persisted through
 * PreferenceStore, and pings the server on a repeating timer while the session runs. Starting or
 * resuming schedules the timer, ending cancels it and tries a final ping, and more than ten
 * minutes without recorded activity counts as expired.
 */
package io.lorralor.apptest.utility

import io.lorralor.sharedmodule.manager.KmmIdentityManager
import io.lorralor.sharedmodule.manager.KmmRemoteAppTestDataManager
import io.lorralor.sharedmodule.manager.KmmRemoteAppTestNetwork
import io.lorralor.sharedmodule.utils.KmmCommonUtil
import java.util.Date

object SessionManager {

    private const val pingTimerTag = "PING_TIMER"
    private const val pingIntervalMillis: Long = 60_000
    private const val sessionTimeoutSeconds: Long = 10 * 60

    /**
     * The random default is generated once when this object initializes; the first read with no
     * stored ID persists it.
     */
    var sessionId: String by PreferenceStore.preference("SESSION_ID", KmmCommonUtil.generateRandomString(12))
        private set
    private var sessionStartTime: Long by PreferenceStore.preference("SESSION_START_TIME", nowSeconds())
    private var sessionEndTime: Long by PreferenceStore.preference("SESSION_END_TIME", nowSeconds())

    private fun nowSeconds(): Long {
        return Date().time / 1000
    }

    fun startSession() {
        sessionId = KmmCommonUtil.generateRandomString(12)
        sessionStartTime = nowSeconds()
        sessionEndTime = nowSeconds()
        startPingTimer()
    }

    fun isSessionExpired(): Boolean {
        val now = nowSeconds()
        // With sessionEndTime 1000, now 1601 gives 601 > 600, so expired; exactly 600 is not.
        return now - sessionEndTime > sessionTimeoutSeconds
    }

    fun endSession() {
        sessionEndTime = nowSeconds()
        TaskScheduler.cancel(pingTimerTag)
        sendPingIfDue()
    }

    fun resumeSession() {
        startPingTimer()

        if (KmmRemoteAppTestDataManager.isLoggedIn() || KmmIdentityManager.hasAuth()) {
            val now = nowSeconds()

            // Checked before sessionEndTime is overwritten below, since the check reads it.
            if (isSessionExpired()) {
                sessionId = KmmCommonUtil.generateRandomString(12)
                sessionStartTime = now
            }

            sessionEndTime = now
        }
    }

    // Pings only once the session has been running for at least a minute
    private fun sendPingIfDue() {
        if (!KmmRemoteAppTestDataManager.isLoggedIn()) return
        val now = nowSeconds()
        // Compares seconds, so a session started 59 seconds ago sends no ping.
        if (now - sessionStartTime < 60) return
        KmmRemoteAppTestNetwork.callPing(sessionId)
    }

    private fun startPingTimer() {
        TaskScheduler.schedule(pingTimerTag, pingIntervalMillis, pingIntervalMillis) {
            sendPingIfDue()
        }

    }

    fun recordActivity() {
        sessionEndTime = nowSeconds()
    }
}
