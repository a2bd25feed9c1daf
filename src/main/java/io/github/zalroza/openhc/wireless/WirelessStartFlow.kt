/*
 * Decides whether wireless projection can start at once or must first ask for runtime permissions.
 * start() either calls the controller's start directly or launches a multi-permission request. The
 * result callback checks the permissions again, then either reports a blocked notice or starts.
 * The controller is fetched through the supplied function at each use. The launcher is registered
 * during construction, and the activity-result API requires that before the activity reaches
 * STARTED, so this object must be created early in the activity's lifecycle.
 */
package io.github.zalroza.openhc.wireless

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

import io.github.zalroza.openhc.platform.log.Log
import io.github.zalroza.openhc.settings.AppSettings
import io.github.zalroza.openhc.settings.WirelessPreferences

/**
 * 启动前要不要先问权限。
 *
 * [WirelessPreferences.wiredOnly] 打开，或这台机器不支持热点时，什么都不问，直接启动。
 */
class WirelessStartFlow(
    private val activity: ComponentActivity,
    private val controller: () -> WirelessController,
) {
    private val settings by lazy { AppSettings(activity) }
    private val wirelessPrefs by lazy { WirelessPreferences(activity) }

    /**
     * The granted map is ignored: onPermissionResult re-reads each permission's current state
     * instead.
     */
    private val launcher: ActivityResultLauncher<Array<String>> =
        activity.registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions(),
        ) { _ -> onPermissionResult() }

    fun start() {
        val sdk = Build.VERSION.SDK_INT
        // 只走有线，或者没有热点可用：这里什么都不问，直接启动。
        if (wirelessPrefs.wiredOnly || !WirelessNetworkPlan.hotspotSupported(sdk)) {
            controller().start()
            return
        }
        val missing = WirelessPermissions.missing(sdk, ::granted)
        // On Android 13 and later, notification permission is asked at most once, tracked by the
        // notificationPermissionAsked setting.
        val needNotify = sdk >= Build.VERSION_CODES.TIRAMISU &&
            !settings.notificationPermissionAsked &&
            !granted(Manifest.permission.POST_NOTIFICATIONS)
        // 开着自动重连时，广播要的权限也得有
        val needAdvertise = wirelessPrefs.autoReconnect &&
            WirelessPermissions.advertise(sdk).any { !granted(it) }
        if (missing.isEmpty() && !needNotify && !needAdvertise) {
            controller().start()
            return
        }
        // The flag is set before launching, so a dismissed dialog or a failed launch still counts
        // as asked.
        if (needNotify) settings.notificationPermissionAsked = true
        // When the core permissions are already held, only the extras are asked. For example, with
        // advertise not needed and notify needed, the array is just POST_NOTIFICATIONS. Otherwise
        // toRequest builds the full list from both flags.
        val asking = if (missing.isEmpty()) {
            (if (needAdvertise) WirelessPermissions.advertise(sdk) else emptyList()) +
                (if (needNotify) listOf(Manifest.permission.POST_NOTIFICATIONS) else emptyList())
        } else {
            WirelessPermissions.toRequest(sdk, needNotify, needAdvertise)
        }
        Log.i(TAG, "申请权限：${asking.joinToString()}")
        try {
            launcher.launch(asking.toTypedArray())
        } catch (_: ActivityNotFoundException) {
            // With no permission screen, the UI gets a StartFailed notice instead of a crash.
            controller().reportBlocked(
                WirelessNotice.StartFailed("系统没有权限申请页"),
            )
        }
    }

    private fun onPermissionResult() {
        // A null decision means everything needed is granted. Otherwise the returned notice is
        // reported, using the rationale check to tell the cases apart.
        val decision = WirelessPermissions.afterRequest(
            Build.VERSION.SDK_INT,
            ::granted,
            { permission ->
                activity.shouldShowRequestPermissionRationale(permission)
            },
        )
        if (decision != null) {
            // 权限没给全就报给 UI，不去启动。
            Log.i(TAG, "权限没有给全：$decision")
            controller().reportBlocked(decision)
            return
        }
        controller().start()
    }

    /** 打开本应用的系统设置页。 */
    fun openAppSettings() {
        launchQuietly(
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.packageName, null),
            ),
            "应用设置页",
        )
    }

    /** 蓝牙关着。Android 没给"不用问用户就开"的口子，递个系统弹窗。 */
    fun requestEnableBluetooth() {
        // 没有 BLUETOOTH_CONNECT 时先走一遍权限申请。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            !granted(Manifest.permission.BLUETOOTH_CONNECT)
        ) {
            // start() runs the same checks. With wiredOnly on, or no hotspot support, it starts
            // the controller directly without asking anything.
            start()
            return
        }
        launchQuietly(
            Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
            "打开蓝牙的系统框",
        )
    }

    /** 系统没有这个页面或不让打开时，只记日志，不崩。 */
    private fun launchQuietly(intent: Intent, what: String) {
        try {
            activity.startActivity(intent)
        } catch (_: android.content.ActivityNotFoundException) {
            Log.w(TAG, "系统没有$what")
        } catch (e: SecurityException) {
            Log.w(TAG, "打不开$what：${e.message}")
        }
    }

    /**
     * True only when the permission is currently granted to this app.
     */
    private fun granted(permission: String) =
        ContextCompat.checkSelfPermission(activity, permission) ==
            PackageManager.PERMISSION_GRANTED

    private companion object {
        const val TAG = "OpenHC-Wireless"
    }
}
