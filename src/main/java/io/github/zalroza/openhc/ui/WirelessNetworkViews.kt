/*
 * Compose pieces for the wireless settings and status screens. The restore switch reads and writes
 * WirelessNetworkPreferences. The status line picks its text from the live session or from stored
 * preferences. The restore card appears only while the app's wireless controller reports that the
 * Wi-Fi restore needs the user. Its buttons call openWifi, which tries the Wi-Fi panel, then the
 * Wi-Fi settings screen, and shows a toast if neither can open.
 */
package io.github.zalroza.openhc.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.github.zalroza.openhc.OpenHcApp
import io.github.zalroza.openhc.R
import io.github.zalroza.openhc.settings.WirelessNetworkPreferences
import io.github.zalroza.openhc.settings.WirelessPreferences
import io.github.zalroza.openhc.wifi.CarHotspotAutoPreferences
import io.github.zalroza.openhc.wireless.WirelessController
import io.github.zalroza.openhc.wireless.WirelessUiState

// --- wireless network ------------------------------------------------------

/**
 * Switch for whether Wi-Fi is restored when OpenHC exits; the choice is
 * stored in the wireless network preferences.
 */
@Composable
fun RestoreWifiSetting() {
    val ctx = LocalContext.current
    // Keyed on the context, so the preferences object is rebuilt only when the context changes.
    val prefs = remember(ctx) { WirelessNetworkPreferences(ctx) }
    // Seeded once from storage and not re-read while composed; the callback updates both this
    // state (to redraw) and the stored preference (to persist).
    var restore by remember { mutableStateOf(prefs.restoreWifiOnExit) }
    SwitchRow(
        title = stringResource(R.string.settings_wireless_restore),
        checked = restore,
        onCheckedChange = { restore = it; prefs.restoreWifiOnExit = it },
        hint = stringResource(R.string.settings_wireless_restore_hint),
        note = stringResource(R.string.settings_wireless_restore_summary),
    )
}

/**
 * Status line naming the current network path: Wi-Fi Direct, the car hotspot
 * (with or without automatic joining), or the default line.
 */
@Composable
fun wirelessNetworkText(state: WirelessUiState): String {
    val ctx = LocalContext.current
    val prefs = remember(ctx) { WirelessPreferences(ctx) }
    // While a session is active, the session's own direct flag wins over the stored choice.
    val direct = if (state.active) state.direct else prefs.usesWifiDirect
    return stringResource(
        when {
            // Order matters: direct wins even when carHotspot is also set, and the automatic car
            // line is checked before the plain car line.
            direct -> R.string.wireless_network_line_direct
            // Created on each call rather than remembered; because of the &&, it is built only
            // when carHotspot is true.
            prefs.carHotspot && CarHotspotAutoPreferences(ctx).enabled ->
                R.string.wireless_network_line_car_auto
            prefs.carHotspot -> R.string.wireless_network_line_car
            else -> R.string.wireless_network_line
        },
    )
}

/**
 * Card shown while the Wi-Fi restore needs the user. It only opens the system
 * Wi-Fi panel or settings, or dismisses the prompt; the app changes no radios.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun WifiRestoreCard(modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    // If the application context is not OpenHcApp or it has no wireless controller, nothing is
    // drawn.
    val wireless = remember(ctx) { (ctx.applicationContext as? OpenHcApp)?.wireless } ?: return
    // Collected as state, so the card disappears on the next recomposition once needsUser turns
    // false, for example after dismiss.
    val needs by wireless.wifiRestore.needsUser.collectAsState()
    if (!needs) return
    CardBox(
        modifier = modifier.fillMaxWidth(),
        border = Palette.warnBorder,
        color = Palette.warnBackground,
    ) {
        Text(
            text = stringResource(R.string.wireless_restore_title),
            color = Palette.warn,
            style = UiType.status,
        )
        Text(
            text = stringResource(R.string.wireless_restore_text),
            color = Palette.text,
            style = UiType.hint,
            modifier = Modifier.padding(top = 4.dp),
        )
        FlowRow(
            modifier = Modifier.padding(top = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Settings.Panel exists only from API 29, so older devices get only the settings and
            // dismiss buttons.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                PillButton(
                    text = stringResource(R.string.wireless_restore_open_panel),
                    onClick = remember(ctx) { { openWifi(ctx, true) } },
                )
            }
            PillButton(
                text = stringResource(R.string.wireless_restore_open_settings),
                onClick = remember(ctx) { { openWifi(ctx, false) } },
                primary = false,
            )
            PillButton(
                text = stringResource(R.string.wireless_restore_dismiss),
                onClick = remember(wireless) { { wireless.wifiRestore.dismiss() } },
                primary = false,
            )
        }
    }
}

/**
 * Intents are tried in order: with panel true on API 29 or later the list is [panel, settings],
 * otherwise just [settings].
 */
internal fun openWifi(context: android.content.Context, panel: Boolean) {
    val actions = buildList {
        if (panel && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            add(Intent(Settings.Panel.ACTION_WIFI))
        }
        add(Intent(Settings.ACTION_WIFI_SETTINGS))
    }
    actions.forEach { intent ->
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
            // Return on the first success so the settings screen does not also open over the
            // panel.
            return
        } catch (_: ActivityNotFoundException) {
            // Try the next intent.
        } catch (_: SecurityException) {
            // Try the next intent.
        }
    }
    // Reached only when every intent failed with one of the two caught exceptions.
    Toast.makeText(context, R.string.wireless_restore_unavailable, Toast.LENGTH_LONG).show()
}
