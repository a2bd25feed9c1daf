/*
 * Provides a settings row that starts a Bluetooth LE pairing flow, plus the dialog that shows its
 * progress. Tapping the row finds which SDK-dependent permissions are still missing, requests only
 * those, and then sets a remembered active flag that puts the dialog on screen. The dialog owns
 * one LePairingSession while it is composed: it starts the session on entry, closes it on
 * disposal, and re-renders whenever the session's status flow emits. pairingMessage turns each
 * stage, and for failures each failure kind, into localized text.
 */
package io.github.zalroza.openhc.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.runtime.DisposableEffect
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
import androidx.core.content.ContextCompat
import io.github.zalroza.openhc.R
import io.github.zalroza.openhc.wireless.LePairingFailure
import io.github.zalroza.openhc.wireless.LePairingRules
import io.github.zalroza.openhc.wireless.LePairingSession
import io.github.zalroza.openhc.wireless.LePairingStage
import io.github.zalroza.openhc.wireless.LePairingStatus

@Composable
fun LePairingSetting() {
    val context: Context = LocalContext.current
    // Single switch for showing the dialog; it is set by the row tap or the permission callback
    // and cleared only through onClose.
    var active by remember { mutableStateOf(false) }
    // The dialog opens whatever the permission result; it reports missing permissions itself.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        active = true
    }
    ValueRow(
        title = stringResource(R.string.settings_le_pair),
        value = stringResource(R.string.settings_le_pair_value),
        hint = stringResource(R.string.settings_le_pair_hint),
        summary = stringResource(R.string.settings_le_pair_summary),
    ) {
        // The required list depends on the running SDK level, so the prompt asks only for
        // permissions not yet granted.
        val missing = LePairingRules.requiredPermissions(Build.VERSION.SDK_INT).filter { permission ->
            ContextCompat.checkSelfPermission(context, permission) !=
                PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) {
            active = true
        } else {
            try {
                permissionLauncher.launch(missing.toTypedArray())
            } catch (_: ActivityNotFoundException) {
                // If no activity can handle the permission request, the dialog opens anyway and
                // reports the missing permissions through the session's failure status.
                active = true
            }
        }
    }
    if (active) {
        // Leaving composition here disposes the dialog, which in turn closes its session.
        LePairingDialog(onClose = { active = false })
    }
}

@Composable
private fun LePairingDialog(onClose: () -> Unit) {
    val context = LocalContext.current
    // Keyed on context, so a new context builds a new session, and the DisposableEffect below
    // closes the old one before starting the new one.
    val session = remember(context) { LePairingSession(context) }
    DisposableEffect(session) {
        session.start()
        // Closing on disposal means every way out of the dialog, whether a button, back press or a
        // parent leaving composition, stops the session.
        onDispose { session.close("对话框关了") }
    }
    val status by session.status.collectAsState()
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            dismissOnClickOutside = false,
        ),
    ) {
        Column(
            Modifier.widthIn(max = 560.dp).fillMaxWidth()
                .clip(RoundedCornerShape(Dimens.cardRadius))
                .background(Palette.raised)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(
                stringResource(R.string.le_pair_title),
                color = Palette.text, style = UiType.status,
            )
            Text(
                text = pairingMessage(status),
                modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()),
                color = if (status.stage == LePairingStage.FAILED) Palette.warn else Palette.text,
                style = UiType.rowTitle(LocalCompact.current)
                    .copy(fontWeight = FontWeight.Normal, lineHeight = 1.5.em),
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
                modifier = Modifier.align(Alignment.End),
            ) {
                // Both buttons only call onClose; any ending of the session happens through
                // disposal, not here.
                ActionButton(
                    stringResource(R.string.le_pair_cancel),
                    onClick = onClose,
                )
                ActionButton(
                    stringResource(R.string.le_pair_done),
                    onClick = onClose, kind = ActionKind.PRIMARY,
                )
            }
        }
    }
}

@Composable
private fun pairingMessage(status: LePairingStatus): String {
    val name = "OpenHC-Pair"
    // Fallback text used by the GATT and advertising messages when the status carries no detail.
    val detail = status.detail ?: stringResource(R.string.le_pair_reason_unknown)
    return when (status.stage) {
        LePairingStage.PREPARING -> stringResource(R.string.le_pair_preparing)
        LePairingStage.ADVERTISING -> stringResource(R.string.le_pair_advertising, name)
        LePairingStage.BONDING -> stringResource(R.string.le_pair_bonding)
        LePairingStage.PAIRED -> stringResource(R.string.le_pair_paired)
        LePairingStage.BOND_FAILED -> stringResource(R.string.le_pair_bond_failed, name)
        LePairingStage.EXPIRED -> stringResource(R.string.le_pair_expired)
        LePairingStage.FAILED -> when (status.failure) {
            LePairingFailure.NO_BLUETOOTH -> stringResource(R.string.le_pair_failed_no_bluetooth)
            LePairingFailure.BLUETOOTH_OFF -> stringResource(R.string.le_pair_failed_bluetooth_off)
            LePairingFailure.PERMISSIONS -> stringResource(R.string.le_pair_failed_permissions)
            LePairingFailure.NAME_UNKNOWN -> stringResource(R.string.le_pair_failed_name_unknown, name)
            LePairingFailure.NAME_NOT_SAVED -> stringResource(R.string.le_pair_failed_name_not_saved)
            LePairingFailure.RENAME_REFUSED -> stringResource(R.string.le_pair_failed_rename)
            LePairingFailure.GATT -> stringResource(R.string.le_pair_failed_gatt, detail)
            LePairingFailure.ADVERTISING_UNSUPPORTED -> stringResource(R.string.le_pair_failed_unsupported)
            LePairingFailure.ADVERTISING_BUSY -> stringResource(R.string.le_pair_failed_busy)
            // A FAILED stage with no failure kind is reported with the generic advertising failure
            // message.
            null, LePairingFailure.ADVERTISING -> stringResource(R.string.le_pair_failed_advertising, detail)
        }
    }
}
