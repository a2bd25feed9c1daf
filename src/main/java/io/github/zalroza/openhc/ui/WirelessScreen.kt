/*
 * Builds the Compose contents of the wireless connection card: the scanning view with a QR code
 * and optional PIN, a status body, the idle and active button sets, and shared text lines.
 * WirelessScanContent measures its space with BoxWithConstraints and hands width, height, PIN
 * length and compact mode to QrPinLayout.plan, which returns the QR, PIN box, gap and spacing
 * sizes that QrAndPin draws. The stacked layout provides LocalCenteredText as true, so every
 * BodyText and Line inside it fills the width and centers. Button sets are chosen from the phase
 * and the current notice.
 */
package io.github.zalroza.openhc.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import io.github.zalroza.openhc.R
import io.github.zalroza.openhc.wireless.AutoHold
import io.github.zalroza.openhc.wireless.WirelessNotice
import io.github.zalroza.openhc.wireless.WirelessPhase
import io.github.zalroza.openhc.wireless.WirelessUiState

/** Extra white margin around the QR code, as a fraction of its size. */
private const val QR_EXTRA_QUIET = 0.04f

/** When true, [BodyText] and [Line] fill the width and center their text. */
val LocalCenteredText: ProvidableCompositionLocal<Boolean> = compositionLocalOf { false }

/**
 * Uses the side-by-side row only when sideBySide and fillHeight are both true, and the stacked
 * column otherwise.
 */
@Composable
fun ColumnScope.WirelessScanContent(
    state: WirelessUiState,
    qr: String,
    actions: WirelessActions,
    fillHeight: Boolean,
    sideBySide: Boolean,
) {
    val compact = LocalCompact.current
    if (sideBySide && fillHeight) {
        // QR on the left, texts and the stop button on the right.
        Row(Modifier.weight(1f).fillMaxWidth()) {
            // Both halves weigh 1f, so the QR plan gets half of the row width left after the
            // spacer, plus the full row height.
            BoxWithConstraints(
                Modifier.weight(1f).fillMaxHeight(),
                contentAlignment = Alignment.Center,
            ) {
                val pin = state.pinCode
                // A missing PIN is passed as length 0.
                QrAndPin(qr, pin, QrPinLayout.plan(maxWidth.value, maxHeight.value, pin?.length ?: 0, compact))
            }
            Spacer(Modifier.width((if (compact) 16 else 28).dp))
            // The text side scrolls when its lines are taller than the row, and is centered
            // vertically when they fit.
            Column(
                Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Center,
            ) {
                Text(wirelessPhaseTitle(state), color = Palette.text, style = UiType.cardTitle(compact))
                Spacer(Modifier.height(if (compact) 8.dp else 12.dp))
                ScanTexts(state)
                Spacer(Modifier.height(if (compact) 14.dp else 24.dp))
                StopButton(state, actions)
            }
        }
    } else {
        Text(
            wirelessPhaseTitle(state),
            modifier = Modifier.fillMaxWidth(),
            color = Palette.text,
            textAlign = TextAlign.Center,
            style = UiType.cardTitle(compact),
        )
        // With fillHeight, the QR box takes the column's leftover height. Without it, the box
        // wraps its content, and its height may be unbounded as the next lines handle.
        BoxWithConstraints(
            (if (fillHeight) Modifier.weight(1f) else Modifier).fillMaxWidth().padding(top = 8.dp),
            contentAlignment = Alignment.Center,
        ) {
            val pin = state.pinCode
            // Unbounded height (e.g. inside a scroll) leaves the plan limited by width only.
            val height = if (constraints.hasBoundedHeight) maxHeight.value else Float.POSITIVE_INFINITY
            QrAndPin(qr, pin, QrPinLayout.plan(maxWidth.value, height, pin?.length ?: 0, compact))
        }
        // The provider covers only this block, so the side-by-side texts stay start-aligned.
        CompositionLocalProvider(LocalCenteredText provides true) {
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                ScanTexts(state)
                Spacer(Modifier.height(if (compact) 10.dp else 16.dp))
                StopButton(state, actions)
            }
        }
    }
}

