/*
 * Builds the Compose rows for the wireless connection settings: a wired-only switch, a
 * connect-on-Bluetooth switch, and a three-way mode picker whose Car hotspot card holds credential
 * fields and a band choice. Every row reads its current value from one shared
 * WirelessSettingsState and sends user edits back through that state's change methods. The screen
 * is expected to obtain that state once through rememberWirelessSettingsState and then hand the
 * same instance to each setting. The car-hotspot name and password fields switch between
 * side-by-side and stacked layouts depending on the width they are offered.
 */
package io.github.zalroza.openhc.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.zalroza.openhc.R
import io.github.zalroza.openhc.settings.WirelessPreferences

/** Below this inner width the car-hotspot Name/Password fields stack one per
 *  line; at or above it they sit side by side. */
private val FIELDS_ACROSS_MIN: Dp = 560.dp

/**
 * Remember a [WirelessSettingsState] tied to the current context.
 */
@Composable
fun rememberWirelessSettingsState(): WirelessSettingsState {
    // The context is the remember key, so a new WirelessSettingsState is built whenever the
    // composition's context changes; otherwise the same instance survives recomposition.
    val context = LocalContext.current
    return remember(context) { WirelessSettingsState(context) }
}

/**
 * The extra note is passed only while wiredOnly is true; with the switch off, note is null.
 */
@Composable
fun WiredOnlySetting(state: WirelessSettingsState) {
    SwitchRow(
        title = stringResource(R.string.settings_wireless_wired_only),
        checked = state.wiredOnly,
        onCheckedChange = state::changeWiredOnly,
        hint = stringResource(R.string.settings_wireless_wired_only_hint),
        note = if (state.wiredOnly) stringResource(R.string.settings_wireless_wired_only_note) else null,
        summary = stringResource(R.string.settings_wireless_wired_only_summary),
    )
}

@Composable
fun ConnectOnBluetoothSetting(state: WirelessSettingsState) {
    SwitchRow(
        title = stringResource(R.string.settings_wireless_connect_on_bt),
        checked = state.connectOnBluetooth,
        onCheckedChange = state::changeConnectOnBluetooth,
        hint = stringResource(R.string.settings_wireless_connect_on_bt_hint),
        summary = stringResource(R.string.settings_wireless_connect_on_bt_summary),
    )
}

@Composable
fun WirelessModeSetting(state: WirelessSettingsState) {
    // When wifiDirectSupported is false, the function returns before composing anything, so the
    // mode picker is missing from the screen entirely.
    if (!WirelessPreferences.wifiDirectSupported) return

    CardChoiceRow(
        title = stringResource(R.string.settings_wireless_mode),
        options = listOf(
            CardOption(
                title = stringResource(R.string.settings_wireless_mode_hotspot),
                text = stringResource(R.string.settings_wireless_mode_hotspot_text),
            ),
            CardOption(
                title = stringResource(R.string.settings_wireless_mode_direct),
                text = stringResource(R.string.settings_wireless_mode_direct_text),
            ),
            CardOption(
                title = stringResource(R.string.settings_wireless_mode_car),
                text = stringResource(R.string.settings_wireless_mode_car_text),
            ),
        ),
        selected = when {
            // Order matters: if carHotspot and wifiDirect are both true, car hotspot wins and
            // index 2 is selected.
            state.carHotspot -> 2
            state.wifiDirect -> 1
            else -> 0
        },
        // Car hotspot (index 2) shows its credential fields and Direct (index 1)
        // its pairing guidance; Hotspot has no panel.
        body = { index ->
            when (index) {
                // Each branch yields a composable lambda instead of composing on the spot, so the
                // card row decides when to show the panel; null means the card has no panel.
                2 -> {
                    { CarHotspotFields(state) }
                }
                1 -> {
                    {
                        Column(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
                            verticalArrangement = Arrangement.spacedBy(2.dp),
                        ) {
                            InfoLine(stringResource(R.string.settings_wireless_mode_direct_steps))
                            InfoLine(stringResource(R.string.settings_wireless_mode_direct_accept))
                            InfoLine(stringResource(R.string.settings_wireless_mode_direct_phones))
                        }
                    }
                }
                else -> null
            }
        },
        onSelect = { index -> state.changeWirelessMode(index) },
        hint = stringResource(R.string.settings_wireless_mode_hint),
        summary = stringResource(R.string.settings_wireless_mode_summary),
    )
}

