/*
 * Pins down the start decision table and the replug gate's timing. The gate opens only after the
 * phone has stayed absent for the configured span, counted from the last time it left, and a
 * return while armed restarts that count.
 */
package io.github.zalroza.openhc.connection

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class StartPolicyTest {
    @Test
    fun decisionFollowsWantAndGate() {
        assertEquals(StartDecision.IGNORE, StartPolicy.decide(StartTrigger.BUTTON, true, true))
        assertEquals(StartDecision.START, StartPolicy.decide(StartTrigger.USB_ATTACH, false, true))
        assertEquals(StartDecision.WAIT_FOR_REPLUG, StartPolicy.decide(StartTrigger.BUTTON, false, false))
        assertEquals(StartDecision.IGNORE, StartPolicy.decide(StartTrigger.USB_ATTACH, false, false))
    }

    @Test
    fun gateOpensOnlyAfterThePhoneStaysAwayLongEnough() {
        // The absence span is 5,000 ms: leaving at 2,000 means the gate opens no earlier than
        // 7,000, and leaving again at 4,000 moves that to 9,000.
        val gate = ReplugGate(5_000)
        assertTrue(gate.isOpen(0))
        // Once armed with the phone present, the gate stays shut however much time passes, until
        // an absence is reported.
        gate.arm(1_000, phonePresent = true)
        assertFalse(gate.isOpen(100_000))
        gate.onPresence(false, 2_000)
        assertTrue(gate.phoneAway)
        assertFalse(gate.isOpen(6_999))
        // Plugged back in too early: the absence clock starts again.
        gate.onPresence(true, 3_000)
        gate.onPresence(false, 4_000)
        assertFalse(gate.isOpen(8_999))
        assertTrue(gate.isOpen(9_000))
        gate.disarm()
        assertFalse(gate.phoneAway)
        assertTrue(gate.isOpen(0))
    }
}