@Composable
private fun StopButton(state: WirelessUiState, actions: WirelessActions) {
    // Disabled only while the phase is STOPPING. Every other phase leaves it enabled.
    PillButton(
        stringResource(R.string.action_stop),
        actions.onStop,
        primary = false,
        enabled = state.phase != WirelessPhase.STOPPING,
    )
}

@Composable
private fun QrAndPin(qr: String, pin: String?, size: QrPinSize) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Spacer(Modifier.height(8.dp))
        // The modifier order matters: clip, then white background, then border, then padding, so
        // the padding shows as white margin inside the rounded border. For example, qr = 200 gives
        // 8 dp of white on each side.
        QrCodeImage(
            qr,
            Modifier
                .size(size.qr.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Color.White)
                .border(1.dp, Palette.divider, RoundedCornerShape(12.dp))
                .padding((size.qr * QR_EXTRA_QUIET).dp),
        )
        // The PIN row is drawn only when a PIN exists and the plan gave it a positive box size. A
        // pinBox of 0 leaves just the QR and the outer spacers.
        if (pin != null && size.pinBox > 0f) {
            Spacer(Modifier.height(size.pinTop.dp))
            PinBoxes(
                pin,
                size.pinBox.dp,
                size.pinGap.dp,
                contentDescription = stringResource(R.string.home_pin_description, pin),
            )
        }
        Spacer(Modifier.height(8.dp))
    }
}

/**
 * Lines come in a fixed order: hint, cable alternative, manual-address warning, notice, network,
 * beacon. The warning, notice and beacon lines show only when their state is present.
 */
@Composable
private fun ScanTexts(state: WirelessUiState) {
    BodyText(wirelessHint(state))
    Line(stringResource(R.string.home_connect_or_cable), Palette.muted)
    if (state.addressMismatch) {
        Line(stringResource(R.string.wireless_warning_manual_address), Palette.warn)
    }
    state.notice?.let { Line(wirelessNoticeText(it), Palette.warn) }
    Line(wirelessNetworkText(state), Palette.muted)
    // The beacon line is skipped when there is no beacon or when wirelessBeaconText returns null
    // for it.
    state.beacon?.let { wirelessBeaconText(it) }?.let { Line(it, Palette.muted) }
}

/**
 * Shows the same hint, network and warning lines as the scan view but no QR. The PIN row, when a
 * PIN exists, sits below the network line and spans the full width.
 */
@Composable
fun WirelessStatusBody(state: WirelessUiState) {
    val compact = LocalCompact.current
    BodyText(wirelessHint(state))
    Line(wirelessNetworkText(state), Palette.muted)
    state.pinCode?.let { pin ->
        BoxWithConstraints(Modifier.fillMaxWidth().padding(top = 14.dp)) {
            // pinRow turns the available width, PIN length and base box size into a pair of box
            // size and gap.
            val (box, gap) = QrPinLayout.pinRow(maxWidth.value, pin.length, if (compact) QrPinLayout.PIN_BOX_COMPACT else QrPinLayout.PIN_BOX)
            PinBoxes(
                pin,
                box.dp,
                gap.dp,
                Modifier.fillMaxWidth(),
                stringResource(R.string.home_pin_description, pin),
            )
        }
    }
    if (state.addressMismatch) {
        Line(stringResource(R.string.wireless_warning_manual_address), Palette.warn)
    }
    state.notice?.let { Line(wirelessNoticeText(it), Palette.warn) }
    state.beacon?.let { wirelessBeaconText(it) }?.let { Line(it, Palette.muted) }
}

/** Shows the auto-hold reason only when it needs no user action. */
@Composable
fun WirelessIdleLines(state: WirelessUiState) {
    // Holds that need an action are dropped here, and so is a hold whose text resolves to null;
    // either case renders nothing.
    state.autoHold
        ?.takeUnless { it.needsAction() }
        ?.let { wirelessAutoHoldText(it) }
        ?.let { Line(it, Palette.muted) }
}

