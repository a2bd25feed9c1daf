/*
 * Plays the phone against a HiSight receiver built by ProductionLayers with a fixed session key.
 * It drives the RTSP-style control channel through ANNOUNCE, OPTIONS, capability query, stream
 * selection, SETUP, PLAY and TEARDOWN, and reads back every control text the car sends. After the
 * phone's ANNOUNCE is answered, both directions are sealed with AES-CTR under that key, so the
 * helpers seal and open according to the encrypted flag. Video comes as length-prefixed RTP
 * packets carrying a PES whose ES is encrypted after a 16-byte IV, and the sink collects whole
 * access units. Other tests cover refused messages, missing ports and a lost packet.
 */
package io.github.zalroza.openhc.core.hisight

import io.github.zalroza.openhc.core.auth.InMemoryTrustStore
import io.github.zalroza.openhc.core.common.MalformedMessageException
import io.github.zalroza.openhc.core.common.identity.IdentityAssets
import io.github.zalroza.openhc.core.hisight.control.ControlFraming
import io.github.zalroza.openhc.core.hisight.crypto.AesCtr
import io.github.zalroza.openhc.core.session.DisplaySettings
import io.github.zalroza.openhc.core.session.ProductionLayers
import io.github.zalroza.openhc.core.session.ReceiverConfig
import java.io.File
import java.security.SecureRandom
import java.util.TimeZone
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The projection receiver; the test plays the phone's side of control, video and input. */
class HiSightReceiverTest {
    private val random = SecureRandom()
    /**
     * The receiver and the test's cipher share this session key.
     */
    private val key = ByteArray(16) { (it * 7).toByte() }
    private val cipher = AesCtr(key)
    private val config = ReceiverConfig(
        identity = IdentityAssets.parse(File("stubs/openhc-identity.json").readText()),
        bluetoothAddress = null, localIp = "127.0.0.1", controlPort = 7000,
        display = DisplaySettings(width = 1920, height = 720, fps = 30, dpi = 160, density = 1.0),
        authEnvelopeVersion = "1.0", trustStore = InMemoryTrustStore(), random = random,
        timeZone = TimeZone.getTimeZone("UTC"), touchInput = true,
    )
    private val units = ArrayList<AccessUnit>()

    /** The receiver as the program builds it for a session. */
    private val receiver = ProductionLayers(config).hisight(key, AccessUnitSink { unit ->
        units += AccessUnit().apply {
            data = unit.data.copyOfRange(unit.offset, unit.offset + unit.length)
            length = unit.length
            pts90k = unit.pts90k
            gapBefore = unit.gapBefore
        }
    })

    /** Control traffic is encrypted both ways once the phone's ANNOUNCE is answered. */
    private var encrypted = false

    private fun feed(text: String): List<HiSightOutput> {
        val plain = text.toByteArray(Charsets.US_ASCII)
        // ControlFraming wraps the plain text before the ANNOUNCE exchange and the sealed text
        // after it.
        val frame = ControlFraming.encode(if (encrypted) cipher.seal(plain, random) else plain)
        return receiver.feedControl(frame, 0, frame.size, NOW)
    }

    private fun request(firstLine: String, cseq: Int, body: String = "") = buildString {
        append(firstLine).append(" RTSP/1.0\r\nCSeq: ").append(cseq).append("\r\n")
        // Content-Length counts characters, which equals bytes because the bodies are ASCII.
        if (body.isNotEmpty()) append("Content-Type: text/parameters\r\nContent-Length: ${body.length}\r\n")
        append("\r\n").append(body)
    }

    /**
     * These are replies to the car's own requests; their CSeq counts the car's requests,
     * separately from the phone's.
     */
    private fun ok(cseq: Int, headers: String = "") = "RTSP/1.0 200 OK\r\nCSeq: $cseq\r\n$headers\r\n"

    /** The control texts the car sent. */
    private fun sent(out: List<HiSightOutput>): List<String> =
        out.filterIsInstance<HiSightOutput.Send>().filter { it.channel == HiSightChannel.CONTROL }.map {
            // The first four bytes are the frame header; the rest is the text, sealed once
            // encrypted is set.
            val body = it.bytes.copyOfRange(4, it.bytes.size)
            String(if (encrypted) cipher.open(body) else body, Charsets.US_ASCII)
        }

