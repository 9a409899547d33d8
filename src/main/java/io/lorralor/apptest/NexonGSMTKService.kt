/*
 * Runs a foreground service with an ongoing notification while streaming is active, and ties its
 * lifetime to two caller callbacks. The companion's start stores the callbacks and launches the
 * service from the current activity. onCreate then posts the notification, enters the foreground
 * and invokes the start callback. The companion's running flag is shared by start, stop and
 * onDestroy, so a second start is ignored until the service is destroyed.
 */
package io.lorralor.apptest

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.graphics.drawable.toBitmap
import io.lorralor.sharedmodule.R

internal class NexonGSMTKService : Service() {
    companion object {
        private const val CHANNEL_ID = "NexonGSMTK_service_channel"
        /**
         * Set true only once an activity is available to launch the service, and cleared only in
         * onDestroy, so start is still ignored between stop and destruction.
         */
        private var running = false
        private var onStopCallback: () -> Unit = {}
        private var onStartCallback: () -> Unit = {}

        /**
         * The callbacks are overwritten before the activity check. With no current activity the
         * service is not launched and running stays false.
         */
        internal fun start(startStreaming: () -> Unit, onStop: () -> Unit) {
            if (running) {
                return
            }
            onStopCallback = onStop
            onStartCallback = startStreaming

            MTKApplicationTracker.getCurrentActivity()?.let {
                running = true
                val intent = Intent(it, NexonGSMTKService::class.java)
                // From Android O a service started this way must call startForeground soon after,
                // which onCreate does.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    it.startForegroundService(intent)
                } else {
                    it.startService(intent)
                }
            }
        }

        fun stop() {
            if (!running) {
                return
            }

            // The callback runs here and is then replaced with an empty one, so the onDestroy that
            // follows does not run it again.
            onStopCallback.invoke()
            onStopCallback = {}

            MTKApplicationTracker.getCurrentActivity()?.let {
                val intent = Intent(it, NexonGSMTKService::class.java)
                // Errors are ignored here; running is reset only when onDestroy runs.
                try {
                    it.stopService(intent)
                } catch (e : Throwable) {

                }
            }
        }
    }

    private fun buildNotification(): android.app.Notification {
        val icon = packageManager.getApplicationIcon(applicationContext.packageName)
        val smallIcon = R.drawable.ic_small_push_nexon

        val appName = applicationContext?.applicationInfo?.loadLabel(packageManager)?.toString() ?: getString(R.string.patcher_text_apptest)
        val builder = createNotificationBuilder()
        builder
            .setLargeIcon(icon.toBitmap())
            .setSmallIcon(smallIcon)
            .setContentTitle(appName)
            .setContentText(getString(R.string.patcher_msg_short_resume_app_test))
            .setStyle(NotificationCompat.BigTextStyle().bigText(getString(R.string.patcher_msg_long_resume_app_test)))
            .setOngoing(true)

        return builder.build()
    }

    /**
     * Only Android O and later need a channel for notifications.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            val notificationChannel =
                NotificationChannel(
                    CHANNEL_ID,
                    "ExampleSDK service",
                    NotificationManager.IMPORTANCE_HIGH
                )

            notificationChannel.description = "ExampleSDK"
            notificationChannel.enableLights(true)
            notificationManager.createNotificationChannel(notificationChannel)
        }
    }

    /**
     * Before Android O the builder has no channel ID, matching createNotificationChannel, which
     * does nothing on those versions.
     */
    private fun createNotificationBuilder(): NotificationCompat.Builder {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return NotificationCompat.Builder(this, CHANNEL_ID)
        } else {
            return NotificationCompat.Builder(this)
        }
    }

    private fun startForegroundNotification() {
        // With no current activity this returns before startForeground, so the start callback is
        // not run.
        MTKApplicationTracker.getCurrentActivity() ?: return
        createNotificationChannel()
        try {
            val notification = buildNotification()
            // From Android Q the foreground call also declares the media projection service type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
            } else {
                startForeground(1, notification)
            }
            // Runs only after startForeground returns. Any failure above stops the service, so
            // streaming does not start and the stop callback runs.
            onStartCallback.invoke()
        } catch (e: Throwable) {
            stopSelf()
        }
    }

    override fun onCreate() {
        super.onCreate()
        startForegroundNotification()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * START_NOT_STICKY means the service is not recreated after the system kills it, so streaming
     * resumes only on a new start.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_NOT_STICKY

    override fun onDestroy() {
        // Clearing the flag lets a later start launch the service again. The stop callback runs
        // here unless stop already ran and emptied it.
        running = false
        onStopCallback.invoke()
        super.onDestroy()
    }

    /**
     * Removing the app's task stops the service, which leads to onDestroy and the stop callback.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        stopSelf()
    }

    override fun stopService(name: Intent?): Boolean {
        onDestroy()
        return super.stopService(name)
    }
}
