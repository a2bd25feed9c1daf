/*
 * Checks a passive start of WirelessReceiverSession. It first asks for an RFCOMM listener on the
 * nearby Bluetooth service UUID. Once told the listener is up, it reports a pairing QR code and
 * the configured PIN.
 */
package io.github.zalroza.openhc.core.session

import io.github.zalroza.openhc.SampleIdentity
import io.github.zalroza.openhc.core.auth.InMemoryTrustStore
import io.github.zalroza.openhc.core.hisight.AccessUnitSink
import io.github.zalroza.openhc.core.nearby.NearbySession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class WirelessReceiverSessionTest {
    @Test
    fun passiveStartListensAndShowsQrCodeWithPin() {
        val config = WirelessReceiverConfig(
            SampleIdentity.assets(), "AA:BB:CC:DD:EE:01", DisplaySettings(1280, 720, 30, 160, 1.0),
            InMemoryTrustStore(), pin = "123456",
        )
        val session = WirelessReceiverSession(config, AccessUnitSink { })
        val listen = session.start(0).single() as WirelessAction.ListenRfcomm
        assertEquals(NearbySession.BLUETOOTH_SERVICE_UUID, listen.uuid)
        // Reporting the listener under the id from ListenRfcomm is what produces the single
        // PairingReady event.
        val ready = session.onListening(listen.id, 1, 0).single() as WirelessEvent.PairingReady
        assertEquals("123456", ready.pinCode)
        assertTrue(ready.qrCode, ready.qrCode.startsWith("hicar://car/connect?"))
        // The QR code carries the configured MAC and ends with the PIN, followed by ability=6.
        assertTrue(ready.qrCode, "&mac=AA:BB:CC:DD:EE:01&" in ready.qrCode && ready.qrCode.endsWith("&pin=123456&ability=6"))
    }
}
