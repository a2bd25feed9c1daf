/*
 * Renders the settings switch for automatic car hotspot handling, backed by a stored preference
 * and the app-wide carHotspotAuto status flow. Turning the switch off saves the change at once.
 * Turning it on first opens a confirmation dialog, and confirming saves the flag and calls
 * check(). The status line and its warning colour come from the current phase and, while idle,
 * from the last switch result.
 */
package io.github.zalroza.openhc.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import io.github.zalroza.openhc.OpenHcApp
import io.github.zalroza.openhc.R
import io.github.zalroza.openhc.wifi.AdbSwitchResult
import io.github.zalroza.openhc.wifi.CarHotspotAuto
import io.github.zalroza.openhc.wifi.CarHotspotAutoPreferences

@Composable
fun CarHotspotAutoSetting() {
    val context = LocalContext.current
    // Draws nothing at all if the application context is not OpenHcApp, since the status flow
    // lives on that object.
    val app = context.applicationContext as? OpenHcApp ?: return
    val prefs = remember(context) { CarHotspotAutoPreferences(context) }
    // Read from preferences once, on first composition; every later change must update both this
    // state and prefs to keep them matching.
    val enabled = remember { mutableStateOf(prefs.enabled) }
    val showConfirm = remember { mutableStateOf(false) }
    val status = app.carHotspotAuto.status.collectAsState().value

    val line = when (status.phase) {
        CarHotspotAuto.Phase.CHECKING -> stringResource(R.string.settings_adb_checking)
        CarHotspotAuto.Phase.OPENING -> stringResource(R.string.settings_car_hotspot_auto_opening)
        CarHotspotAuto.Phase.OPEN -> stringResource(R.string.settings_car_hotspot_auto_open)
        CarHotspotAuto.Phase.CLOSING -> stringResource(R.string.settings_car_hotspot_auto_closing)
        // While idle with the switch off, no status line is shown, whatever the last result was.
        CarHotspotAuto.Phase.IDLE -> if (!enabled.value) null else when (status.last) {
            AdbSwitchResult.ALREADY_ON,
            AdbSwitchResult.DONE,
            AdbSwitchResult.READY -> stringResource(R.string.settings_car_hotspot_auto_ready)
            AdbSwitchResult.ADB_OFF -> stringResource(R.string.settings_adb_adb_off)
            AdbSwitchResult.NOT_APPROVED -> stringResource(R.string.settings_adb_not_approved)
            AdbSwitchResult.TLS_ONLY -> stringResource(R.string.settings_adb_tls_only)
            AdbSwitchResult.UNSUPPORTED -> stringResource(R.string.settings_car_hotspot_auto_unsupported)
            AdbSwitchResult.DENIED -> stringResource(R.string.settings_car_hotspot_auto_denied)
            AdbSwitchResult.FAILED -> stringResource(R.string.settings_adb_failed)
            // A null last result while idle means no status text is shown.
            null -> null
        }
    }

    SwitchRow(
        title = stringResource(R.string.settings_car_hotspot_auto),
        summary = stringResource(R.string.settings_car_hotspot_auto_summary),
        checked = enabled.value,
        hint = stringResource(R.string.settings_car_hotspot_auto_hint),
        onCheckedChange = { on ->
            if (on) showConfirm.value = true else {
                enabled.value = false
                prefs.enabled = false
            }
        },
        status = line,
        statusWarn = status.phase == CarHotspotAuto.Phase.CHECKING ||
            (status.phase == CarHotspotAuto.Phase.IDLE &&
                status.last != AdbSwitchResult.DONE &&
                status.last != AdbSwitchResult.READY &&
                status.last != AdbSwitchResult.ALREADY_ON),
    )

    // Switching on takes effect only through this dialog; cancelling just closes it and leaves the
    // switch off.
    if (showConfirm.value) {
        AdbConfirmDialog(
            title = stringResource(R.string.settings_car_hotspot_auto),
            text = stringResource(R.string.settings_car_hotspot_auto_confirm_text),
            onCancel = { showConfirm.value = false },
            onConfirm = {
                showConfirm.value = false
                enabled.value = true
                prefs.enabled = true
                app.carHotspotAuto.check()
            },
        )
    }
}
