/*
 * Reads the current value of every pending setting as a string and shows a dialog that names the
 * changed settings and reminds the user to reconnect. pendingSettingsSnapshot pulls values from
 * AppSettings and several preference stores into one map keyed by setting. label maps each setting
 * to its display-name resource, which the dialog uses to turn its list of changed settings into
 * text. The dialog picks its message by whether projection is running, and all ways of closing it
 * go through the one onDismiss callback.
 */
package io.github.zalroza.openhc.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.window.Dialog
import io.github.zalroza.openhc.R
import io.github.zalroza.openhc.settings.AppSettings
import io.github.zalroza.openhc.settings.AudioPreferences
import io.github.zalroza.openhc.settings.ClarityPreferences
import io.github.zalroza.openhc.settings.MediaKeyPreferences
import io.github.zalroza.openhc.settings.PendingSetting
import io.github.zalroza.openhc.settings.WirelessPreferences
import io.github.zalroza.openhc.wifi.CarHotspotAutoPreferences
import io.github.zalroza.openhc.wifi.ScanPausePreferences

/** The current value of every pending setting, as a string. */
fun pendingSettingsSnapshot(context: Context, settings: AppSettings): Map<PendingSetting, String> {
    // The audio and wireless stores are built once here because several branches read them; the
    // other stores are built inside the one branch that needs them.
    val audio = AudioPreferences(context)
    val wireless = WirelessPreferences(context)
    // Every enum constant gets an entry, and because the when is used as a value it must cover
    // every constant, so a new PendingSetting will not compile until a branch is added for it.
    return PendingSetting.values().associateWith { setting ->
        when (setting) {
            PendingSetting.FPS -> settings.fps.toString()
            PendingSetting.UI_SCALE -> settings.uiScalePercent.toString()
            PendingSetting.CLARITY -> ClarityPreferences(context).clarity.key
            PendingSetting.FULL_SCREEN -> settings.fullScreen.toString()
            PendingSetting.MEDIA_KEYS -> MediaKeyPreferences(context).enabled.toString()
            // orEmpty turns a missing manual address into an empty string, so the map never holds
            // null.
            PendingSetting.BLUETOOTH_ADDRESS -> settings.manualBluetoothAddress.orEmpty()
            PendingSetting.AUDIO_ENABLED -> audio.enabled.toString()
            PendingSetting.AUDIO_DELAY -> audio.delayMillis.toString()
            PendingSetting.NAVIGATION_STREAM -> audio.navigationStream.toString()
            PendingSetting.MEDIA_STREAM -> audio.mediaStream.toString()
            // Both flags go into one string, for example "true/false", so a change to either flag
            // changes this entry.
            PendingSetting.WIRELESS_MODE ->
                "${wireless.wifiDirect}/${wireless.carHotspot}"
            PendingSetting.CAR_HOTSPOT_NAME -> wireless.carHotspotName
            PendingSetting.CAR_HOTSPOT_PASSWORD -> wireless.carHotspotPassword
            PendingSetting.CAR_HOTSPOT_BAND -> wireless.carHotspotFiveGhz.toString()
            PendingSetting.CAR_HOTSPOT_AUTO -> CarHotspotAutoPreferences(context).enabled.toString()
            PendingSetting.SCAN_PAUSE -> ScanPausePreferences(context).enabled.toString()
        }
    }
}

/**
 * Returns a string resource id rather than text so the caller can resolve it inside composition;
 * like the snapshot, it must cover every constant.
 */
private fun label(setting: PendingSetting): Int = when (setting) {
    PendingSetting.FPS -> R.string.settings_fps
    PendingSetting.UI_SCALE -> R.string.settings_ui_scale
    PendingSetting.CLARITY -> R.string.settings_clarity
    PendingSetting.FULL_SCREEN -> R.string.settings_full_screen
    PendingSetting.MEDIA_KEYS -> R.string.settings_media_keys
    PendingSetting.BLUETOOTH_ADDRESS -> R.string.settings_bt
    PendingSetting.AUDIO_ENABLED -> R.string.settings_audio_enabled
    PendingSetting.AUDIO_DELAY -> R.string.settings_audio_delay
    PendingSetting.NAVIGATION_STREAM -> R.string.settings_audio_navigation_stream
    PendingSetting.MEDIA_STREAM -> R.string.settings_audio_media_stream
    PendingSetting.WIRELESS_MODE -> R.string.settings_wireless_mode
    PendingSetting.CAR_HOTSPOT_NAME -> R.string.settings_car_hotspot_name
    PendingSetting.CAR_HOTSPOT_PASSWORD -> R.string.settings_car_hotspot_password
    PendingSetting.CAR_HOTSPOT_BAND -> R.string.settings_car_hotspot_band
    PendingSetting.CAR_HOTSPOT_AUTO -> R.string.settings_car_hotspot_auto
    PendingSetting.SCAN_PAUSE -> R.string.settings_scan_pause
}

/**
 * Lists the changed settings by name and reminds the user about reconnecting; the message
 * depends on whether projection is currently running.
 */
@Composable
fun ReconnectReminderDialog(
    changed: List<PendingSetting>,
    projecting: Boolean,
    onDismiss: () -> Unit,
) {
    // Each name is resolved and joined with the ideographic comma, so FPS and UI_SCALE give their
    // two labels joined by that comma; an empty list gives an empty string.
    val names = changed.map { stringResource(label(it)) }.joinToString("、")
    Dialog(onDismissRequest = onDismiss) {
        // Read inside the dialog content and passed to the body text style, so the message text
        // follows the compact layout setting.
        val compact = LocalCompact.current
        Column(
            modifier = Modifier
                .widthIn(max = 640.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(Dimens.cardRadius))
                .background(Palette.raised)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(
                stringResource(R.string.reconnect_reminder_title),
                color = Palette.text,
                style = UiType.status,
            )
            // The joined names are passed as the format argument to whichever of the two messages
            // matches the projection state.
            Text(
                stringResource(
                    if (projecting) R.string.reconnect_reminder_projecting
                    else R.string.reconnect_reminder_waiting,
                    names,
                ),
                color = Palette.text,
                style = UiType.rowTitle(compact).copy(
                    fontWeight = FontWeight.Normal, lineHeight = 1.5.em,
                ),
            )
            // The button calls the same onDismiss that the dialog gets for back presses and
            // outside taps, so every way of closing it does the same thing.
            ActionButton(
                stringResource(R.string.reconnect_reminder_ok), onDismiss,
                Modifier.align(Alignment.End), ActionKind.PRIMARY,
            )
        }
    }
}
