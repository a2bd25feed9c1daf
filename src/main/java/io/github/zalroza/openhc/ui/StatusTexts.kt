/*
 * Turns connection state into user-facing text taken from string resources. `phaseTitle` and
 * `phaseHint` read a `Phase` or a whole `ConnectionUiState`, and `phaseHint` uses the fine-grained
 * `Step` whenever one is set. `noticeText` formats one-shot notices; an `Ended` notice nests
 * `endCauseText`, which hands off to `wiredEndText` or `sessionEndText`. The composable functions
 * must run inside composition because `stringResource` needs it. `stepHint` and `wiredEndText`
 * return only resource ids, and their composable callers resolve them.
 */
package io.github.zalroza.openhc.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import io.github.zalroza.openhc.R
import io.github.zalroza.openhc.connection.ConnectionUiState
import io.github.zalroza.openhc.connection.EndCause
import io.github.zalroza.openhc.connection.Notice
import io.github.zalroza.openhc.connection.Phase
import io.github.zalroza.openhc.connection.Step
import io.github.zalroza.openhc.core.auth.AuthFailure
import io.github.zalroza.openhc.core.hisight.HiSightEndReason
import io.github.zalroza.openhc.core.session.EndReason
import io.github.zalroza.openhc.platform.usb.WiredEndReason

// 状态到人话文案的映射,文案取自 strings.xml。

/** 运作阶段的一句人话标题。 */
@Composable
fun phaseTitle(phase: Phase): String {
    // The `when` is used as an expression over an enum with no `else`, so any new `Phase` value
    // fails to compile until it gets a title here.
    val resId =
        when (phase) {
            Phase.IDLE -> R.string.phase_idle
            Phase.PREPARING -> R.string.phase_preparing
            Phase.WAITING_FOR_PHONE -> R.string.phase_waiting_for_phone
            Phase.USB_DEBUGGING_ON -> R.string.phase_usb_debugging
            Phase.WAITING_USB_PERMISSION -> R.string.phase_usb_permission
            Phase.CONFIRM_ON_PHONE -> R.string.phase_confirm_on_phone
            Phase.CONNECTING -> R.string.phase_connecting
            Phase.PAIRING -> R.string.phase_pairing
            Phase.PROJECTING -> R.string.phase_projecting
            Phase.STOPPING -> R.string.phase_stopping
            Phase.REPLUG_REQUIRED -> R.string.phase_replug
        }
    return stringResource(resId)
}

/**
 * 连接主视图引导词:有 [Step] 细阶段时按细阶段取,否则按 Phase 兜底。投屏中拼实际分辨率
 * / 帧率;首帧未到时提示等待首帧,首帧后再区分触屏回传是否可用。
 */
@Composable
fun phaseHint(state: ConnectionUiState): String {
    val step = state.step
    // A non-null step wins and the phase is ignored, so phase `CONNECTING` with step `HANDSHAKE`
    // shows `hint_handshake`.
    if (step == null) {
        return when (state.phase) {
            Phase.IDLE -> stringResource(R.string.hint_idle)
            Phase.PREPARING -> stringResource(R.string.hint_preparing)
            Phase.WAITING_FOR_PHONE -> stringResource(R.string.hint_waiting_for_phone)
            Phase.USB_DEBUGGING_ON -> stringResource(R.string.hint_usb_debugging)
            Phase.WAITING_USB_PERMISSION -> stringResource(R.string.hint_usb_permission_phone)
            Phase.CONFIRM_ON_PHONE -> stringResource(R.string.hint_phone_switch)
            Phase.CONNECTING -> stringResource(R.string.hint_connecting)
            Phase.PAIRING -> {
                // A non-null `pinCode` selects `hint_pairing`; without one the waiting variant is
                // shown.
                if (state.pinCode != null) {
                    stringResource(R.string.hint_pairing)
                } else {
                    stringResource(R.string.hint_pairing_wait)
                }
            }
            Phase.PROJECTING -> {
                // Copying `video` into a local lets the null check below smart-cast it, which a
                // property of another class would not allow.
                val video = state.video
                // Branch order matters: no video means still negotiating, and before the first
                // frame the waiting text is shown even if touch is missing. Touch support only
                // changes the text after the first frame. For example, 1920×1080 at 60 fps with
                // `firstFrame` true and `touchInput` false gives `hint_projecting_no_touch` with
                // the arguments 1920, 1080, 60 in that order.
                when {
                    video == null -> stringResource(R.string.hint_negotiating)
                    !state.firstFrame ->
                        stringResource(
                            R.string.hint_projecting_waiting_frame,
                            video.width,
                            video.height,
                            video.fps,
                        )
                    !video.touchInput ->
                        stringResource(
                            R.string.hint_projecting_no_touch,
                            video.width,
                            video.height,
                            video.fps,
                        )
                    else ->
                        stringResource(
                            R.string.hint_projecting,
                            video.width,
                            video.height,
                            video.fps,
                        )
                }
            }
            Phase.STOPPING -> stringResource(R.string.hint_stopping)
            Phase.REPLUG_REQUIRED -> stringResource(R.string.hint_replug_unplug)
        }
    }
    // Here `step` is smart-cast to non-null because the null case returned above.
    return stringResource(stepHint(step))
}

