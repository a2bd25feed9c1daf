package io.github.zalroza.openhc.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import io.github.zalroza.openhc.OpenHcApp
import io.github.zalroza.openhc.R
import io.github.zalroza.openhc.wifi.AdbSwitchResult
import io.github.zalroza.openhc.wifi.ScanPause
import io.github.zalroza.openhc.wifi.ScanPausePreferences

/**
 * The optional Wi-Fi-scan pause setting. Turning it on is gated by an explanation
 * dialog first.
 */
@Composable
fun ScanPauseSetting() {
    val context = LocalContext.current
    // Without an OpenHcApp application context there is no scanPause to observe, so nothing is
    // drawn.
    val app = context.applicationContext as? OpenHcApp ?: return
    val prefs = remember(context) { ScanPausePreferences(context) }

    // Seeded once from the stored preference. Later changes update this state and the preference
    // together so the switch and storage agree.
    var enabled by remember { mutableStateOf(prefs.enabled) }
    var confirming by remember { mutableStateOf(false) }

    val status by app.scanPause.status.collectAsState()
    // The outcome of the last check is only shown while the setting is on.
    val statusText = when (status.phase) {
        ScanPause.Phase.CHECKING -> R.string.settings_adb_checking
        ScanPause.Phase.PAUSING, ScanPause.Phase.PAUSED -> R.string.settings_scan_pause_paused
        ScanPause.Phase.RESTORING -> R.string.settings_scan_pause_restoring
        // While idle, a result is only shown if the setting is on. A null last result shows no
        // status line.
        ScanPause.Phase.IDLE -> if (!enabled) null else when (status.last) {
            AdbSwitchResult.DONE, AdbSwitchResult.READY,
            AdbSwitchResult.ALREADY_ON -> R.string.settings_scan_pause_ready
            AdbSwitchResult.ADB_OFF -> R.string.settings_adb_adb_off
            AdbSwitchResult.NOT_APPROVED -> R.string.settings_adb_not_approved
            AdbSwitchResult.TLS_ONLY -> R.string.settings_adb_tls_only
            AdbSwitchResult.UNSUPPORTED -> R.string.settings_scan_pause_unsupported
            AdbSwitchResult.DENIED -> R.string.settings_scan_pause_denied
            AdbSwitchResult.FAILED -> R.string.settings_adb_failed
            null -> null
        }
    }

    // The status line is in the warn colour while a check runs, and also while idle with any last
    // result other than DONE or READY, including none yet and ALREADY_ON. The PAUSING, PAUSED and
    // RESTORING phases never use it.
    val statusWarn = status.phase.let {
        it == ScanPause.Phase.CHECKING ||
            (it == ScanPause.Phase.IDLE &&
                status.last != AdbSwitchResult.DONE && status.last != AdbSwitchResult.READY)
    }
    SwitchRow(
        stringResource(R.string.settings_scan_pause),
        enabled,
        hint = stringResource(R.string.settings_scan_pause_hint),
        status = statusText?.let { stringResource(it) },
        statusWarn = statusWarn,
        summary = stringResource(R.string.settings_scan_pause_summary),
        onCheckedChange = { on ->
            if (on) {
                // Turning it on waits for the user to confirm the dialog.
                confirming = true
            } else {
                // Turning it off needs no confirmation.
                enabled = false
                // The preference is saved before the scan pause is told, matching the order used
                // when turning it on.
                prefs.enabled = false
                app.scanPause.settingChanged(false)
            }
        }
    )

    if (confirming) {
        // Cancel leaves enabled false, so the switch stays off. Confirm stores the setting before
        // starting a check, so the check runs with the preference already on.
        AdbConfirmDialog(
            title = stringResource(R.string.settings_scan_pause),
            text = stringResource(R.string.settings_scan_pause_confirm_text),
            onCancel = { confirming = false },
            onConfirm = {
                confirming = false
                enabled = true
                prefs.enabled = true
                app.scanPause.check()
            },
        )
    }
}

/** Explanation dialog shown before a setting is turned on. */
@Composable
fun AdbConfirmDialog(title: String, text: String, onCancel: () -> Unit, onConfirm: () -> Unit) {
    val compact = LocalCompact.current
    // Not dismissable by tapping outside; back still cancels.
    Dialog(
        onDismissRequest = onCancel,
        properties = DialogProperties(
            dismissOnClickOutside = false,
        ),
    ) {
        // The max width is applied before fillMaxWidth, so the card fills narrow screens but stops
        // at 640dp on wide ones.
        Column(
            modifier = Modifier
                .widthIn(max = 640.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(Dimens.cardRadius))
                .background(Palette.raised)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(title, style = UiType.status, color = Palette.text)
            // Weighted so a very long paragraph scrolls instead of pushing the buttons off
            // the bottom of the card.
            Text(
                text,
                modifier = Modifier
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState()),
                color = Palette.text,
                style = UiType.rowTitle(compact).copy(fontWeight = FontWeight.Normal, lineHeight = 1.5.em),
            )
            Row(
                modifier = Modifier.align(Alignment.End),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Cancel comes first so the primary confirm button sits at the trailing edge.
                ActionButton(stringResource(R.string.settings_adb_cancel), onCancel)
                ActionButton(
                    stringResource(R.string.settings_adb_confirm),
                    onConfirm,
                    kind = ActionKind.PRIMARY,
                )
            }
        }
    }
}
