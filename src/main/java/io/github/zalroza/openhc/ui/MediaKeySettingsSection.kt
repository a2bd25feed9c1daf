/*
 * Shows one switch that mirrors the media-key preference and writes each change back through
 * MediaKeyPreferences.
 */
package io.github.zalroza.openhc.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource

import io.github.zalroza.openhc.R
import io.github.zalroza.openhc.settings.MediaKeyPreferences

/** Settings section for the media-key toggle. */
@Composable
fun MediaKeySettingsSection() {
    val context = LocalContext.current
    // Keyed on the context, so the preferences object is built again only when the context
    // changes.
    val prefs = remember(context) { MediaKeyPreferences(context) }

    // The stored value is read only on first composition. Later changes made elsewhere don't reach
    // this switch.
    var enabled by remember { mutableStateOf(prefs.enabled) }

    SettingsGroup(title = stringResource(R.string.settings_media_keys)) {
        // Both writes are needed: the state update redraws the switch, and the prefs assignment
        // keeps the choice.
        SwitchRow(
            title = stringResource(R.string.settings_media_keys_enabled),
            checked = enabled,
            hint = stringResource(R.string.settings_media_keys_hint),
            summary = stringResource(R.string.settings_media_keys_summary),
            onCheckedChange = {
                enabled = it
                prefs.enabled = it
            },
        )
    }
}
