/*
 * Wraps Android calls that need a minimum API level, checking Build.VERSION.SDK_INT on each call
 * and falling back to an older API or a fixed value on earlier versions. The methods keep no state
 * and do not depend on one another, so they can be called in any order.
 */
package io.github.zalroza.openhc.compat

import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Point
import android.os.Build
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.Display
import android.view.View
import android.view.WindowManager
import java.io.File

object Compat {

    /**
     * Below Lollipop there is no backup-excluded directory, so the file goes under filesDir, which
     * backups may include.
     */
    fun noBackupDir(context: Context, name: String): File {
        val base =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) context.noBackupFilesDir
            else context.filesDir
        return File(base, name)
    }

    /**
     * Before M, permissions are granted at install time, so this reports true without checking.
     */
    fun granted(context: Context, permission: String): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
        } else {
            true
        }

    /**
     * Does nothing before M, so no result callback arrives there; callers should check granted
     * instead of waiting.
     */
    fun requestPermissions(activity: Activity, permissions: Array<String>, requestCode: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(permissions, requestCode)
        }
    }

    fun shouldShowRationale(activity: Activity, permission: String): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.shouldShowRequestPermissionRationale(permission)
        } else {
            false
        }

    /**
     * Returns null both when the key is unset and when the lookup throws.
     */
    fun globalString(context: Context, key: String): String? = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            Settings.Global.getString(context.contentResolver, key)
        else @Suppress("DEPRECATION")
            Settings.Secure.getString(context.contentResolver, key)
    } catch (_: Exception) {
        null
    }

    /**
     * Returns width to height in pixels; before API 17 the metrics leave out system decorations,
     * so the size there may be smaller than the screen.
     */
    fun realSize(display: Display): Pair<Int, Int> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            val p = Point()
            @Suppress("DEPRECATION") display.getRealSize(p)
            p.x to p.y
        } else {
            val m = DisplayMetrics()
            @Suppress("DEPRECATION") display.getMetrics(m)
            m.widthPixels to m.heightPixels
        }

    /**
     * From API 17 this is null for a detached view, while the older path returns the default
     * display even then.
     */
    @Suppress("DEPRECATION")
    fun displayOf(view: View): Display? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            view.display
        } else {
            (view.context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager)
                ?.defaultDisplay
        }

    fun isAttached(view: View): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            view.isAttachedToWindow
        } else {
            view.windowToken != null
        }

    /**
     * Below API 18 this reports 0, which is the value of DEVICE_TYPE_UNKNOWN.
     */
    fun bluetoothDeviceType(device: BluetoothDevice): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            device.type
        } else {
            0
        }
}
