package io.github.zalroza.openhc.ui

import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource

import io.github.zalroza.openhc.R
import io.github.zalroza.openhc.connection.VideoClarity
import io.github.zalroza.openhc.settings.ClarityPreferences

/**
 * The video clarity choice row, persisted through [ClarityPreferences]. The options show short
 * labels only; the hint line repeats the selected tier, with its bitrate for high / highest.
 */
@Composable
fun ClaritySettingsSection() {
    val context = LocalContext.current
    val preferences = remember(context) { ClarityPreferences(context) }
    // Read from preferences once. After that the local state drives the row, and each selection
    // writes both the state and the preferences.
    var clarity by remember { mutableStateOf(preferences.clarity) }
    val all = VideoClarity.entries

    // Options, selectedIndex and onSelect all index VideoClarity.entries, so the row order is the
    // enum declaration order.
    ChoiceRow(
        title = stringResource(R.string.settings_clarity),
        summary = stringResource(R.string.settings_clarity_summary),
        options = all.map { stringResource(it.shortLabel()) },
        selected = all.indexOf(clarity),
        hint = "${clarityLabel(clarity)}。${stringResource(R.string.settings_clarity_hint)}",
        onSelect = { index ->
            clarity = all[index]
            preferences.clarity = all[index]
        },
    )
}

/** Short choice-row label — no bitrate. */
@StringRes
private fun VideoClarity.shortLabel(): Int = when (this) {
    VideoClarity.STANDARD -> R.string.settings_clarity_standard_short
    VideoClarity.HIGH -> R.string.settings_clarity_high_short
    VideoClarity.HIGHEST -> R.string.settings_clarity_highest_short
}

/** The tier with its bitrate in Mbit/s, for the hint line under the rows. */
@Composable
private fun clarityLabel(clarity: VideoClarity): String {
    // A tier without a bitrate yields 0. Integer division truncates, so 2_500_000 bit/s shows as
    // 2. STANDARD ignores the value.
    val mbps = (clarity.bitrate ?: 0) / 1_000_000
    return when (clarity) {
        VideoClarity.STANDARD -> stringResource(R.string.settings_clarity_standard)
        VideoClarity.HIGH -> stringResource(R.string.settings_clarity_high, mbps)
        VideoClarity.HIGHEST -> stringResource(R.string.settings_clarity_highest, mbps)
    }
}