/**
 * Several steps reuse the ids of phase hints: `USB_PERMISSION_PHONE` as `WAITING_USB_PERMISSION`,
 * `PHONE_SWITCH` as `CONFIRM_ON_PHONE`, `NEGOTIATING` as projecting without video, and
 * `REPLUG_UNPLUG` as `REPLUG_REQUIRED`. The same text therefore shows whether or not a step is
 * set.
 */
private fun stepHint(step: Step): Int =
    when (step) {
        Step.USB_PERMISSION_PHONE -> R.string.hint_usb_permission_phone
        Step.USB_PERMISSION_NETWORK -> R.string.hint_usb_permission_network
        Step.SENDING_CAR_INFO -> R.string.hint_sending_car_info
        Step.PHONE_SWITCH -> R.string.hint_phone_switch
        Step.PHONE_SWITCH_SLOW -> R.string.hint_phone_switch_slow
        Step.OPENING_NETWORK -> R.string.hint_opening_network
        Step.WAITING_PHONE_LINK -> R.string.hint_waiting_phone_link
        Step.HANDSHAKE -> R.string.hint_handshake
        Step.WAITING_AUTH -> R.string.hint_waiting_auth
        Step.AUTHENTICATING -> R.string.hint_authenticating
        Step.DEVICE_SESSION -> R.string.hint_device_session
        Step.WAITING_PROJECTION -> R.string.hint_waiting_projection
        Step.NEGOTIATING -> R.string.hint_negotiating
        Step.REPLUG_UNPLUG -> R.string.hint_replug_unplug
        Step.REPLUG_WAIT -> R.string.hint_replug_wait
    }

/** 一次性提示的一句人话文案。 */
@Composable
fun noticeText(notice: Notice): String =
    when (notice) {
        // Cases without a payload are matched by equality and the rest by type. Each carried
        // `reason` string is passed unchanged as the format argument, and `Ended` formats the
        // already resolved end-cause text into `notice_ended`.
        Notice.IdentityMissing -> stringResource(R.string.notice_identity_missing)
        is Notice.IdentityInvalid -> stringResource(R.string.notice_identity_invalid, notice.reason)
        Notice.VpnConsentRequired -> stringResource(R.string.notice_vpn_required)
        is Notice.VpnUnavailable -> stringResource(R.string.notice_vpn_unavailable, notice.reason)
        is Notice.TrustStoreCorrupt -> stringResource(R.string.notice_trust_corrupt, notice.reason)
        is Notice.TrustStoreUnavailable ->
            stringResource(R.string.notice_trust_unavailable, notice.reason)
        is Notice.StartFailed -> stringResource(R.string.notice_start_failed, notice.reason)
        is Notice.Ended -> stringResource(R.string.notice_ended, endCauseText(notice.cause))
    }

// ----- 终因文案 --------------------------------

@Composable
private fun endCauseText(cause: EndCause): String =
    when (cause) {
        // A user stop, a wired `STOPPED`, a session `LocalStop` and a projection `LOCAL_SHUTDOWN`
        // all resolve to `end_user_stop`, so these routes read the same.
        EndCause.UserStop -> stringResource(R.string.end_user_stop)
        is EndCause.Wired -> {
            // The reason text is resolved first and the detail is appended only when present. With
            // detail "timeout", the result is `end_with_detail` formatted with the reason text and
            // "timeout"; with no detail, it is the bare reason text.
            val reason = stringResource(wiredEndText(cause.reason))
            val detail = cause.detail
            if (detail == null) {
                reason
            } else {
                stringResource(R.string.end_with_detail, reason, detail)
            }
        }
        is EndCause.Session -> sessionEndText(cause.reason)
        is EndCause.Failure -> stringResource(R.string.end_failure, cause.message)
    }

