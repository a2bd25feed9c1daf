/*
 * Turns wireless connection state into localized display strings for Compose. Each public function
 * takes one piece of state (phase, current step, notice, discovery status or background hold) and
 * resolves it through stringResource, so all of them must be called during composition. Flags on
 * the state (autoReconnect, direct) pick between text variants of the same case. Ended notices go
 * through endedText and then wirelessEndText, except wired end reasons, which are handed to the
 * shared noticeText. Discovery status and hold state can return null, meaning no text.
 */
package io.github.zalroza.openhc.ui

import android.Manifest
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import io.github.zalroza.openhc.R
import io.github.zalroza.openhc.connection.EndCause
import io.github.zalroza.openhc.connection.Notice
import io.github.zalroza.openhc.core.auth.AuthFailure
import io.github.zalroza.openhc.core.session.WirelessEndReason
import io.github.zalroza.openhc.core.session.WirelessStep as SessionStep
import io.github.zalroza.openhc.wireless.AutoHold
import io.github.zalroza.openhc.wireless.BeaconStatus
import io.github.zalroza.openhc.wireless.WirelessEndCause
import io.github.zalroza.openhc.wireless.WirelessNotice
import io.github.zalroza.openhc.wireless.WirelessPhase
import io.github.zalroza.openhc.wireless.WirelessStep
import io.github.zalroza.openhc.wireless.WirelessUiState

/** Title for the current wireless phase. */
@Composable
fun wirelessPhaseTitle(state: WirelessUiState): String =
    stringResource(
        when (state.phase) {
            WirelessPhase.IDLE -> R.string.wireless_phase_idle
            // While autoReconnect is set, PREPARING and WAITING_FOR_SCAN share one auto title, so
            // the title does not flip between them during an automatic attempt.
            WirelessPhase.PREPARING -> if (state.autoReconnect) {
                R.string.wireless_phase_auto
            } else {
                R.string.wireless_phase_preparing
            }
            WirelessPhase.WAITING_FOR_SCAN -> if (state.autoReconnect) {
                R.string.wireless_phase_auto
            } else {
                R.string.wireless_phase_scan
            }
            WirelessPhase.CONNECTING -> R.string.wireless_phase_connecting
            WirelessPhase.PROJECTING -> R.string.wireless_phase_projecting
            WirelessPhase.STOPPING -> R.string.wireless_phase_stopping
        }
    )

/** Translate a wireless session step (or, without one, the phase) to its current-attempt hint. */
@Composable
fun wirelessHint(state: WirelessUiState): String {
    // A non-null step always wins over the phase. Only when step is null does the elvis return a
    // hint chosen by phase alone.
    val step = state.step ?:
        return when (state.phase) {
            WirelessPhase.PREPARING -> stringResource(R.string.wireless_hint_preparing)
            WirelessPhase.IDLE -> stringResource(R.string.wireless_hint_idle)
            // Only WAITING_FOR_SCAN swaps to the auto hint under autoReconnect. PREPARING keeps
            // its own hint even though it shares the auto title above.
            WirelessPhase.WAITING_FOR_SCAN -> stringResource(
                if (state.autoReconnect) {
                    R.string.wireless_hint_auto
                } else {
                    R.string.wireless_hint_scan
                }
            )
            WirelessPhase.CONNECTING -> stringResource(R.string.hint_connecting)
            WirelessPhase.PROJECTING -> {
                val projection = state.projection
                // The branch order matters. The first branch handles a null video, so each later
                // branch can safely read width, height and fps. The first-frame check comes before
                // the touch check, so a stream that has no frame yet shows the waiting text
                // whether or not it supports touch.
                when {
                    projection.video == null -> stringResource(R.string.hint_negotiating)
                    !projection.firstFrame -> stringResource(
                        R.string.hint_projecting_waiting_frame,
                        projection.video.width,
                        projection.video.height,
                        projection.video.fps,
                    )
                    !projection.video.touchInput -> stringResource(
                        R.string.hint_projecting_no_touch,
                        projection.video.width,
                        projection.video.height,
                        projection.video.fps,
                    )
                    else -> stringResource(
                        R.string.hint_projecting,
                        projection.video.width,
                        projection.video.height,
                        projection.video.fps,
                    )
                }
            }
            WirelessPhase.STOPPING -> stringResource(R.string.wireless_hint_stopping)
        }
    // The step path also passes state.direct, because three steps have direct and hotspot
    // variants.
    return stringResource(stepHint(step, state.direct))
}

/**
 * Returns a resource id rather than a string, so it needs no composition. For the three network
 * steps, direct picks the direct text and false picks the hotspot text.
 */
