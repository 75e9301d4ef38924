/*
 * Keeps tracking running as a foreground service with an ongoing, low-importance notification
 * typed as location work. onStartCommand promotes the service at once with a default
 * NotificationConfig, then refreshes the notification on an IO coroutine from the shared tracker's
 * config; if promotion fails, the service stops itself. ensureNotificationChannel creates the
 * channel that buildNotification posts to, and onDestroy cancels serviceScope so a pending refresh
 * is dropped.
 */
package org.pelsavan.client

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

// Long-running foreground service that keeps the tracker alive in the background.
class TrackerService : Service() {

    /**
     * SupervisorJob keeps one failed child from cancelling the scope, and Dispatchers.IO keeps the
     * tracker lookup off the main thread.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        Log.log("Service created")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Start with the default notification, then refresh it from the tracker config.
        if (startInForeground(NotificationConfig())) {
            // Reusing NOTIFICATION_ID replaces the shown notification; if this second call fails,
            // only a log line records it.
            serviceScope.launch {
                sharedTracker()?.let { startInForeground(it.config.notification) }
            }
        } else {
            // START_NOT_STICKY keeps the system from recreating a service that could not go
            // foreground.
            stopSelf()
            return START_NOT_STICKY
        }
        return START_STICKY
    }

    override fun onDestroy() {
        Log.log("Service destroyed")
        serviceScope.cancel()
        super.onDestroy()
    }

    private fun startInForeground(settings: NotificationConfig): Boolean {
        val notification = buildNotification(settings)
        return try {
            // From API 29 the type passed must also be declared for this service in the manifest,
            // or startForeground throws.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
            } else {
                startForeground(NOTIFICATION_ID, notification)
            }
            true
        } catch (exception: IllegalStateException) {
            Log.log("Foreground start not allowed: $exception")
            false
        } catch (exception: SecurityException) {
            Log.log("Foreground start denied: $exception")
            false
        }
    }

    private fun buildNotification(settings: NotificationConfig): Notification =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_tracker_notification)
            .setContentText(settings.text)
            .setOngoing(true)
            .build()

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL_ID = "tracker"
        private const val NOTIFICATION_ID = 31424

        internal fun ensureNotificationChannel(context: Context) {
            val manager = ContextCompat.getSystemService(context, NotificationManager::class.java)
                ?: return
            // An existing channel is left as it is, so repeated calls do nothing.
            if (manager.getNotificationChannel(CHANNEL_ID) != null) {
                return
            }
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Location tracking",
                NotificationManager.IMPORTANCE_LOW,
            )
            manager.createNotificationChannel(channel)
        }
    }
}