    /** ANNOUNCE both ways, OPTIONS both ways, capability query and selection, up to the SETUP request. */
    private fun negotiateUpToSetup(selection: String) {
        // The car speaks first: start sends its ANNOUNCE as car CSeq 1, answered here by ok(1).
        assertTrue(sent(receiver.start()).single().startsWith("ANNOUNCE * RTSP/1.0\r\n"))
        assertEquals(emptyList<HiSightOutput>(), feed(ok(1)))
        // The phone's ANNOUNCE offers aes128ctr; the car accepts, and both directions are sealed
        // from here on.
        val announced = feed(request("ANNOUNCE *", 1, "encrypt_description: encrypt_list=aes128ctr;version=1\r\n"))
        assertTrue(sent(announced).single().startsWith("RTSP/1.0 200 OK\r\n"))
        assertEquals(1, announced.size) // the standard one-line form takes no lenient note
        encrypted = true
        val options = sent(feed(request("OPTIONS *", 2)))
        assertTrue(options[0].contains("Public: hisight1.1, GET_PARAMETER, SET_PARAMETER\r\n"))
        // The car's OPTIONS is its second request, and it writes the header as Cseq.
        assertTrue(options[1].startsWith("OPTIONS * RTSP/1.0\r\n") && options[1].contains("Cseq: 2\r\n"))
        feed(ok(2))
        // The capability reply comes from the display settings: 1920x720, 30 fps, 160 dpi.
        val capabilities = sent(feed(request("GET_PARAMETER rtsp://car/", 3, "his_video_formats\r\nhis_uibc_capability\r\n"))).single()
        assertTrue(
            capabilities.endsWith(
                "his_video_formats: codecs 1;fps 30;dpi 160;scr-w 1920;scr-h 720;width 1920;height 720\r\n" +
                    "his_uibc_capability: input_category_list=GENERIC;generic_cap_list=left_point_down, left_point_up, left_move;\r\n",
            ),
        )
        assertTrue(sent(feed(request("SET_PARAMETER rtsp://car/", 4, selection))).single().startsWith("RTSP/1.0 200 OK"))
        val setup = sent(feed(request("SET_PARAMETER rtsp://car/", 5, "his_trigger_method: SETUP\r\n")))
        // The trigger makes the car answer and then send SETUP as its third request, which is
        // setup[1].
        assertTrue(setup[1].startsWith("SETUP * RTSP/1.0\r\nCSeq: 3\r\n"))
    }

    @Test
    fun phoneNegotiatesStreamsVideoTakesTouchAndTearsDown() {
        negotiateUpToSetup(SELECTION)
        // server_port becomes the video connection and remotectl_port the remote control one; a
        // usable remote control port is what turns touch on.
        val negotiated = feed(ok(3, "Transport: RTP/AVP/TCP;unicast;server_port=7236;remotectl_port=7237\r\n"))
        assertEquals(
            listOf(
                HiSightOutput.StreamNegotiated(1280, 720, 30, touchInput = true, keyInput = false, textInput = false),
                HiSightOutput.Connect(HiSightChannel.VIDEO, 7236),
                HiSightOutput.Connect(HiSightChannel.REMOTE_CONTROL, 7237),
            ),
            negotiated.filter { it !is HiSightOutput.Note },
        )
        // With a remote control channel, PLAY waits for it, so the video connection alone sends
        // nothing.
        assertEquals(emptyList<HiSightOutput>(), receiver.onVideoConnected())
        assertTrue(sent(receiver.onRemoteControlConnected()).single().startsWith("PLAY * RTSP/1.0\r\nCSeq: 4\r\n"))
        assertEquals(listOf(HiSightOutput.PlayAccepted), feed(ok(4)))

        // One access unit split over two RTP packets, its ES encrypted under the session key.
        val es = byteArrayOf(0, 0, 0, 1, 0x65, 0x11, 0x22, 0x33, 0x44, 0x55)
        // Packets 10 and 11; the marker on 11 closes the unit, so it appears only after the second
        // feed.
        val video = rtpFrame(pes(es, 90_000L), sequence = 10)
        receiver.feedVideo(video.first, 0, video.first.size)
        receiver.feedVideo(video.second, 0, video.second.size)
        assertArrayEquals(es, units.single().data)
        // A PTS of 90,000 ticks at 90 kHz is 1,000,000 µs.
        assertEquals(1_000_000L, units.single().presentationTimeUs)

        val touch = receiver.sendInput(
            HiSightInput.Touch(HiSightInput.Touch.Action.DOWN, listOf(HiSightInput.Point(0, 100, 200)), 1280, 720),
        ).single() as HiSightOutput.Send
        assertEquals(HiSightChannel.REMOTE_CONTROL, touch.channel)
        // Bytes 2 and 3 hold the whole frame length, header included, big-endian.
        assertEquals(touch.bytes.size, ((touch.bytes[2].toInt() and 0xFF) shl 8) or (touch.bytes[3].toInt() and 0xFF))
        // Everything after those four bytes is sealed under the session key.
        val plain = cipher.open(touch.bytes, 4, touch.bytes.size - 4)
        assertArrayEquals(ByteArray(6) { -1 } + byteArrayOf(0, 0, 7, 1, 0, 0, 100, 0, 200.toByte(), 0), plain)

        // The phone's teardown: the car answers, lifts the finger still down, sends TEARDOWN and ends.
        val end = feed(request("SET_PARAMETER rtsp://car/", 6, "his_trigger_method: TEARDOWN\r\n"))
        // The one remote control send lifts the finger put down by the DOWN touch above.
        assertEquals(1, end.count { it is HiSightOutput.Send && it.channel == HiSightChannel.REMOTE_CONTROL })
        assertTrue(sent(end).last().startsWith("TEARDOWN * RTSP/1.0\r\nCSeq: 5\r\n"))
        assertEquals(listOf(HiSightOutput.CloseAll, HiSightOutput.Ended(HiSightEndReason.PEER_TEARDOWN)), end.takeLast(2))
    }

