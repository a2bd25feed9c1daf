/*
 * Folds connection signals into a new ConnectionUiState without holding state of its own. reduce
 * dispatches on the signal type. Wired progress and session events change the state only while an
 * attempt phase is active and not STOPPING. A stop request moves to STOPPING or straight to IDLE.
 * The end of an attempt chooses between IDLE and waiting for a replug. Video-size and decoder
 * reports that arrive after the attempt has left its phases are dropped, so they cannot change an
 * idle screen.
 */
package io.github.zalroza.openhc.connection

import io.github.zalroza.openhc.core.auth.AuthMode
import io.github.zalroza.openhc.core.session.SessionEvent
import io.github.zalroza.openhc.platform.usb.WiredEndReason

/**
 * 把传输信号折叠进顶层连接状态。纯函数，不持有可变状态：同一对 (状态, 信号) 必有同一结果。
 */
object ConnectionReducer {

    /** 一次连接尝试进行中的全部阶段。 */
    private val ATTEMPT_PHASES = setOf(
        Phase.PREPARING,
        Phase.WAITING_FOR_PHONE,
        Phase.USB_DEBUGGING_ON,
        Phase.WAITING_USB_PERMISSION,
        Phase.CONFIRM_ON_PHONE,
        Phase.CONNECTING,
        Phase.PAIRING,
        Phase.PROJECTING,
        Phase.STOPPING,
    )

    /**
     * AttemptStarted, ReplugWaiting, Blocked and AttemptFinished build a fresh state instead of
     * copying. This drops video, pin, flags and decoder details from earlier; only attempt, plus
     * the notice for ReplugWaiting, carries over.
     */
    fun reduce(state: ConnectionUiState, signal: ConnectionSignal): ConnectionUiState = when (signal) {
        is ConnectionSignal.AttemptStarted -> ConnectionUiState(
            phase = Phase.PREPARING,
            attempt = signal.attempt,
            active = true,
        )

        is ConnectionSignal.Wired -> onWired(state, signal.progress)
        is ConnectionSignal.Session -> onSession(state, signal.event)

        is ConnectionSignal.StopRequested -> when {
            // 空闲重复点击保持幂等
            state.phase == Phase.IDLE -> state
            // 等待重插时直接回到空闲
            state.phase == Phase.REPLUG_REQUIRED -> ConnectionUiState(
                phase = Phase.IDLE,
                attempt = state.attempt,
                active = false,
            )
            else -> state.copy(phase = Phase.STOPPING, step = null, pinCode = null, inputReady = false)
        }

        is ConnectionSignal.ReplugWaiting -> ConnectionUiState(
            phase = Phase.REPLUG_REQUIRED,
            step = if (signal.unplugged) Step.REPLUG_WAIT else Step.REPLUG_UNPLUG,
            notice = state.notice,
            attempt = state.attempt,
            active = true,
        )

        is ConnectionSignal.AttemptFinished -> onFinished(state, signal)

        is ConnectionSignal.Blocked -> ConnectionUiState(
            phase = Phase.IDLE,
            notice = signal.notice,
            attempt = state.attempt,
            active = false,
        )

        is ConnectionSignal.VideoSize ->
            if (state.phase in ATTEMPT_PHASES) state.copy(videoWidth = signal.width, videoHeight = signal.height) else state

        is ConnectionSignal.DecoderProblem ->
            if (state.phase in ATTEMPT_PHASES) state.copy(decoderProblem = signal.detail) else state
    }

    private fun onWired(state: ConnectionUiState, progress: WiredProgress): ConnectionUiState {
        // Without the STOPPING check, progress arriving during shutdown could pull the phase back
        // to an earlier stage.
        if (state.phase !in ATTEMPT_PHASES || state.phase == Phase.STOPPING) return state
        // 链路在拉起途中结束：进入 STOPPING，这条优先于下面的进度映射
        if (progress is WiredProgress.Ended) return stopping(state)
        // 手机已连上后，途中的进度不再覆盖状态
        if (state.phoneConnected) return state
        // The when has no else branch, so a new WiredProgress case must be mapped here before the
        // code compiles.
        return when (progress) {
            WiredProgress.WaitingForPhone -> state.copy(phase = Phase.WAITING_FOR_PHONE, step = null)
            WiredProgress.UsbDebuggingOn -> state.copy(phase = Phase.USB_DEBUGGING_ON, step = null)
            is WiredProgress.WaitingForUsbPermission -> state.copy(
                phase = Phase.WAITING_USB_PERMISSION,
                step = if (progress.forNetwork) Step.USB_PERMISSION_NETWORK else Step.USB_PERMISSION_PHONE,
            )
            // Sending car info and both network steps all show CONNECTING and differ only by step.
            WiredProgress.SendingCarInfo -> state.copy(phase = Phase.CONNECTING, step = Step.SENDING_CAR_INFO)
            is WiredProgress.WaitingForPhoneSwitch -> state.copy(
                phase = Phase.CONFIRM_ON_PHONE,
                step = if (progress.slow) Step.PHONE_SWITCH_SLOW else Step.PHONE_SWITCH,
            )
            WiredProgress.OpeningNetwork -> state.copy(phase = Phase.CONNECTING, step = Step.OPENING_NETWORK)
            // NetworkReady means the link is up but the phone has not yet connected over it, hence
            // WAITING_PHONE_LINK.
            WiredProgress.NetworkReady -> state.copy(phase = Phase.CONNECTING, step = Step.WAITING_PHONE_LINK)
            is WiredProgress.Ended -> stopping(state)
        }
    }

