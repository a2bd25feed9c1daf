/*
 * Checks the decisions ReconnectTriggers makes when a Bluetooth connection arrives or the UI is
 * shown. Also checks the order in which ReconnectPolicy.hold reports what holds back automatic
 * reconnection. Time is passed in as milliseconds, so the cooldown is tested without waiting.
 */
package io.github.zalroza.openhc.wireless

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ReconnectTriggersTest {
    /**
     * The address is lower case while the known set is upper case. Matching ignores case, and Dial
     * carries the upper-case form.
     */
    private val phone = "aa:bb:cc:dd:ee:ff"
    private val known = setOf("AA:BB:CC:DD:EE:FF")
    private val dial = ReconnectTriggers.Decision.Dial("AA:BB:CC:DD:EE:FF")

    @Test
    fun aDialCoolsDownAndIsNotRepeatedInTheSameConnection() {
        val triggers = ReconnectTriggers(cooldownMillis = 60_000)
        // A device outside the known set is skipped.
        assertTrue(triggers.onBluetoothConnected("11:22:33:44:55:66", known, 0) is ReconnectTriggers.Decision.Skip)
        assertEquals(dial, triggers.onBluetoothConnected(phone, known, 0))
        // The dial is committed at 1 000 ms, so with a 60 000 ms cooldown it runs until 61 000.
        triggers.commitDial(phone, 1_000)

        // 31 000 ms falls inside the cooldown.
        assertTrue(triggers.onBluetoothConnected(phone, known, 31_000) is ReconnectTriggers.Decision.Skip)
        // Past the cooldown the UI still waits for the phone's next Bluetooth connection...
        assertTrue(triggers.onUiShown(phone, known, 70_000) is ReconnectTriggers.Decision.Skip)
        // ...unless the session projected.
        triggers.onSessionEnded(phone, projected = true, stoppedByUser = false)
        assertEquals(dial, triggers.onUiShown(phone, known, 70_000))
        // A session the user stopped cancels the UI dial again, but a new Bluetooth connection
        // past the cooldown still dials.
        triggers.onSessionEnded(phone, projected = true, stoppedByUser = true)
        assertTrue(triggers.onUiShown(phone, known, 70_000) is ReconnectTriggers.Decision.Skip)
        assertEquals(dial, triggers.onBluetoothConnected(phone, known, 70_000))
    }

    @Test
    fun holdReportsTheFirstMissingCondition() {
        fun hold(wiredOnly: Boolean = false, enabled: Boolean = true, bluetoothOn: Boolean = true, phones: Int = 1) =
            ReconnectPolicy.hold(
                ReconnectPolicy.Conditions(enabled = enabled, wiredOnly = wiredOnly, bluetoothOn = bluetoothOn, knownPhones = phones),
            )
        assertEquals(AutoHold.READY, hold())
        // Each case leaves two conditions missing, so the result shows which is reported first:
        // wired-only over disabled, disabled over no phone, and Bluetooth off over no phone.
        assertEquals(AutoHold.WIRED_ONLY, hold(wiredOnly = true, enabled = false))
        assertEquals(AutoHold.DISABLED, hold(enabled = false, phones = 0))
        assertEquals(AutoHold.BLUETOOTH_OFF, hold(bluetoothOn = false, phones = 0))
        assertEquals(AutoHold.NO_KNOWN_PHONE, hold(phones = 0))
    }
}