    @Test
    fun setupWithoutRemoteControlPortPlaysWithoutInput() {
        negotiateUpToSetup(SELECTION)
        // remotectl_port=-1 means no remote control channel: touch is off and only the video
        // Connect is issued.
        val negotiated = feed(ok(3, "Transport: RTP/AVP/TCP;unicast;server_port=7236;remotectl_port=-1\r\n"))
        assertEquals(
            listOf(
                HiSightOutput.StreamNegotiated(1280, 720, 30, touchInput = false, keyInput = false, textInput = false),
                HiSightOutput.Connect(HiSightChannel.VIDEO, 7236),
            ),
            negotiated.filter { it !is HiSightOutput.Note },
        )
        // Without a remote control channel, PLAY goes out as soon as video connects.
        assertTrue(sent(receiver.onVideoConnected()).single().startsWith("PLAY * RTSP/1.0"))
    }

    @Test
    fun badControlMessagesEndTheSession() {
        // An encryption offer without aes128ctr is refused, and the refusal shows the offer.
        receiver.start()
        // encrypted stays false in this test, so the offer travels as plain text.
        val refused = assertThrows(MalformedMessageException::class.java) {
            feed(request("ANNOUNCE *", 1, "encrypt_description: encrypt_list=aes256gcm;version=1\r\n"))
        }
        // The exception message is the offending header line, without its line end.
        assertEquals("encrypt_description: encrypt_list=aes256gcm;version=1", refused.message)
        // After the refusal, the reply to the car's ANNOUNCE produces nothing, and closing control
        // ends the session with CONTROL_CLOSED.
        assertEquals(emptyList<HiSightOutput>(), feed(ok(1)))
        assertEquals(HiSightOutput.Ended(HiSightEndReason.CONTROL_CLOSED), receiver.onControlClosed().last())

        // A reply other than 200 OK is refused too.
        val other = ProductionLayers(config).hisight(key, AccessUnitSink { })
        other.start()
        val notFound = ControlFraming.encode("RTSP/1.0 404 Not Found\r\nCSeq: 1\r\n\r\n".toByteArray())
        // A 404 answer to the car's ANNOUNCE throws as well.
        assertThrows(MalformedMessageException::class.java) { other.feedControl(notFound, 0, notFound.size, NOW) }
    }

    @Test
    fun setupReplyWithoutVideoPortIsRefused() {
        negotiateUpToSetup(SELECTION)
        assertThrows(MalformedMessageException::class.java) {
            // With no server_port there is no video port, so the SETUP reply is refused.
            feed(ok(3, "Transport: RTP/AVP/TCP;unicast;remotectl_port=7237\r\n"))
        }
    }

