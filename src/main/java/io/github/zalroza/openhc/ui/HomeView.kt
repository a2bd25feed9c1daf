package io.github.zalroza.openhc.ui

import android.content.Context
import io.github.zalroza.openhc.R
import io.github.zalroza.openhc.settings.AutoConnectMode
import io.github.zalroza.openhc.settings.WirelessPreferences

private const val QR_EXTRA_QUIET = 0.04f

/**
 * One-line summary of the wireless mode for the Home card, derived
 * from the wireless prefs.
 */
fun modeSummary(context: Context, prefs: WirelessPreferences): String {
    // Wired-only mode wins over any auto-connect setting.
    if (prefs.wiredOnly) return context.getString(R.string.home_mode_wired_only)
    val parts = buildList {
        add(context.getString(R.string.home_mode_both))
        when (prefs.autoConnectMode) {
            AutoConnectMode.CLIENT -> add(context.getString(R.string.home_mode_auto_client))
            AutoConnectMode.BEACON -> add(context.getString(R.string.home_mode_auto_beacon))
            AutoConnectMode.AUTO -> add(context.getString(R.string.home_mode_auto_auto))
            // With OFF the summary is just the "both" string, with no separator.
            AutoConnectMode.OFF -> {}
        }
    }
    // With a mode set this gives two parts, e.g. "<both> · <auto>".
    return parts.joinToString(" · ")
}
