/*
 * Shows the Bluetooth address that BluetoothAddressPolicy.choose picks from the system value and
 * the saved manual one, plus an editor for the manual value. The local savedManual mirrors
 * settings.manualBluetoothAddress, and Save and Clear write settings before updating it. The
 * effective address and its source are therefore recomputed on the next recomposition. Tapping the
 * row toggles the editor, whose text must pass normalize before it can be saved.
 */
package io.github.zalroza.openhc.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import io.github.zalroza.openhc.R
import io.github.zalroza.openhc.connection.BluetoothAddressPolicy
import io.github.zalroza.openhc.connection.BluetoothSource
import io.github.zalroza.openhc.settings.AppSettings

@Composable
fun BluetoothAddressSection(settings: AppSettings, systemAddress: String?) {
    // Settings is read only when this state is first created; later changes flow through
    // savedManual so the displayed choice updates without rereading settings.
    var savedManual by remember { mutableStateOf(settings.manualBluetoothAddress) }
    // The field is seeded once from the saved value and is not re-synced afterwards.
    var manualText by remember { mutableStateOf(savedManual.orEmpty()) }
    // Recomputed on every recomposition, so saving or clearing changes the shown address and
    // source straight away.
    val effective = BluetoothAddressPolicy.choose(systemAddress, savedManual)
    // The editor starts open only when no address is available. rememberSaveable keeps this flag
    // across configuration changes, while savedManual and manualText use remember and are reseeded
    // from settings then.
    var editing by rememberSaveable { mutableStateOf(effective.source == BluetoothSource.UNAVAILABLE) }

    ValueRow(
        title = stringResource(R.string.settings_bt),
        value = effective.address ?: stringResource(R.string.settings_bt_value_missing),
        hint = buildString {
            append(
                when (effective.source) {
                    BluetoothSource.SYSTEM_PROPERTY -> stringResource(
                        R.string.settings_bt_current_property,
                        effective.address.orEmpty(),
                    )
                    BluetoothSource.MANUAL -> stringResource(
                        R.string.settings_bt_current_manual,
                        effective.address.orEmpty(),
                    )
                    BluetoothSource.UNAVAILABLE -> stringResource(
                        R.string.settings_bt_current_unavailable,
                    )
                },
            )
            append('\n')
            append(stringResource(R.string.settings_bt_hint))
        },
        hintColor = if (effective.address == null) Palette.warn else Palette.text,
        expandable = effective.address != null,
        summary = stringResource(R.string.settings_bt_summary),
        onClick = { editing = !editing },
    )
    // The early return removes the editor entirely while the value row stays visible.
    if (!editing) return
    GroupRow(spacing = 8.dp) {
        // A null result marks unusable input, but the error is shown only for non-blank text, so
        // an empty field is never flagged.
        val normalized = BluetoothAddressPolicy.normalize(manualText)
        OutlinedTextField(
            value = manualText,
            onValueChange = { manualText = it },
            label = { Text(stringResource(R.string.settings_bt_manual_label)) },
            supportingText = if (manualText.isBlank() || normalized != null) {
                null
            } else {
                { Text(stringResource(R.string.settings_bt_manual_invalid)) }
            },
            isError = manualText.isNotBlank() && normalized == null,
            singleLine = true,
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
            modifier = Modifier.fillMaxWidth(),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // Save is disabled for invalid text or text whose normalized form already equals the
            // saved value. After saving, the field shows the normalized form.
            ActionButton(
                stringResource(R.string.action_save),
                kind = ActionKind.PRIMARY,
                enabled = normalized != null && normalized != savedManual,
                onClick = {
                    settings.manualBluetoothAddress = normalized
                    savedManual = normalized
                    manualText = normalized.orEmpty()
                },
            )
            // Clear is enabled only when a manual value is saved. It removes that value, so choose
            // then receives a null manual address.
            ActionButton(
                stringResource(R.string.action_clear),
                enabled = savedManual != null,
                onClick = {
                    settings.manualBluetoothAddress = null
                    savedManual = null
                    manualText = ""
                },
            )
        }
    }
}