/**
 * The SSID and passphrase fields shown under the **Car hotspot** mode card, kept
 * together as one unit. They sit side by side when there is enough width and
 * stack on narrow windows. A note flags either field left blank. The band
 * choice follows below.
 */
@Composable
private fun CarHotspotFields(state: WirelessSettingsState) {
    GroupRow(spacing = 8.dp) {
        // The fields are created once here so the side-by-side and stacked layouts
        // share the same composables.
        val name = @Composable { modifier: Modifier ->
            CarHotspotNameField(state, modifier)
        }
        val password = @Composable { modifier: Modifier ->
            CarHotspotPasswordField(state, modifier)
        }
        // maxWidth is the width the parent offers here; at 400.dp the fields stack, at exactly
        // 560.dp they go side by side.
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            if (maxWidth >= FIELDS_ACROSS_MIN) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Equal weights split the row evenly after the 10.dp gap, so a 560.dp row
                    // gives each field (560 − 10) / 2 = 275.dp.
                    name(Modifier.weight(1f))
                    password(Modifier.weight(1f))
                }
            } else {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    name(Modifier.fillMaxWidth())
                    password(Modifier.fillMaxWidth())
                }
            }
        }
        // isEmpty treats only zero-length text as missing, so a name made only of spaces hides the
        // note.
        if (state.carHotspotName.isEmpty() || state.carHotspotPassword.isEmpty()) {
            RowNote(stringResource(R.string.settings_car_hotspot_missing))
        }
    }
    // The labels are fixed strings. The band is stored as a boolean, with index 1 meaning 5 GHz
    // and index 0 meaning 2.4 GHz, so picking 0 passes false.
    ChoiceRow(
        title = stringResource(R.string.settings_car_hotspot_band),
        options = listOf("2.4 GHz", "5 GHz"),
        selected = if (state.carHotspotFiveGhz) 1 else 0,
        onSelect = { index -> state.changeCarHotspotFiveGhz(index == 1) },
        hint = stringResource(R.string.settings_car_hotspot_band_hint),
        summary = stringResource(R.string.settings_car_hotspot_band_summary),
    )
    // Switching the car's hotspot on by itself belongs to this mode alone.
    CarHotspotAutoSetting()
}

/** The car hotspot's name, saved as it is typed. */
@Composable
fun CarHotspotNameField(state: WirelessSettingsState, modifier: Modifier) {
    // The field is controlled: it shows whatever state.carHotspotName holds, so a keystroke
    // appears only once changeCarHotspotName has updated that value.
    OutlinedTextField(
        value = state.carHotspotName,
        onValueChange = state::changeCarHotspotName,
        label = { Text(stringResource(R.string.settings_car_hotspot_name)) },
        singleLine = true,
        modifier = modifier,
    )
}

/** The car hotspot's password, masked, saved as it is typed. */
@Composable
fun CarHotspotPasswordField(state: WirelessSettingsState, modifier: Modifier) {
    // PasswordVisualTransformation hides only the displayed characters; changeCarHotspotPassword
    // receives the plain text, and the Password keyboard type asks the input method for a
    // password-style keyboard.
    OutlinedTextField(
        value = state.carHotspotPassword,
        onValueChange = state::changeCarHotspotPassword,
        label = { Text(stringResource(R.string.settings_car_hotspot_password)) },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        modifier = modifier,
    )
}
