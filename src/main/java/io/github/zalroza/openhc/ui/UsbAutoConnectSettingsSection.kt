/*
 * Shows one settings switch for USB auto-connect, starting from the flag that UsbAutoConnect
 * reports as stored. After each toggle the row writes the new value and then reads it back.
 */
package io.github.zalroza.openhc.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource

import io.github.zalroza.openhc.R
import io.github.zalroza.openhc.connection.UsbAutoConnect

/**
 * The "USB auto-connect" settings toggle, backed by [UsbAutoConnect].
 */
@Composable
fun UsbAutoConnectSettingsSection() {
    val context = LocalContext.current
    // Keyed on the context, so a new context reads the stored flag again instead of keeping the
    // old local value.
    var autoConnect by remember(context) { mutableStateOf(UsbAutoConnect.isEnabled(context)) }
    SwitchRow(
        title = stringResource(R.string.settings_usb_auto),
        checked = autoConnect,
        summary = stringResource(R.string.settings_usb_auto_summary),
        switchSemanticsText = stringResource(
            if (autoConnect) R.string.settings_usb_auto_hint_on
            else R.string.settings_usb_auto_hint_off
        ),
        onCheckedChange = { enabled ->
            UsbAutoConnect.setEnabled(context, enabled)
            // Read back what actually got stored, not what was asked for.
            autoConnect = UsbAutoConnect.isEnabled(context)
        },
    )
}
