package io.lorralor.apptest

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import io.lorralor.apptest.utility.SessionManager
import java.lang.ref.WeakReference

/**
 * Follows the app's activities: keeps the resumed one for ActivityProvider, resumes the app-test
 * session when an activity comes to the front and ends it when the activity leaves.
 */
internal object MTKApplicationTracker : Application.ActivityLifecycleCallbacks {
    private var application: Application? = null
    private var currentActivity: WeakReference<Activity>? = null

    fun getCurrentActivity(): Activity? = currentActivity?.get()

    /** Registers once, from the context the SDK's init gets; the activity it is starts a session. */
    fun register(context: Any?) {
        val app = (context as? Context)?.applicationContext as? Application ?: return
        if (application !== app) {
            application = app
            app.registerActivityLifecycleCallbacks(this)
            ActivityProvider.setProvider { getCurrentActivity() }
        }
        (context as? Activity)?.let { currentActivity = WeakReference(it) }
        SessionManager.startSession()
    }

    override fun onActivityResumed(activity: Activity) {
        currentActivity = WeakReference(activity)
        SessionManager.resumeSession()
    }

    override fun onActivityPaused(activity: Activity) {
        SessionManager.endSession()
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (getCurrentActivity() === activity) currentActivity = null
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