private fun stepHint(step: WirelessStep, direct: Boolean): Int =
    when (step) {
        WirelessStep.BLUETOOTH_HANDSHAKE -> R.string.wireless_hint_bt_handshake
        WirelessStep.WAITING_AUTH -> R.string.wireless_hint_waiting_auth
        WirelessStep.CONFIRM_ON_PHONE -> R.string.wireless_hint_confirm_on_phone
        WirelessStep.AUTH_PAIRING -> R.string.wireless_hint_auth_pairing
        WirelessStep.AUTH_TRUSTED -> R.string.wireless_hint_auth_trusted
        WirelessStep.NEGOTIATING_WIFI -> if (direct) {
            R.string.wireless_hint_negotiating_direct
        } else {
            R.string.wireless_hint_negotiating_hotspot
        }
        WirelessStep.SENDING_NETWORK -> if (direct) {
            R.string.wireless_hint_sending_direct
        } else {
            R.string.wireless_hint_sending_hotspot
        }
        WirelessStep.WAITING_PHONE_JOIN -> if (direct) {
            R.string.wireless_hint_waiting_join_direct
        } else {
            R.string.wireless_hint_waiting_join_hotspot
        }
        WirelessStep.WIFI_HANDSHAKE -> R.string.wireless_hint_wifi_handshake
        WirelessStep.DEVICE_SESSION -> R.string.wireless_hint_device_session
        WirelessStep.WAITING_PROJECTION -> R.string.wireless_hint_waiting_projection
        WirelessStep.NEGOTIATING_PROJECTION -> R.string.wireless_hint_negotiating_projection
    }

/** Translate a wireless notice. */
@Composable
fun wirelessNoticeText(notice: WirelessNotice): String =
    when (notice) {
        WirelessNotice.IdentityMissing -> stringResource(R.string.notice_identity_missing)
        is WirelessNotice.IdentityInvalid -> stringResource(
            R.string.notice_identity_invalid,
            notice.reason,
        )
        WirelessNotice.BluetoothAddressMissing -> stringResource(
            R.string.wireless_notice_bt_address,
        )
        WirelessNotice.BluetoothUnsupported -> stringResource(
            R.string.wireless_notice_bt_unsupported,
        )
        WirelessNotice.BluetoothOff -> stringResource(R.string.wireless_notice_bt_off)
        WirelessNotice.HotspotUnsupported -> stringResource(
            R.string.wireless_notice_hotspot_unsupported,
        )
        is WirelessNotice.PermissionsDenied -> when {
            // approximateOnly is checked first, so it overrides permanently, and the list of
            // missing permissions is not shown in that case.
            notice.approximateOnly -> stringResource(R.string.wireless_notice_precise_location)
            notice.permanently -> stringResource(
                R.string.wireless_notice_permissions_permanent,
                permissionNames(notice.missing),
            )
            else -> stringResource(
                R.string.wireless_notice_permissions,
                permissionNames(notice.missing),
            )
        }
        WirelessNotice.WiredActive -> stringResource(R.string.wireless_notice_wired_active)
        WirelessNotice.WiredOnly -> stringResource(R.string.wireless_notice_wired_only)
        is WirelessNotice.TrustStoreCorrupt -> stringResource(
            R.string.notice_trust_corrupt,
            notice.reason,
        )
        is WirelessNotice.TrustStoreUnavailable -> stringResource(
            R.string.notice_trust_unavailable,
            notice.reason,
        )
        is WirelessNotice.StartFailed -> stringResource(R.string.notice_start_failed, notice.reason)
        is WirelessNotice.Ended -> endedText(notice.cause, notice.direct)
    }

/**
 * Any permission other than BLUETOOTH_CONNECT or NEARBY_WIFI_DEVICES falls to the location label.
 * Two location permissions in the list would therefore show that label twice. An empty list joins
 * to an empty string. Calling stringResource inside map works because map is inline and runs
 * within this composable.
 */
@Composable
private fun permissionNames(permissions: List<String>): String =
    permissions.map { permission ->
        stringResource(
            when (permission) {
                Manifest.permission.BLUETOOTH_CONNECT -> R.string.wireless_perm_bluetooth
                Manifest.permission.NEARBY_WIFI_DEVICES -> R.string.wireless_perm_nearby_wifi
                else -> R.string.wireless_perm_location
            }
        )
    }.joinToString(stringResource(R.string.wireless_perm_list_separator))

@Composable
private fun endedText(cause: WirelessEndCause, direct: Boolean): String {
    // A wired end reason is unwrapped and rebuilt as a wired Notice.Ended. The whole text then
    // comes from noticeText, without the wireless ended wrapper used below.
    val wired = (cause as? WirelessEndCause.Session)?.reason as? WirelessEndReason.Wired
    if (wired != null) return noticeText(Notice.Ended(EndCause.Session(wired.reason)))
    val detail = when (cause) {
        WirelessEndCause.UserStop -> stringResource(R.string.end_user_stop)
        is WirelessEndCause.Failure -> stringResource(R.string.end_failure, cause.message)
        is WirelessEndCause.Session -> wirelessEndText(cause.reason, direct)
    }
    // Every other cause becomes the detail argument of one wireless ended template. For example,
    // UserStop yields the ended template filled with the user-stop text.
    return stringResource(R.string.wireless_notice_ended, detail)
}

