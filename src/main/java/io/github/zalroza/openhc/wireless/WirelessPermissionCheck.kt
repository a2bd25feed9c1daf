package io.github.zalroza.openhc.wireless

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.core.content.ContextCompat

/**
 * Permission truth read from the system right now, never from UI state.
 */
object WirelessPermissionCheck {

    fun granted(context: Context, permission: String): Boolean {
        // WRITE_SETTINGS is granted through the system settings screen, so it is checked via
        // Settings.System.canWrite instead.
        if (permission == Manifest.permission.WRITE_SETTINGS) return canWriteSettings(context)
        return ContextCompat.checkSelfPermission(context, permission) ==
            PackageManager.PERMISSION_GRANTED
    }

    /**
     * WRITE_SETTINGS is not a runtime permission: it is gated by Settings.System.canWrite.
     * Below M it is granted at install, so report true.
     */
    fun canWriteSettings(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true
        return try {
            Settings.System.canWrite(context)
        } catch (error: RuntimeException) {
            // Any RuntimeException from the check is reported as not granted.
            false
        }
    }
}
