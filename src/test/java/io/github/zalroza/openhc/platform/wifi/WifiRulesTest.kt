/*
 * Checks the wifi helper rules without a device: MAC text is normalised, refused or masked; the
 * hotspot interface is chosen from address snapshots taken before and after; band and channel are
 * read from the text of a SoftApConfiguration. The Robolectric runner is needed only so
 * SoftApConfiguration.Builder can run.
 */
package io.github.zalroza.openhc.platform.wifi

import android.app.Application
import android.net.wifi.SoftApConfiguration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WifiRulesTest {
    @Test
    fun macTextNormalisesRefusesAndMasks() {
        // Spaces are trimmed, upper case becomes lower case and dashes become colons.
        assertEquals("0a:1b:2c:3d:4e:5f", MacText.normalize(" 0A-1B-2C-3D-4E-5F "))
        assertNull(MacText.normalize("01:00:5e:00:00:01"))     // multicast
        assertNull(MacText.normalize("02:00:00:00:00:00"))     // Android's "unavailable"
        // Five octets are refused.
        assertNull(MacText.normalize("0a:1b:2c:3d:4e"))
        assertEquals("0a:1b:2c:3d:4e:5f", MacText.of(byteArrayOf(0x0a, 0x1b, 0x2c, 0x3d, 0x4e, 0x5f)))
        // The first and the last two octets stay readable; the middle three are masked.
        assertEquals("0a:**:**:**:4e:5f", MacText.mask("0a:1b:2c:3d:4e:5f"))
        assertEquals(MacText.PLACEHOLDER, MacText.mask(MacText.PLACEHOLDER))
        // With neither source known, both the text and the source fall back to their placeholders.
        assertEquals(MacText.PLACEHOLDER to HotspotMacSource.PLACEHOLDER, LocalHotspotRules.pickBssid(null, null))
    }

    @Test
    fun hotspotInterfaceIsPickedFromTheSnapshots() {
        val before = mapOf("wlan0" to setOf("192.168.1.20"), "rmnet_data0" to setOf("10.64.1.2"))
        // ap0 and rmnet_data1 are new after the snapshot; ap0 is picked and rmnet_data1 is not,
        // and the third argument names the station address to leave out.
        val after = before + mapOf("ap0" to setOf("192.168.43.1"), "rmnet_data1" to setOf("10.64.9.9"))
        assertEquals("ap0" to "192.168.43.1", LocalHotspotRules.pickInterface(before, after, "192.168.1.20"))
        // Nothing new: an AP interface that already had its address still ranks first.
        assertEquals("swlan0" to "192.168.43.1", LocalHotspotRules.pickInterface(
            emptyMap(), mapOf("swlan0" to setOf("192.168.43.1"), "wlan0" to setOf("192.168.1.20")),
        ))
        // Only the station address on wlan0, a tunnel and loopback: nothing to pick.
        assertNull(LocalHotspotRules.pickInterface(
            emptyMap(), mapOf("wlan0" to setOf("192.168.1.20"), "tun0" to setOf("10.1.0.1"), "lo" to setOf("127.0.0.1")),
            "192.168.1.20",
        ))
        // A 169.254 link-local address is not usable.
        assertEquals(false, LocalHotspotRules.usableIpv4("169.254.3.4"))
    }

    @Test
    fun bandAndChannelComeFromTheFrameworkText() {
        val five = SoftApConfiguration.Builder().setChannel(149, SoftApConfiguration.BAND_5GHZ).build()
        val hint = LocalHotspotRules.bandHintFromDescription(five.toString())!!
        assertEquals(WifiBand.GHZ_5, hint.band)
        assertEquals(149, hint.channel)
        // Channel 149 in 5 GHz gives 5000 + 5 × 149 = 5745 MHz, marked as coming from the
        // configuration.
        assertEquals(5745 to HotspotFrequencySource.CONFIGURED, LocalHotspotRules.estimateFrequency(hint))
        val two = LocalHotspotRules.bandHintFromDescription(
            SoftApConfiguration.Builder().setBand(SoftApConfiguration.BAND_2GHZ).build().toString(),
        )!!
        assertEquals(WifiBand.GHZ_2, two.band)
        // With a band set but no channel, the channel reads as 0.
        assertEquals(0, two.channel)
        // The older text: "Band = N" and "Channel = N".
        val old = LocalHotspotRules.bandHintFromDescription("ssid = x \n Band = 1 \n Channel = 6 \n SecurityType = 1")!!
        assertEquals(WifiBand.GHZ_2, old.band)
        assertEquals(6, old.channel)
        // Text with no band in it gives no hint.
        assertNull(LocalHotspotRules.bandHintFromDescription("ssid = x"))
    }
}