/**
 * The direct flag is passed through so network-step failures can name the direct or hotspot
 * variant, matching the hints shown during the attempt.
 */
@Composable
private fun wirelessEndText(reason: WirelessEndReason, direct: Boolean): String =
    when (reason) {
        WirelessEndReason.LocalStop -> stringResource(R.string.end_user_stop)
        is WirelessEndReason.Wired -> reason.toString()
        is WirelessEndReason.AuthFailed -> when (val failure = reason.failure) {
            is AuthFailure.ConnectionClosed -> stringResource(R.string.wireless_end_auth_closed)
            AuthFailure.NotTrusted -> stringResource(R.string.wireless_end_not_trusted)
            else -> stringResource(R.string.wireless_end_auth_failed, failure.toString())
        }
        is WirelessEndReason.Failed -> stringResource(
            when (reason.step) {
                SessionStep.BLUETOOTH -> R.string.wireless_end_step_bluetooth
                SessionStep.AUTH -> R.string.wireless_end_step_auth
                SessionStep.NEGOTIATION -> R.string.wireless_end_step_negotiation
                SessionStep.WIFI_NETWORK -> if (direct) {
                    R.string.wireless_end_step_direct
                } else {
                    R.string.wireless_end_step_hotspot
                }
                SessionStep.PHONE_JOIN -> if (direct) {
                    R.string.wireless_end_step_join_direct
                } else {
                    R.string.wireless_end_step_join_hotspot
                }
            },
            reason.detail,
        )
        is WirelessEndReason.ReconnectFailed -> if (reason.needsPairing) {
            stringResource(R.string.wireless_end_reconnect_pairing)
        } else {
            stringResource(R.string.wireless_end_reconnect, reason.detail)
        }
        is WirelessEndReason.InternalError -> stringResource(
            R.string.wireless_end_internal,
            reason.message,
        )
    }

/** Translate wireless phone-discovery status. */
@Composable
fun wirelessBeaconText(status: BeaconStatus): String? =
    when (status) {
        BeaconStatus.Starting -> stringResource(R.string.wireless_beacon_starting)
        is BeaconStatus.Advertising -> stringResource(
            R.string.wireless_beacon_advertising,
            status.publishes,
        )
        is BeaconStatus.Retrying -> stringResource(
            R.string.wireless_beacon_retrying,
            status.reason,
            (status.retryInMillis / 1000).toInt(),
        )
        is BeaconStatus.Failed -> stringResource(R.string.wireless_beacon_failed, status.reason)
        // Stopped has no text. The nullable return lets callers leave the line out instead of
        // showing an empty string.
        BeaconStatus.Stopped -> null
    }

/** Translate background wireless-hold state. */
@Composable
fun wirelessAutoHoldText(hold: AutoHold): String? =
    when (hold) {
        // DISABLED is the only hold state without text. Every other state maps to its own message.
        AutoHold.DISABLED -> null
        AutoHold.READY -> stringResource(R.string.wireless_auto_hold_ready)
        AutoHold.PAUSED_BY_USER -> stringResource(R.string.wireless_auto_hold_paused)
        AutoHold.WIRED_ACTIVE -> stringResource(R.string.wireless_auto_hold_wired)
        AutoHold.NO_KNOWN_PHONE -> stringResource(R.string.wireless_auto_hold_no_known)
        AutoHold.OVERLAY_MISSING -> stringResource(R.string.wireless_auto_hold_overlay)
        AutoHold.UI_NOT_SHOWN -> stringResource(R.string.wireless_auto_hold_ui_not_shown)
        AutoHold.HOTSPOT_UNSUPPORTED ->
            stringResource(R.string.wireless_auto_hold_hotspot_unsupported)
        AutoHold.IDENTITY_MISSING -> stringResource(R.string.wireless_auto_hold_identity)
        AutoHold.NO_PAIRED_PHONE -> stringResource(R.string.wireless_auto_hold_no_phone)
        AutoHold.BLUETOOTH_OFF -> stringResource(R.string.wireless_auto_hold_bt_off)
        AutoHold.PERMISSIONS_MISSING ->
            stringResource(R.string.wireless_auto_hold_permissions)
        AutoHold.ADVERTISING_UNSUPPORTED ->
            stringResource(R.string.wireless_auto_hold_unsupported)
        AutoHold.BLUETOOTH_ADDRESS_MISSING ->
            stringResource(R.string.wireless_auto_hold_address)
        // FOREGROUND_UNAVAILABLE and START_FAILED take fixed texts with no reason argument, unlike
        // the StartFailed notice, which includes its reason.
        AutoHold.FOREGROUND_UNAVAILABLE ->
            stringResource(R.string.wireless_auto_hold_foreground)
        AutoHold.START_FAILED -> stringResource(R.string.wireless_auto_hold_failed)
        AutoHold.WIRED_ONLY -> stringResource(R.string.wireless_auto_hold_wired_only)
    }
