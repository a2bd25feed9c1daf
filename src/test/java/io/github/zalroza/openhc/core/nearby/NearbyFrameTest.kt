/*
 * Tests the nearby frame layer end to end: NearbyFrameCipher seals a TLV payload, the wire bytes
 * reach NearbyFrameDecoder in two pieces, and opening the decoded frame gives back the same
 * plaintext. A frame with a changed byte must throw from the decoder, while NearbySession must
 * report the same bytes as a discard. A plain frame of outer type 33 must become Wi-Fi peer
 * events.
 */
package io.github.zalroza.openhc.core.nearby

import io.github.zalroza.openhc.SampleIdentity
import io.github.zalroza.openhc.core.common.MalformedMessageException
import java.security.SecureRandom
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class NearbyFrameTest {
    private val identity = SampleIdentity.assets()
    /**
     * A fixed eight-byte seed (0, 7, 14 … 49) keeps the sealed frame repeatable, so frame.seed can
     * be compared after decoding.
     */
    private val seed = ByteArray(8) { (it * 7).toByte() }

    @Test
    fun sealedFrameSurvivesDecoderAndOpensToPlaintext() {
        val plain = encodeTlv(3, "hello".toByteArray())
        val wire = NearbyFrameCipher(identity.nearbyKeys).seal(4, plain, seed).encode()
        val decoder = NearbyFrameDecoder()
        // Only the first five bytes arrive here, so next() must return null until the rest is fed.
        decoder.feed(wire, 0, 5)
        assertEquals(null, decoder.next())
        decoder.feed(wire, 5, wire.size - 5)
        val frame = decoder.next()!!
        assertEquals(4, frame.outerType)
        assertArrayEquals(seed, frame.seed)
        assertArrayEquals(plain, NearbyFrameCipher(identity.nearbyKeys).open(frame))
    }

    @Test
    fun badFramesAndShortTlvAreRefused() {
        val wire = NearbyFrame.plain(0, encodeTlv(1, byteArrayOf(2))).encode()
        // Changing the final byte by one is enough for the decoder to refuse the frame.
        wire[wire.size - 1] = (wire[wire.size - 1] + 1).toByte()
        val decoder = NearbyFrameDecoder().apply { feed(wire) }
        assertThrows(MalformedMessageException::class.java) { decoder.next() }
        // The refused frame leaves nothing in the decoder's buffer, so it cannot hold up later
        // input.
        assertEquals(0, decoder.buffered)
        assertThrows(MalformedMessageException::class.java) { Tlv.parseAll(byteArrayOf(3, 5, 1, 2)) }

        // 会话里拆帧失败只回报丢弃，不抛出。
        val session = NearbySession(identity.host, identity.nearbyKeys, null, SecureRandom())
        session.start(0)
        assertTrue(session.feed(wire).single() is NearbyEvent.InputDiscarded)
    }

    @Test
    fun wifiLinkPeerAddressOrBusy() {
        val session = NearbySession(identity.host, identity.nearbyKeys, null, SecureRandom(), NearbyLink.BLUETOOTH)
        session.start(0)
        // Two type-2 TLVs, one carrying an address and one empty; the events come back in the same
        // order, the empty one as the shared WifiPeerBusy object.
        val payload = encodeTlv(2, "aa:bb:cc:dd:ee:ff".toByteArray()) + encodeTlv(2)
        val events = session.feed(NearbyFrame.plain(33, payload).encode())
        assertEquals("aa:bb:cc:dd:ee:ff", (events[0] as NearbyEvent.WifiPeerAddress).address)
        assertSame(NearbyEvent.WifiPeerBusy, events[1])
    }
}