    @Test
    fun lostVideoPacketDropsItsFrameAndIsReportedOnTheNext() {
        negotiateUpToSetup(SELECTION)
        feed(ok(3, "Transport: RTP/AVP/TCP;unicast;server_port=7236;remotectl_port=-1\r\n"))
        val first = rtpFrame(pes(byteArrayOf(0, 0, 0, 1, 0x41, 1), 3_000L), sequence = 1)
        receiver.feedVideo(first.first, 0, first.first.size) // its second packet (sequence 2) is lost
        val next = byteArrayOf(0, 0, 0, 1, 0x41, 2)
        val second = rtpFrame(pes(next, 6_000L), sequence = 3)
        // Sequence 3 shows that 2 is missing. The partial frame from packet 1 is dropped, and the
        // gap is attached to the next unit.
        receiver.feedVideo(second.first, 0, second.first.size)
        receiver.feedVideo(second.second, 0, second.second.size)
        assertArrayEquals(next, units.single().data)
        val gap = units.single().gapBefore!!
        assertEquals(2, gap.expectedSequence)
        assertEquals(1L, gap.packetsLost)
        // One packet lost (sequence 2) and one discarded (the orphaned packet 1).
        assertEquals(1L, gap.packetsDiscarded)
    }

    /** A PES with a PTS, then the 16-byte IV and the ES encrypted under the session key. */
    private fun pes(es: ByteArray, pts: Long): ByteArray {
        // A fresh random IV per PES, carried in clear ahead of the ES.
        val iv = ByteArray(16).also(random::nextBytes)
        // CTR applies the same keystream both ways, so decryptInto over the plain ES produces the
        // sealed ES.
        val sealed = ByteArray(es.size).also { cipher.decryptInto(iv, 0, es, 0, es.size, it, 0) }
        // The flags and a header length of 5 leave room for the PTS alone, whose 33 bits are
        // spread over five bytes with marker bits in the standard PES layout.
        val body = byteArrayOf(0x84.toByte(), 0x80.toByte(), 5) + byteArrayOf(
            (0x21 or ((pts shr 29) and 0x0E).toInt()).toByte(), (pts shr 22).toByte(),
            (((pts shr 14) and 0xFE) or 1).toByte(), (pts shr 7).toByte(), (((pts shl 1) and 0xFE) or 1).toByte(),
        ) + iv + sealed
        // The start code and stream id come first, then the body length in two big-endian bytes.
        return byteArrayOf(0, 0, 1, 0xE0.toByte(), (body.size shr 8).toByte(), body.size.toByte()) + body
    }

    /** [pes] cut into two length-prefixed RTP packets, [sequence] and the next, the second with the marker. */
    private fun rtpFrame(pes: ByteArray, sequence: Int): Pair<ByteArray, ByteArray> {
        // Cutting at the middle forces the receiver to reassemble the PES across packets.
        val cut = pes.size / 2
        return rtp(pes.copyOfRange(0, cut), sequence, marker = false) to
            rtp(pes.copyOfRange(cut, pes.size), sequence + 1, marker = true)
    }

    private fun rtp(payload: ByteArray, sequence: Int, marker: Boolean): ByteArray {
        val length = 12 + payload.size
        // 0x80 is RTP version 2, and the second byte puts the marker bit over payload type 96. The
        // last eight bytes are a fixed timestamp and SSRC.
        val header = byteArrayOf(
            0x80.toByte(), ((if (marker) 0x80 else 0) or 96).toByte(), (sequence shr 8).toByte(), sequence.toByte(),
            0, 0, 0x23, 0x28, 0x12, 0x34, 0x56, 0x78,
        )
        // The last two prefix bytes give the RTP length, header included.
        return byteArrayOf(0, 0, (length shr 8).toByte(), length.toByte()) + header + payload
    }

    private companion object {
        const val NOW = 1_700_000_000_000L
        /**
         * The phone's choice: 1280x720 at 30 fps, the same input list the car offered, and a
         * device type line.
         */
        const val SELECTION =
            "his_video_formats: codecs 1;fps 30;width 1280;height 720\r\n" +
                "his_uibc_capability: input_category_list=GENERIC;generic_cap_list=left_point_down, left_point_up, left_move;\r\n" +
                "his_device_type: device_type 5;subtype 0\r\n"
    }
}
