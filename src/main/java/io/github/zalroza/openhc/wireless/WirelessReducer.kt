/*
 * Folds wireless-tab signals into a new WirelessUiState and keeps no state of its own. reduce
 * dispatches each signal. Wireless events go through onWireless. Session events go through
 * onSession, which first hands the event to ConnectionReducer when feedsProjection allows, then
 * sets phase and step. Both handlers ignore events unless the state is live: in an attempt phase
 * and not yet STOPPING. AttemptStarted, Blocked and AttemptFinished each build a fresh state.
 * Blocked and AttemptFinished carry over only attempt and autoHold; AttemptStarted takes attempt
 * from the signal and keeps the old notice only on auto-reconnect.
 */
package io.github.zalroza.openhc.wireless

import io.github.zalroza.openhc.connection.ConnectionReducer
import io.github.zalroza.openhc.connection.ConnectionSignal
import io.github.zalroza.openhc.connection.ConnectionUiState
import io.github.zalroza.openhc.core.auth.AuthMode
import io.github.zalroza.openhc.core.session.SessionEvent
import io.github.zalroza.openhc.core.session.WirelessEvent

/**
 * The wireless tab's reducer.
 *
 * The `Session(event)` signal runs the shared [ConnectionReducer]; this reducer adds what is
 * wireless-specific: the BLE step, the pairing codes, and the terminal ends.
 *
 * Pure: no `StateFlow`, no `Context`.
 */
internal object WirelessReducer {

    /** Phases in which an attempt is in flight. */
    private val ATTEMPT_PHASES = setOf(
        WirelessPhase.PREPARING,
        WirelessPhase.WAITING_FOR_SCAN,
        WirelessPhase.CONNECTING,
        WirelessPhase.PROJECTING,
        WirelessPhase.STOPPING,
    )

    /**
     * VideoSize, DecoderProblem and Beacon change nothing when the phase is outside
     * ATTEMPT_PHASES. A late event after the attempt has finished therefore leaves the state as it
     * is.
     */
    fun reduce(state: WirelessUiState, signal: WirelessSignal): WirelessUiState = when (signal) {
        is WirelessSignal.AttemptStarted -> WirelessUiState(
            phase = WirelessPhase.PREPARING,
            projection = ConnectionReducer.reduce(ConnectionUiState(), ConnectionSignal.AttemptStarted(signal.attempt)),
            notice = if (signal.autoReconnect) state.notice else null,
            attempt = signal.attempt,
            active = true,
            addressMismatch = signal.addressMismatch,
            autoReconnect = signal.autoReconnect,
            direct = signal.direct,
        )
        // A fresh state; only the attempt count and the auto-hold carry over.
        is WirelessSignal.Blocked -> WirelessUiState(
            notice = signal.notice,
            attempt = state.attempt,
            autoHold = state.autoHold,
        )
        // Outside IDLE this calls stopping even when already STOPPING, which sends StopRequested
        // to the shared reducer again.
        WirelessSignal.StopRequested -> if (state.phase == WirelessPhase.IDLE) state else stopping(state)
        is WirelessSignal.Wireless -> onWireless(state, signal.event)
        is WirelessSignal.Session -> onSession(state, signal.event)
        is WirelessSignal.VideoSize -> if (state.phase in ATTEMPT_PHASES)
            // Only the projection changes; phase and step stay as they are.
            state.copy(projection = ConnectionReducer.reduce(state.projection, ConnectionSignal.VideoSize(signal.width, signal.height)))
        else state
        is WirelessSignal.DecoderProblem -> if (state.phase in ATTEMPT_PHASES)
            state.copy(projection = ConnectionReducer.reduce(state.projection, ConnectionSignal.DecoderProblem(signal.detail)))
        else state
        is WirelessSignal.AttemptFinished -> WirelessUiState(
            notice = when (val cause = signal.cause) {
                // The user asked; they do not need to be told.
                is WirelessEndCause.UserStop -> null
                else -> WirelessNotice.Ended(cause = cause, direct = state.direct)
            },
            attempt = state.attempt,
            autoHold = state.autoHold,
        )
        is WirelessSignal.Beacon -> if (state.phase in ATTEMPT_PHASES)
            state.copy(beacon = signal.status)
        else state
        is WirelessSignal.AutoHoldChanged -> state.copy(autoHold = signal.hold)
    }

    /**
     * STOPPING is excluded, so once a stop begins, a late event such as PairingReady cannot pull
     * the phase back to WAITING_FOR_SCAN or CONNECTING.
     */
    private fun live(state: WirelessUiState): Boolean =
        state.phase in ATTEMPT_PHASES && state.phase != WirelessPhase.STOPPING