/**
 * This function is not composable because it yields only an id, which `endCauseText` resolves. It
 * is exhaustive over `WiredEndReason`, so new values must be mapped here.
 */
private fun wiredEndText(reason: WiredEndReason): Int =
    when (reason) {
        WiredEndReason.STOPPED -> R.string.end_user_stop
        WiredEndReason.BUSY -> R.string.end_wired_busy
        WiredEndReason.USB_HOST_UNSUPPORTED -> R.string.end_wired_usb_host_unsupported
        WiredEndReason.VPN_CONSENT_REQUIRED -> R.string.end_wired_vpn_consent
        WiredEndReason.VPN_UNAVAILABLE -> R.string.end_wired_vpn_unavailable
        WiredEndReason.VPN_FAILED -> R.string.end_wired_vpn_failed
        WiredEndReason.PHONE_NOT_FOUND -> R.string.end_wired_phone_not_found
        WiredEndReason.USB_PERMISSION_DENIED -> R.string.end_wired_usb_denied
        WiredEndReason.USB_PERMISSION_TIMEOUT -> R.string.end_wired_usb_timeout
        WiredEndReason.CAR_INFO_FAILED -> R.string.end_wired_car_info_failed
        WiredEndReason.PHONE_DID_NOT_SWITCH -> R.string.end_wired_phone_did_not_switch
        WiredEndReason.USB_NETWORK_UNUSABLE -> R.string.end_wired_usb_network_unusable
        WiredEndReason.PHONE_UNPLUGGED -> R.string.end_wired_phone_unplugged
        WiredEndReason.LINK_LOST -> R.string.end_wired_link_lost
        WiredEndReason.VPN_REVOKED -> R.string.end_wired_vpn_revoked
        WiredEndReason.TUNNEL_CLOSED -> R.string.end_wired_tunnel_closed
        WiredEndReason.ERROR -> R.string.end_wired_error
    }

/**
 * This function returns text rather than an id because some branches format arguments and the last
 * branch bypasses resources entirely.
 */
@Composable
private fun sessionEndText(reason: EndReason): String =
    when (reason) {
        EndReason.LocalStop -> stringResource(R.string.end_user_stop)
        EndReason.ControlHandshakeTimeout -> stringResource(R.string.end_session_handshake_timeout)
        is EndReason.AuthFailed ->
            when (val f = reason.failure) {
                is AuthFailure.ConnectionClosed ->
                    stringResource(R.string.end_session_auth_closed)
                // `NotTrusted` gets its own text and `ConnectionClosed` is matched by type. Any
                // other `AuthFailure` is rendered with `toString()` inside
                // `end_session_auth_failed`.
                AuthFailure.NotTrusted -> stringResource(R.string.end_session_not_trusted)
                else -> stringResource(R.string.end_session_auth_failed, f.toString())
            }
        is EndReason.KeepAliveTimeout -> stringResource(R.string.end_session_keepalive)
        is EndReason.ProjectionEnded ->
            when (reason.reason) {
                // The nested `when` has no `else`, so each `HiSightEndReason` value needs its own
                // text here.
                HiSightEndReason.LOCAL_SHUTDOWN -> stringResource(R.string.end_user_stop)
                HiSightEndReason.PEER_TEARDOWN -> stringResource(R.string.end_projection_teardown)
                HiSightEndReason.CONTROL_CLOSED ->
                    stringResource(R.string.end_projection_control_closed)
                HiSightEndReason.VIDEO_CLOSED ->
                    stringResource(R.string.end_projection_video_closed)
                HiSightEndReason.REMOTE_CONTROL_CLOSED ->
                    stringResource(R.string.end_projection_remote_closed)
            }
        is EndReason.ProtocolError,
        is EndReason.PeerClosed,
        is EndReason.NetworkError,
        is EndReason.VideoSinkFailed,
        is EndReason.InternalError -> reason.toString()
    }
