package io.github.zalroza.openhc.core.auth.hichain

/** Protocol state fields shared by both state machines. */
internal class ProtocolBase {
    var state: ProtocolState = ProtocolState.INIT
        private set
    var lastState: ProtocolState = ProtocolState.INIT
        private set

    /** Advances only monotonically; terminal states are sticky. */
    fun setState(next: ProtocolState) {
        // Once TIMEOUT, ERROR or FINISH is reached, every later transition is ignored.
        if (state == ProtocolState.TIMEOUT || state == ProtocolState.ERROR || state == ProtocolState.FINISH) return
        if (next.ordinal < state.ordinal) return                    // reject backward transitions
        if (state == next) return
        // lastState is kept so that a repeat of the step just taken still passes the can* checks,
        // unless the session has moved to ERROR or TIMEOUT.
        lastState = if (next == ProtocolState.ERROR || next == ProtocolState.TIMEOUT) next else state
        state = next
    }

    fun canSendStartResponse(): Boolean =
        state == ProtocolState.INIT || lastState == ProtocolState.INIT

    fun canSendEndResponse(): Boolean =
        state == ProtocolState.START_RESPONSE || lastState == ProtocolState.START_RESPONSE
}