    /**
     * PairingReady stores the codes and clears the step. Every later BLE event moves to CONNECTING
     * with its own step. Ended only starts stopping; the final state comes from AttemptFinished.
     */
    private fun onWireless(state: WirelessUiState, event: WirelessEvent): WirelessUiState {
        if (!live(state)) return state
        return when (event) {
            is WirelessEvent.PairingReady -> state.copy(
                phase = WirelessPhase.WAITING_FOR_SCAN,
                step = null,
                qrCode = event.qrCode,
                pinCode = event.pinCode,
            )
            is WirelessEvent.PhoneBluetoothConnected ->
                connecting(state, WirelessStep.BLUETOOTH_HANDSHAKE).copy(qrCode = null, phoneConnected = true)
            is WirelessEvent.BluetoothHandshakeCompleted -> connecting(state, WirelessStep.WAITING_AUTH)
            is WirelessEvent.ReconnectAwaitingPhone -> connecting(state, WirelessStep.CONFIRM_ON_PHONE)
            is WirelessEvent.DataChannelNegotiated -> connecting(state, WirelessStep.SENDING_NETWORK)
            is WirelessEvent.ConnectionInfoSent -> connecting(state, WirelessStep.WAITING_PHONE_JOIN)
            // No visible change.
            is WirelessEvent.WifiNetworkReady -> state
            is WirelessEvent.Ended -> stopping(state)
        }
    }

    /**
     * The projection is updated before the step switch, so each branch copies the already-updated
     * projection. For example, AuthStarted in PIN_PAIRING mode skips the shared reducer and yields
     * CONNECTING with AUTH_PAIRING.
     */
    private fun onSession(state: WirelessUiState, event: SessionEvent): WirelessUiState {
        if (!live(state)) return state

        // The shared session reducer owns the projection from here.
        var next = state.copy(
            projection = if (feedsProjection(event)) {
                ConnectionReducer.reduce(state.projection, ConnectionSignal.Session(event))
            } else {
                state.projection
            },
        )

        // Authenticated and PhoneConnected clear both pairing codes. VideoNegotiated and
        // VideoStarted set PROJECTING but keep the last step.
        next = when (event) {
            is SessionEvent.AuthStarted -> connecting(
                next,
                if (event.mode == AuthMode.PIN_PAIRING) WirelessStep.AUTH_PAIRING else WirelessStep.AUTH_TRUSTED,
            )
            is SessionEvent.Authenticated -> connecting(next, WirelessStep.NEGOTIATING_WIFI).copy(
                qrCode = null,
                pinCode = null,
            )
            is SessionEvent.PhoneConnected -> connecting(next, WirelessStep.WIFI_HANDSHAKE).copy(
                qrCode = null,
                pinCode = null,
            )
            is SessionEvent.ControlHandshakeCompleted -> connecting(next, WirelessStep.DEVICE_SESSION)
            is SessionEvent.DeviceSessionReady -> connecting(next, WirelessStep.WAITING_PROJECTION)
            is SessionEvent.ProjectionRequested -> connecting(next, WirelessStep.NEGOTIATING_PROJECTION)
            is SessionEvent.VideoNegotiated,
            is SessionEvent.VideoStarted ->
                next.copy(phase = WirelessPhase.PROJECTING)
            else -> next
        }

        return next
    }

    /** Whether the shared reducer has anything to do with this event. */
    private fun feedsProjection(event: SessionEvent): Boolean = when (event) {
        is SessionEvent.AuthStarted,
        is SessionEvent.Authenticated,
        is SessionEvent.ShowPinCode,
        is SessionEvent.ControlListening,
        is SessionEvent.Ended,
            -> false
        else -> true
    }

    /**
     * The phase is always set to CONNECTING, so a step event that arrives in WAITING_FOR_SCAN or
     * PROJECTING moves the phase back to CONNECTING.
     */
    private fun connecting(state: WirelessUiState, step: WirelessStep): WirelessUiState =
        state.copy(phase = WirelessPhase.CONNECTING, step = step)

    /**
     * Clears the step and both codes, and forwards StopRequested to the shared reducer. Fields
     * such as beacon, phoneConnected and attempt are kept until AttemptFinished replaces the whole
     * state.
     */
    private fun stopping(state: WirelessUiState): WirelessUiState = state.copy(
        phase = WirelessPhase.STOPPING,
        step = null,
        qrCode = null,
        pinCode = null,
        projection = ConnectionReducer.reduce(state.projection, ConnectionSignal.StopRequested),
    )
}