    /**
     * PhoneConnected sets phoneConnected, after which onWired ignores all non-terminal wired
     * progress for the rest of the attempt.
     */
    private fun onSession(state: ConnectionUiState, event: SessionEvent): ConnectionUiState {
        // This is the same guard as in onWired: session events count only during an active,
        // non-stopping attempt.
        if (state.phase !in ATTEMPT_PHASES || state.phase == Phase.STOPPING) return state
        return when (event) {
            // 手机连上了
            is SessionEvent.PhoneConnected -> state.copy(
                phoneConnected = true,
                phase = Phase.CONNECTING,
                step = Step.HANDSHAKE,
            )

            is SessionEvent.ControlHandshakeCompleted -> state.copy(phase = Phase.CONNECTING, step = Step.WAITING_AUTH)

            is SessionEvent.AuthStarted ->
                if (event.mode == AuthMode.PIN_PAIRING) state.copy(phase = Phase.PAIRING, step = null)
                else state.copy(phase = Phase.CONNECTING, step = Step.AUTHENTICATING)

            is SessionEvent.ShowPinCode -> state.copy(phase = Phase.PAIRING, step = null, pinCode = event.pinCode)

            is SessionEvent.Authenticated -> state.copy(phase = Phase.CONNECTING, step = Step.DEVICE_SESSION, pinCode = null)

            is SessionEvent.DeviceSessionReady -> state.copy(phase = Phase.CONNECTING, step = Step.WAITING_PROJECTION)

            is SessionEvent.ProjectionRequested -> state.copy(phase = Phase.CONNECTING, step = Step.NEGOTIATING)

            // 协商出的只是本轮尝试可能采用的参数；画面被首帧证实前不亮「正在显示」
            is SessionEvent.VideoNegotiated ->
                state.copy(phase = Phase.PROJECTING, step = null, pinCode = null, video = VideoInfo.of(event.video))

            // 暂停不改状态
            is SessionEvent.ProjectionPaused -> state

            // 手机接受播放后，按视频参数决定是否开启触控
            SessionEvent.PlayAccepted ->
                state.copy(inputReady = state.video?.touchInput == true)

            // 首帧已出：置为正在显示；事件没带视频参数时沿用协商结果
            is SessionEvent.VideoStarted -> state.copy(
                phase = Phase.PROJECTING,
                step = null,
                video = event.video?.let(VideoInfo::of) ?: state.video,
                firstFrame = true,
            )

            // 非终止诊断不改顶层状态
            is SessionEvent.Diagnostic -> state
            is SessionEvent.Ended -> stopping(state)
            // 控制端口开始监听不改状态
            is SessionEvent.ControlListening -> state
        }
    }

    /**
     * Keeps the video, firstFrame and phoneConnected values, and clears only the pin and touch.
     */
    private fun stopping(state: ConnectionUiState) = state.copy(
        phase = Phase.STOPPING,
        step = null,
        pinCode = null,
        inputReady = false,
    )

    /**
     * Settles the attempt; the result keeps only attempt and resets video, pin, touch and
     * phoneConnected.
     */
    private fun onFinished(state: ConnectionUiState, signal: ConnectionSignal.AttemptFinished): ConnectionUiState {
        // Example: replugRequired and keepConnecting both true with a Wired cause give
        // REPLUG_REQUIRED, REPLUG_UNPLUG and active true; the same flags with UserStop give IDLE
        // and inactive.
        val cause = signal.cause
        // 用户主动停下后不再等待重插
        val keepConnecting = cause !is EndCause.UserStop && signal.replugRequired && signal.keepConnecting
        return ConnectionUiState(
            phase = if (keepConnecting) Phase.REPLUG_REQUIRED else Phase.IDLE,
            step = if (keepConnecting) Step.REPLUG_UNPLUG else null,
            attempt = state.attempt,
            notice = when {
                // A user stop ends with no notice at all.
                cause is EndCause.UserStop -> null
                // Missing VPN consent gets its own notice; every other cause is wrapped in the
                // generic Ended notice.
                cause is EndCause.Wired && cause.reason == WiredEndReason.VPN_CONSENT_REQUIRED -> Notice.VpnConsentRequired
                else -> Notice.Ended(cause)
            },
            active = keepConnecting,
        )
    }
}
