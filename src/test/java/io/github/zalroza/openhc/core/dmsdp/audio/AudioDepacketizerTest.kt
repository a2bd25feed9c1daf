/*
 * Feeds raw bytes to AudioDepacketizer and records what its Output reports: the detected framing,
 * each packet, and a reason when it gives up. Interleaved plain RTP must be recognised with its
 * SSRC and payload type and must yield every packet. A byte pattern that matches no framing must,
 * after finish, yield no framing and no packets, only an unknown reason.
 */
package io.github.zalroza.openhc.core.dmsdp.audio

import io.github.zalroza.openhc.core.dmsdp.AesCtr
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AudioDepacketizerTest {
    private val info = AudioStreamInfo("1", 48000, 2, 16, null, AudioCodec.PCM, AudioTransport.TCP, "")
    private var framing: AudioFraming? = null
    private var unknown: String? = null
    private var packets = 0
    /**
     * The callbacks only write into the test's fields; JUnit builds a new instance per test, so
     * each count starts at zero.
     */
    private val depacketizer = AudioDepacketizer(AesCtr(ByteArray(16)), info, object : AudioDepacketizer.Output {
        override fun onFraming(framing: AudioFraming) { this@AudioDepacketizerTest.framing = framing }
        override fun onPacket(packet: AudioPacket) { packets++ }
        override fun onUnknown(reason: String, head: ByteArray) { unknown = reason }
        override fun onNote(message: String) {}
    })

    /**
     * RTP version 2, payload type 97, the given sequence, a zero timestamp and SSRC 9, followed by
     * 400 filler bytes.
     */
    private fun rtp(seq: Int) = byteArrayOf(0x80.toByte(), 97, 0, seq.toByte(), 0, 0, 0, 0, 0, 0, 0, 9) +
        ByteArray(400) { (it % 7).toByte() }

    @Test
    fun plainInterleavedFramingIsDetectedAndLocked() {
        val stream = (1..4).map { seq ->
            val body = rtp(seq)
            // An interleaved frame is '$', channel 0, then the body length in two big-endian
            // bytes.
            byteArrayOf('$'.code.toByte(), 0, (body.size shr 8).toByte(), body.size.toByte()) + body
        }.reduce(ByteArray::plus)
        depacketizer.feed(stream, 0, stream.size)
        val found = framing!!
        assertEquals(FrameKind.INTERLEAVED.label, found.frame)
        assertFalse(found.frameEncrypted)
        assertEquals(9L, found.ssrc)
        assertEquals(97, found.payloadType)
        assertEquals(4, packets)
        assertNull(unknown)
    }

    @Test
    fun streamThatMatchesNoFramingIsGivenUp() {
        val junk = ByteArray(600) { (it * 37 + 11).toByte() }
        depacketizer.feed(junk, 0, junk.size)
        // Detection is expected to have given up once finish is called.
        depacketizer.finish()
        assertNull(framing)
        assertTrue(unknown != null)
        assertEquals(0, packets)
    }
}
