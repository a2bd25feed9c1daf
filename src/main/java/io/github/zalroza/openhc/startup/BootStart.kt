/*
 * Wraps the Android side of auto-opening the app after boot: it switches the boot receiver
 * component on and off, builds the intents that launch or surface MainActivity, and reads platform
 * facts such as USB devices, granted permissions, overlay access and install time. BootStartPolicy
 * makes the decisions; this object only reads the platform and passes plain values in. The on/off
 * state lives only in the receiver component's enabled setting, not in preferences. Preference
 * reads and writes all go through one private file opened on the application context.
 */
package io.github.zalroza.openhc.startup

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import io.github.zalroza.openhc.MainActivity
import io.github.zalroza.openhc.connection.UsbAutoConnect
import io.github.zalroza.openhc.platform.log.Log
import io.github.zalroza.openhc.platform.usb.PhoneUsbMode
import io.github.zalroza.openhc.platform.usb.UsbDescriber
import io.github.zalroza.openhc.settings.WirelessPreferences
import io.github.zalroza.openhc.wireless.WirelessPermissions

/**
 * 开机自动打开的平台侧能力：开关开机广播接收器、发出的启动意图，
 * 以及开机相关的权限、设置页和开机记录。
 */
object BootStart {

    /**
     * Private preferences file that holds both the last boot record and the silent-connect flag.
     */
    private const val PREFS_FILE = "openhc-boot"
    private const val KEY_LAST_BOOT = "last_boot"
    private const val KEY_SILENT = "silent_connect"

    /** 开机静默连接整套未启用。 */
    const val SILENT_AVAILABLE = false

    /** 总开关：开机广播接收器是否已启用。默认关。 */
    fun isEnabled(context: Context): Boolean = try {
        // Only an explicit ENABLED state counts. DEFAULT, which setEnabled writes for off, reads
        // as off whatever the manifest declares.
        context.packageManager.getComponentEnabledSetting(receiver(context)) ==
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED
    } catch (e: RuntimeException) {
        // A package-manager failure reads as disabled, so callers never see the exception.
        false
    }

    /**
     * Off is written as DEFAULT rather than DISABLED, which hands the receiver back to its
     * manifest setting. DONT_KILL_APP keeps the running process alive while the component changes
     * state. A failure is only logged, so the switch can stay unchanged without the caller
     * knowing.
     */
    fun setEnabled(context: Context, enabled: Boolean) {
        try {
            context.packageManager.setComponentEnabledSetting(
                receiver(context),
                if (enabled) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                else PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                PackageManager.DONT_KILL_APP,
            )
            Log.i(TAG, "开机自动打开：" + if (enabled) "开" else "关")
        } catch (e: RuntimeException) {
            Log.e(TAG, "切换开机广播接收器失败", e)
        }
    }

    /** 启动意图：带自家专用的开机 action，在新任务里打开。 */
    fun launchIntent(context: Context): Intent =
        Intent(context, MainActivity::class.java)
            .setAction(BootStartPolicy.ACTION_BOOT_LAUNCH)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /** 这份意图是不是开机拉起的：带开机 action，且不是从历史记录重放。 */
    fun isBootLaunch(intent: Intent?): Boolean =
        intent != null && BootStartPolicy.isBootLaunch(
            intent.action,
            intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY != 0,
        )

    /** 把投屏界面带到前台用的意图。 */
    fun surfaceIntent(context: Context): Intent =
        Intent(context, MainActivity::class.java)
            .setAction(BootStartPolicy.ACTION_SHOW_PROJECTION)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /**
     * Stores the flag under KEY_SILENT in the boot preferences file. The ktx edit call applies the
     * change asynchronously.
     */
    fun setSilent(context: Context, silent: Boolean) {
        prefs(context).edit { putBoolean(KEY_SILENT, silent) }
        Log.i(TAG, "开机静默连接：" + if (silent) "开" else "关")
    }

    /** 开机静默连接是否可用；目前整条路未启用（见 [SILENT_AVAILABLE]）。 */
    fun isSilent(context: Context): Boolean = SILENT_AVAILABLE

    /**
     * True only when silent connect is available and the boot receiver is enabled, so while
     * SILENT_AVAILABLE is false this is always false.
     */
    fun silentEffective(context: Context): Boolean = isSilent(context) && isEnabled(context)

    /** 无线连接要用到的权限（含广播所需的）是否都已授予。 */
    fun wirelessPermissionsGranted(context: Context): Boolean {
        // The result is true only if nothing is reported missing for this SDK level and every
        // advertise permission checks as granted. One denied permission makes the whole result
        // false.
        val sdk = Build.VERSION.SDK_INT
        return WirelessPermissions.missing(sdk) { permission ->
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
        }.isEmpty() &&
            WirelessPermissions.advertise(sdk).all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
    }

