/*
 * Keeps the controller's connection attempt in a foreground service, with a notification that
 * follows the controller's state. onCreate takes the controller from the application and registers
 * a listener. onStartCommand promotes the service to the foreground, then leaves at once if the
 * controller no longer wants it there. Each controller change either repaints the notification or
 * calls leave. The leaving flag marks a stop the service chose itself, so onDestroy reports to
 * onServiceDestroyed only when the service did not choose to stop. serviceInForeground on the
 * controller mirrors inForeground here.
 */
package io.github.zalroza.openhc.wireless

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
 * Hosts [WirelessController]'s connection attempt in the foreground while the UI is away.
 *
 * This owns no state; the controller does.
 */
class WirelessService : Service() {

    /**
     * Assigned in onCreate, which runs before any start command or onDestroy.
     */
    private lateinit var controller: WirelessController
    private val listener = WirelessController.HostListener { onControllerChanged() }
    private var inForeground = false
    /**
     * Set by leave and by a failed start; it makes leave run once and suppresses
     * onServiceDestroyed in onDestroy.
     */
    private var leaving = false
    /**
     * stopSelf with this id stops the service only if no newer start command has arrived since.
     */
    private var lastStartId = 0
    /**
     * The last content posted; identical content is not posted again.
     */
    private var lastNotification: Content? = null

    override fun onCreate() {
        super.onCreate()
        // Requires the application object to be an OpenHcApp.
        controller = (application as OpenHcApp).wireless
        controller.addHostListener(listener)
        createChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        lastStartId = startId
        // A new start command clears a previous leave, so a later withdrawal can stop the service
        // again.
        leaving = false
        // Both paths return START_NOT_STICKY, so the system does not recreate the service after
        // killing it.
        if (!enterForeground()) return START_NOT_STICKY
        // The controller withdrew its intent before this command was delivered.
        if (!controller.wantsForeground) leave()
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        controller.removeHostListener(listener)
        if (inForeground) controller.serviceInForeground = false
        // Only the system's side of this story. The attempt's fate is the controller's.
        if (!leaving) controller.onServiceDestroyed()
        super.onDestroy()
    }

    private fun enterForeground(): Boolean {
        val state = controller.state.value
        val content = Content.of(state, controller.autoRetryPending)
        return try {
            // On Q and later the connected-device type is passed; on older versions it is 0.
            ServiceCompat.startForeground(this, NOTIFICATION_ID, build(content), foregroundType())
            inForeground = true
            controller.serviceInForeground = true
            lastNotification = content
            true
        } catch (e: RuntimeException) {
            // Starting a foreground service can be refused; withdraw, and let the user
            // see what happened.
            Log.e(TAG, "进不了前台", e)
            controller.onServiceStartFailed("${e.javaClass.simpleName}：${e.message}")
            // Set before stopSelf so that onDestroy does not also call onServiceDestroyed; the
            // failure was already reported through onServiceStartFailed.
            leaving = true
            stopSelf(lastStartId)
            false
        }
    }

    /**
     * Repaint the notification when its content changes — and withdraw when the
     * controller no longer wants the foreground.
     */
    private fun onControllerChanged() {
        // The withdrawal check comes before the foreground check, so the service also stops when
        // it never reached the foreground.
        if (!controller.wantsForeground) return leave()
        if (!inForeground) return
        val state = controller.state.value
        val content = Content.of(state, controller.autoRetryPending)
        // Content compares only the two string ids, so changes that keep the same phase mapping
        // post nothing. lastNotification is updated even when the permission check below returns
        // early.
        if (content == lastNotification) return
        lastNotification = content
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED) return
        // A SecurityException is logged, and the notification keeps its previous text.
        try { NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, build(content)) }
        catch (e: SecurityException) { Log.w(TAG, "更新通知失败：${e.message}") }
    }

    private fun leave() {
        if (leaving) return
        leaving = true
        if (inForeground) {
            // REMOVE also takes the notification down with the foreground state.
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            inForeground = false
            controller.serviceInForeground = false
        }
        stopSelf(lastStartId)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /** What the notification is allowed to say — and, through that, the fields it compares on. */
    private data class Content(@StringRes val title: Int, @StringRes val text: Int) {
        companion object {
            /**
             * Example: WAITING_FOR_SCAN with autoReconnect false and no retry pending gives the
             * scan text; PREPARING with autoReconnect true gives the auto-reconnect text. STOPPING
             * keeps the waiting title but uses the stopping text.
             */
            fun of(state: WirelessUiState, autoRetryPending: Boolean) = when (state.phase) {
                WirelessPhase.PROJECTING -> Content(R.string.notification_projecting, R.string.notification_projecting_text)
                WirelessPhase.CONNECTING -> Content(R.string.wireless_notification_connecting, R.string.notification_connecting_text)
                WirelessPhase.STOPPING -> Content(R.string.wireless_notification_waiting, R.string.notification_stopping_text)
                // Waiting for the phone, either by an automatic reconnect or a scan.
                WirelessPhase.IDLE, WirelessPhase.PREPARING, WirelessPhase.WAITING_FOR_SCAN ->
                    if (state.autoReconnect || autoRetryPending)
                        Content(R.string.wireless_notification_waiting, R.string.wireless_auto_notification_text)
                    else Content(R.string.wireless_notification_waiting, R.string.wireless_notification_scan_text)
            }
        }
    }

    /**
     * The notification is ongoing and alerts only once, and tapping it uses AppIntents.openApp.
     * Immediate foreground behaviour shows it without the system's delay.
     */
    private fun build(content: Content): Notification =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(content.title))
            .setContentText(getString(content.text))
            .setContentIntent(AppIntents.openApp(this))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .build()

    /**
     * Runs in every onCreate; low importance keeps the notification silent, and badges are off.
     */
    private fun createChannel() {
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(getString(R.string.notification_channel_name))
                .setShowBadge(false)
                .build(),
        )
    }

    private fun foregroundType(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
        else 0

    private companion object {
        const val TAG = "OpenHC-Wireless"
        /**
         * startForeground and notify use the same id, so each repaint replaces the foreground
         * notification instead of adding another.
         */
        const val NOTIFICATION_ID = 2
        const val CHANNEL_ID = "connection"
    }
}