/**
 * Returns true for the nine listed holds and false for any other AutoHold value.
 */
fun AutoHold.needsAction(): Boolean = when (this) {
    AutoHold.OVERLAY_MISSING,
    AutoHold.UI_NOT_SHOWN,
    AutoHold.HOTSPOT_UNSUPPORTED,
    AutoHold.IDENTITY_MISSING,
    AutoHold.BLUETOOTH_OFF,
    AutoHold.PERMISSIONS_MISSING,
    AutoHold.ADVERTISING_UNSUPPORTED,
    AutoHold.BLUETOOTH_ADDRESS_MISSING,
    AutoHold.START_FAILED -> true
    else -> false
}

/**
 * Fills the width when centered, because TextAlign.Center only centers within the Text's own
 * bounds.
 */
@Composable
fun BodyText(text: String, color: Color = Palette.text2) {
    val centered = LocalCenteredText.current
    Text(
        text,
        modifier = if (centered) Modifier.fillMaxWidth() else Modifier,
        color = color,
        textAlign = if (centered) TextAlign.Center else TextAlign.Start,
        style = UiType.cardText(LocalCompact.current),
    )
}

/**
 * The 8 dp top padding is applied before the width fill, so it holds in both modes.
 */
@Composable
fun Line(text: String, color: Color) {
    val centered = LocalCenteredText.current
    Text(
        text,
        modifier = Modifier.padding(top = 8.dp).then(if (centered) Modifier.fillMaxWidth() else Modifier),
        color = color,
        textAlign = if (centered) TextAlign.Center else TextAlign.Start,
        style = UiType.hint,
    )
}

/**
 * The show-projection button appears only in the PROJECTING phase. Stop follows the same enabled
 * rule as StopButton.
 */
@Composable
fun WirelessActiveButtons(state: WirelessUiState, actions: WirelessActions) {
    if (state.phase == WirelessPhase.PROJECTING) {
        PillButton(stringResource(R.string.action_show_projection), actions.onShowProjection)
    }
    PillButton(
        stringResource(R.string.action_stop),
        actions.onStop,
        primary = false,
        enabled = state.phase != WirelessPhase.STOPPING,
    )
}

/**
 * canStart gates only the start button in the fallback branch. The start buttons offered beside a
 * notice action are always enabled.
 */
@Composable
fun WirelessIdleButtons(state: WirelessUiState, canStart: Boolean, actions: WirelessActions) {
    val start = stringResource(R.string.home_connect_start)
    // For example, a PermissionsDenied notice with permanently = true gives an app-settings button
    // plus a secondary start. With permanently = false it gives a single grant button.
    when (val notice = state.notice) {
        is WirelessNotice.PermissionsDenied ->
            if (notice.permanently) {
                PillButton(stringResource(R.string.wireless_action_app_settings), actions.onOpenAppSettings)
                PillButton(start, actions.onStart, primary = false)
            } else {
                // The grant button calls the same onStart action as the start button.
                PillButton(stringResource(R.string.wireless_action_grant), actions.onStart)
            }
        // The Bluetooth enable button is primary, and start is offered as a secondary button.
        WirelessNotice.BluetoothOff -> {
            PillButton(stringResource(R.string.wireless_action_enable_bt), actions.onEnableBluetooth)
            PillButton(start, actions.onStart, primary = false)
        }
        // Once the address is filled in, start is offered beside the fill button; the trust-store
        // branch offers no start button.
        WirelessNotice.BluetoothAddressMissing -> {
            PillButton(stringResource(R.string.wireless_action_fill_bt), actions.onOpenSettings)
            PillButton(start, actions.onStart, primary = false)
        }
        is WirelessNotice.TrustStoreCorrupt ->
            PillButton(stringResource(R.string.action_reset_trust), actions.onResetTrustStore)
        else -> PillButton(start, actions.onStart, enabled = canStart, wide = true)
    }
}