    /** 眼下该不该等手机插线。策略在 [BootStartPolicy.waitForCable]。 */
    fun waitForCable(context: Context): Boolean = BootStartPolicy.waitForCable(
        phonePlugged = phonePlugged(context),
        usbAutoConnect = UsbAutoConnect.isEnabled(context),
        wirelessWanted = wirelessWanted(context),
    )

    /** 无线连接是不是想开着。策略在 [BootStartPolicy.wirelessWanted]。 */
    fun wirelessWanted(context: Context): Boolean {
        val prefs = WirelessPreferences(context)
        return BootStartPolicy.wirelessWanted(prefs.wiredOnly, prefs.connectOnBluetooth)
    }

    /** 手机现在是不是插着 USB。 */
    fun phonePlugged(context: Context): Boolean {
        // Without a UsbManager service there is nothing to list, so the phone counts as unplugged.
        val usb = context.getSystemService(Context.USB_SERVICE) as? UsbManager ?: return false
        return try {
            // Any attached device whose described phone mode is NORMAL or USB_DEBUGGING counts. An
            // empty device list gives false, and so does a runtime error while reading it.
            usb.deviceList.values.any { UsbDescriber.phoneMode(it) in PLUGGED_MODES }
        } catch (e: RuntimeException) {
            false
        }
    }

    /** “手机插着”算哪几种模式。 */
    private val PLUGGED_MODES = setOf(PhoneUsbMode.NORMAL, PhoneUsbMode.USB_DEBUGGING)

    /** 没有悬浮窗权限，后台拉不起 Activity。 */
    fun canDrawOverlays(context: Context): Boolean = try {
        // Any runtime exception thrown by the check is reported as no permission.
        Settings.canDrawOverlays(context)
    } catch (e: RuntimeException) {
        false
    }

    /**
     * Opens the system overlay-permission screen for this package only, through a package: URI.
     */
    fun overlaySettingsIntent(context: Context): Intent =
        Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}"))

    /** 应用详情页。 */
    fun appDetailsIntent(context: Context): Intent =
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))

    /**
     * BYD 车机的“应用自启动管理”页。
     *
     * null：这台车机解析不到这个页面。
     */
    fun bydAutostartIntent(context: Context): Intent? {
        // Custom action for the car unit's app-autostart management screen. It is returned only if
        // some activity on this device handles it.
        val intent = Intent(ACTION_BYD_APP_START_MANAGEMENT)
        val resolved = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // API 33 and later take ResolveInfoFlags. Older levels use the deprecated int
                // overload. Both pass no extra flags.
                context.packageManager.resolveActivity(intent, PackageManager.ResolveInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.resolveActivity(intent, 0)
            }
        } catch (e: RuntimeException) {
            null
        }
        // The intent is returned unchanged, so the caller can start it directly.
        return if (resolved == null) null else intent
    }

    // ── 记最近一次开机 ───────────────────────────────────────────────

    fun lastRecord(context: Context): BootRecord? = BootRecord.decode(prefs(context).getString(KEY_LAST_BOOT, null))

    /**
     * Overwrites any earlier record, so only the most recent boot is kept.
     */
    fun saveRecord(context: Context, record: BootRecord) {
        prefs(context).edit { putString(KEY_LAST_BOOT, record.encode()) }
    }

    /** 这次安装（或更新）的时刻；查不到时为 0。 */
    fun installedAtMillis(context: Context): Long = try {
        // lastUpdateTime is the first install time until an update replaces it with the update
        // time, so the value changes with each install or update.
        val pm = context.packageManager
        val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pm.getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(0))
        } else {
            @Suppress("DEPRECATION")
            pm.getPackageInfo(context.packageName, 0)
        }
        info.lastUpdateTime
    } catch (e: PackageManager.NameNotFoundException) {
        // Only a missing package is caught here; any other exception reaches the caller.
        0L
    }

    /**
     * The component whose enabled state isEnabled reads and setEnabled writes.
     */
    private fun receiver(context: Context) = ComponentName(context, BootStartReceiver::class.java)

    /**
     * Uses the application context, so the lookup does not depend on which context the caller
     * passes in.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)

    private const val ACTION_BYD_APP_START_MANAGEMENT = "android.intent.action.BYD_APPSTARTMANAGEMENT"

    const val TAG = "OpenHC-Boot"
}
