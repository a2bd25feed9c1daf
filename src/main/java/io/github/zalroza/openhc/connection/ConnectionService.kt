package io.github.zalroza.openhc.connection

import android.Manifest
import android.app.Notification
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import androidx.annotation.StringRes
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

import io.github.zalroza.openhc.AppIntents
import io.github.zalroza.openhc.OpenHcApp
import io.github.zalroza.openhc.R
import io.github.zalroza.openhc.platform.log.Log

/**
 * Foreground service that keeps a wanted connection alive while the UI is away.
 * All the state lives in [ConnectionController]; this only enters and leaves the foreground and
 * keeps its notification in step with what the controller reports.
 */
class ConnectionService : Service() {
    private companion object {
        const val TAG = "OpenHC-Connection"

        const val NOTIFICATION_ID = 1
        const val CHANNEL_ID = "connection"
    }

    private lateinit var controller: ConnectionController
    /**
     * A single listener instance, so onDestroy removes exactly the one that onCreate added.
     */
    private val listener = ConnectionController.HostListener { onControllerChanged() }
    private var inForeground = false
    private var leaving = false

    /** The start id of the command being handled, for a stop that cannot cancel a later one. */
    private var lastStartId = 0

    /** What the notification shows now, so only a genuine change triggers a repost. */
    private var lastNotification: NotificationContent? = null

    override fun onCreate() {
        super.onCreate()
        controller = (application as OpenHcApp).connection
        controller.addHostListener(listener)
        createChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Only the newest start id is kept, so a later stopSelf(lastStartId) does nothing if
        // another start arrives first.
        lastStartId = startId
        // Each start may leave once more, even after an earlier start already left.
        leaving = false
        // The foreground is entered before wantsForeground is checked, so even a start that leaves
        // at once has shown the notification first.
        if (!enterForeground()) return START_NOT_STICKY
        if (!controller.wantsForeground) leave()
        // The system does not recreate the service after killing it; onDestroy tells the
        // controller instead.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        controller.removeHostListener(listener)
        // A service destroyed while still in the foreground must clear the controller's flag
        // itself, because leave() did not run.
        if (inForeground) controller.serviceInForeground = false
        // leaving is false only when the service did not stop itself through leave() or a refused
        // start, so the controller hears only of other endings.
        if (!leaving) controller.onServiceDestroyed()
        super.onDestroy()
    }

    /**
     * [Service.startForeground] can refuse by throwing a RuntimeException. Catching it here keeps a
     * refusal from taking the process down: the controller is told about the failure and the
     * service stops. On success the controller learns that the service is in the foreground.
     */
    private fun enterForeground(): Boolean {
        val content = NotificationContent.of(controller.state.value)
        return try {
            ServiceCompat.startForeground(this, NOTIFICATION_ID, build(content), foregroundType())
            inForeground = true
            controller.serviceInForeground = true
            // The content is recorded only after startForeground has shown it, so the first
            // controller change compares against what is really on screen.
            lastNotification = content
            true
        } catch (e: RuntimeException) {
            Log.e(TAG, "进不了前台", e)
            controller.onServiceStartFailed("${e.javaClass.simpleName}：${e.message}")
            // Setting leaving keeps onDestroy from reporting onServiceDestroyed on top of
            // onServiceStartFailed, and makes a later leave() do nothing.
            leaving = true
            stopSelf(lastStartId)
            false
        }
    }

    private fun onControllerChanged() {
        if (!controller.wantsForeground) {
            leave()
            return
        }
        // Before startForeground succeeds there is no notification to update; enterForeground
        // shows the current content itself.
        if (!inForeground) return
        val content = NotificationContent.of(controller.state.value)
        // Equality compares only the two resource ids, so a state change within one phase does not
        // repost.
        if (content == lastNotification) return
        lastNotification = content
        // Before API 33 posting notifications needs no runtime permission.
        if (Build.VERSION.SDK_INT < 33 ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
        ) {
            try {
                NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, build(content))
            } catch (e: SecurityException) {
                // Permission revoked between the check and the post; the connection survives.
                Log.w(TAG, "更新通知失败：${e.message}")
            }
        }
    }

    /**
     * Leave the foreground, removing the notification, and stop the service; runs at most once
     * per start.
     */
    private fun leave() {
        if (leaving) return
        leaving = true
        if (inForeground) {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            inForeground = false
            controller.serviceInForeground = false
        }
        stopSelf(lastStartId)
    }

    private fun createChannel() {
        val channel = NotificationChannelCompat.Builder(
            CHANNEL_ID,
            NotificationManagerCompat.IMPORTANCE_LOW,
        )
            .setName(getString(R.string.notification_channel_name))
            .setShowBadge(false)
            .build()
        NotificationManagerCompat.from(this).createNotificationChannel(channel)
    }

    private fun build(content: NotificationContent): Notification =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(content.title))
            .setContentText(getString(content.text))
            .setContentIntent(AppIntents.openApp(this))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            // Show the notification at once rather than after the system's deferral.
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()

    private fun foregroundType(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
        } else {
            // The service type constant exists only from API 29 (Q); older releases are given no
            // type.
            0
        }

    /**
     * What the notification says, reduced to the resources to show it, so two snapshots of one
     * phase are recognised as the same and do not repost.
     */
    private data class NotificationContent(@StringRes val title: Int, @StringRes val text: Int) {
        companion object {
            /**
             * The when is an expression, so every Phase must map to a content; a new phase needs a
             * case here.
             */
            fun of(state: ConnectionUiState): NotificationContent = when (state.phase) {
                Phase.PROJECTING ->
                    NotificationContent(R.string.notification_projecting, R.string.notification_projecting_text)

                Phase.PAIRING ->
                    NotificationContent(R.string.notification_connecting, R.string.notification_pairing_text)

                Phase.CONFIRM_ON_PHONE, Phase.USB_DEBUGGING_ON, Phase.WAITING_USB_PERMISSION,
                Phase.CONNECTING ->
                    NotificationContent(R.string.notification_connecting, R.string.notification_connecting_text)

                Phase.REPLUG_REQUIRED ->
                    NotificationContent(R.string.notification_waiting, R.string.notification_replug_text)

                Phase.STOPPING ->
                    NotificationContent(R.string.notification_waiting, R.string.notification_stopping_text)

                Phase.IDLE, Phase.PREPARING, Phase.WAITING_FOR_PHONE ->
                    NotificationContent(R.string.notification_waiting, R.string.notification_waiting_text)
            }
        }
    }
}
