/*
 * Checks that WifiConnectionInfo encodes a Wi-Fi link as seven newline-separated fields, and that
 * each bad field throws IllegalArgumentException when the object is built.
 */
package io.github.zalroza.openhc.core.nearby

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class WifiConnectionInfoTest {
    /**
     * Every default is valid, so each case changes one field; the phone address is always derived
     * from carIp through pickPhoneAddress.
     */
    private fun info(
        mode: WifiMode = WifiMode.HOTSPOT,
        ssid: String = "car-net",
        bssid: String = "02:11:22:33:44:55",
        passphrase: String = "secret-pass",
        frequencyMhz: Int = 5180,
        port: Int = 40000,
        carIp: String = "192.168.43.1",
    ) = WifiConnectionInfo(mode, WifiConnectionInfo.pickPhoneAddress(carIp), ssid, bssid, passphrase, frequencyMhz, port, carIp)

    @Test
    fun encodesHotspotWithChannelAndDirectGroupWithFrequency() {
        // Field order is phone address, SSID, BSSID, passphrase, car IP, port, then channel 36,
        // the Wi-Fi channel of 5180 MHz in hotspot mode.
        assertEquals("192.168.43.2\ncar-net\n02:11:22:33:44:55\nsecret-pass\n192.168.43.1\n40000\n36", info().encode())
        val direct = info(mode = WifiMode.DIRECT, frequencyMhz = 2437, carIp = "192.168.49.254")
        assertEquals(null, direct.hotspotChannel)
        assertEquals("192.168.49.1", direct.phoneAddress)
        assertEquals("2437", direct.encode().substringAfterLast('\n'))
    }

    @Test
    fun badFieldsAreRefused() {
        listOf(
            { info(ssid = "") },
            { info(ssid = "x".repeat(33)) },
            { info(bssid = "02-11-22-33-44-55") },
            { info(passphrase = "short") },
            { info(passphrase = "two\nlines") },
            { info(frequencyMhz = 5000) },
            { info(port = 0) },
            { info(carIp = "192.168.43") },
        ).forEach { assertThrows(IllegalArgumentException::class.java) { it() } }
    }
}
