/*
 * Folds lists of WirelessSignal through WirelessReducer.reduce, then checks the resulting
 * WirelessUiState and what ReconnectPolicy derives from it. The first test follows one attempt
 * from start to finish and shows that reports after the end are ignored. The second covers an
 * attempt that waits for an automatic reconnect and ends in failure.
 */
package io.github.zalroza.openhc.wireless

import io.github.zalroza.openhc.core.auth.AuthMode
import io.github.zalroza.openhc.core.session.SessionEvent
import io.github.zalroza.openhc.core.session.WirelessEndReason
import io.github.zalroza.openhc.core.session.WirelessEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class WirelessReducerTest {
    /**
     * A left fold from the given state, or from a fresh state by default.
     */
    private fun List<WirelessSignal>.run(from: WirelessUiState = WirelessUiState()) =
        fold(from, WirelessReducer::reduce)

    @Test
    fun attemptIsActiveFromStartUntilFinished() {
        var state = listOf(
            WirelessSignal.AttemptStarted(1),
            WirelessSignal.Wireless(WirelessEvent.PairingReady("qr", "123456")),
        ).run()
        // Pairing ready carries the QR code and PIN into the state and moves to WAITING_FOR_SCAN.
        // From then on it blocks wired connections, although the phone does not yet count as on
        // wireless.
        assertEquals(WirelessPhase.WAITING_FOR_SCAN, state.phase)
        assertEquals("123456", state.pinCode)
        assertTrue(ReconnectPolicy.blocksWired(state))
        assertFalse(ReconnectPolicy.phoneOnWireless(state))

        state = listOf(
            WirelessSignal.Wireless(WirelessEvent.PhoneBluetoothConnected("AA:BB:CC:DD:EE:FF")),
            WirelessSignal.Beacon(BeaconStatus.Stopped),
            WirelessSignal.Session(SessionEvent.AuthStarted(AuthMode.PIN_PAIRING)),
        ).run(state)
        // After the phone connects over Bluetooth, the QR code is cleared and the stopped beacon
        // is kept; once authentication starts, the phone counts as on wireless.
        assertEquals(WirelessStep.AUTH_PAIRING, state.step)
        assertNull(state.qrCode)
        assertEquals(BeaconStatus.Stopped, state.beacon)
        assertTrue(ReconnectPolicy.phoneOnWireless(state))

        state = listOf(
            WirelessSignal.Session(SessionEvent.Authenticated(AuthMode.PIN_PAIRING)),
            WirelessSignal.Session(SessionEvent.VideoStarted(null)),
        ).run(state)
        // Authentication followed by video moves the attempt to PROJECTING and clears the PIN.
        assertEquals(WirelessPhase.PROJECTING, state.phase)
        assertNull(state.pinCode)

        // Stopping still counts as active; late steps cannot pull it back.
        state = listOf(
            WirelessSignal.StopRequested,
            WirelessSignal.Session(SessionEvent.PhoneConnected("192.168.43.2")),
        ).run(state)
        assertEquals(WirelessPhase.STOPPING, state.phase)
        assertTrue(state.active)

        state = WirelessReducer.reduce(state, WirelessSignal.AttemptFinished(WirelessEndCause.UserStop))
        // A finish caused by the user returns to IDLE, inactive, with no notice, and frees wired
        // connections again.
        assertEquals(WirelessPhase.IDLE, state.phase)
        assertFalse(state.active)
        assertNull(state.notice)
        assertFalse(ReconnectPolicy.blocksWired(state))
        // Reports after the end change nothing.
        assertEquals(state, WirelessReducer.reduce(state, WirelessSignal.Beacon(BeaconStatus.Starting)))
    }

    @Test
    fun waitingForAReconnectDoesNotBlockWiredAndAnEndIsShown() {
        val ended = WirelessEndCause.Session(WirelessEndReason.ReconnectFailed("timeout"))
        var state = WirelessReducer.reduce(WirelessUiState(), WirelessSignal.AttemptStarted(2, autoReconnect = true))
        // An automatic-reconnect attempt that is still waiting does not block wired connections;
        // only the phone's Bluetooth connection makes it block.
        assertTrue(state.waitingForReconnect)
        assertFalse(ReconnectPolicy.blocksWired(state))
        state = WirelessReducer.reduce(state, WirelessSignal.Wireless(WirelessEvent.PhoneBluetoothConnected("AA:BB:CC:DD:EE:FF")))
        assertTrue(ReconnectPolicy.blocksWired(state))
        // An end the user did not cause is kept as an Ended notice even after StopRequested, and
        // the attempt number stays 2.
        state = listOf(WirelessSignal.StopRequested, WirelessSignal.AttemptFinished(ended)).run(state)
        assertEquals(WirelessNotice.Ended(ended), state.notice)
        assertEquals(2, state.attempt)
    }
}
