package io.github.zalroza.openhc.connection

import io.github.zalroza.openhc.core.session.SessionEvent
import io.github.zalroza.openhc.core.session.VideoParameters
import io.github.zalroza.openhc.platform.usb.WiredEndReason
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ConnectionReducerTest {
    private val video = VideoParameters(1920, 1080, 60, touchInput = true, keyInput = false, textInput = false)

    private fun run(vararg signals: ConnectionSignal): ConnectionUiState =
        signals.fold(ConnectionUiState()) { state, signal -> ConnectionReducer.reduce(state, signal) }

    @Test
    fun sessionEventsLeadToProjectingWithFirstFrameAndInput() {
        val negotiated = run(
            ConnectionSignal.AttemptStarted(3),
            ConnectionSignal.Wired(WiredProgress.SendingCarInfo),
            ConnectionSignal.Session(SessionEvent.PhoneConnected("192.168.66.2")),
            ConnectionSignal.Session(SessionEvent.VideoNegotiated(video)),
        )
        assertEquals(Phase.PROJECTING, negotiated.phase)
        assertFalse(negotiated.firstFrame)
        val shown = listOf(
            ConnectionSignal.Session(SessionEvent.PlayAccepted),
            ConnectionSignal.Session(SessionEvent.VideoStarted(null)),
            ConnectionSignal.DecoderProblem("no codec"),
        ).fold(negotiated) { state, signal -> ConnectionReducer.reduce(state, signal) }
        assertEquals(Phase.PROJECTING, shown.phase)
        assertTrue(shown.firstFrame)
        assertTrue(shown.inputReady)
        assertEquals("no codec", shown.decoderProblem)
        assertEquals(VideoInfo(1920, 1080, 60, true), shown.video)
        assertEquals(3, shown.attempt)

        // A stop clears input, and late events no longer move the state.
        val stopping = ConnectionReducer.reduce(shown, ConnectionSignal.StopRequested)
        assertEquals(Phase.STOPPING, stopping.phase)
        assertFalse(stopping.inputReady)
        assertEquals(stopping, ConnectionReducer.reduce(stopping, ConnectionSignal.Wired(WiredProgress.OpeningNetwork)))
    }

    @Test
    fun finishedAttemptWaitsForReplugOrGoesIdleWithItsNotice() {
        val wired = EndCause.Wired(WiredEndReason.PHONE_UNPLUGGED, null)
        val replug = run(ConnectionSignal.AttemptStarted(1), ConnectionSignal.AttemptFinished(wired, true, true))
        assertEquals(Phase.REPLUG_REQUIRED, replug.phase)
        assertTrue(replug.active)
        assertEquals(Phase.IDLE, ConnectionReducer.reduce(replug, ConnectionSignal.StopRequested).phase)

        val stopped = run(ConnectionSignal.AttemptStarted(1), ConnectionSignal.AttemptFinished(EndCause.UserStop, true, true))
        assertEquals(Phase.IDLE, stopped.phase)
        assertNull(stopped.notice)

        val vpn = EndCause.Wired(WiredEndReason.VPN_CONSENT_REQUIRED, null)
        assertEquals(Notice.VpnConsentRequired, run(ConnectionSignal.AttemptFinished(vpn, false, false)).notice)
        assertEquals(Notice.Ended(wired), run(ConnectionSignal.AttemptFinished(wired, false, false)).notice)
    }
}
