/*
 * Persists one flag in its own private preferences file: whether Wi-Fi is restored on exit.
 */
package io.github.zalroza.openhc.settings

import android.content.Context
import androidx.core.content.edit

/** Wireless network preferences. */
class WirelessNetworkPreferences(context: Context) {
    private val prefs = context.applicationContext
        .getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /** Whether Wi-Fi is restored on exit; off by default. */
    var restoreWifiOnExit: Boolean
        get() = prefs.getBoolean(KEY_RESTORE_WIFI, false)
        set(value) = prefs.edit { putBoolean(KEY_RESTORE_WIFI, value) }

    private companion object {
        const val FILE = "openhc-wireless-network"
        /**
         * Renaming this key orphans values saved under the old name, which then read back as
         * false.
         */
        const val KEY_RESTORE_WIFI = "restore_wifi_on_exit"
    }
}
