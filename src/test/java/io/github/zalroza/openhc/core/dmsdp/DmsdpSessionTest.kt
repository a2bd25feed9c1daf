/*
 * Plays the phone against a DmsdpSession built from the sample host identity with TCP PCM speaker
 * output, checking actions and events per channel in protocol order. The SESSION channel
 * negotiates first. Then a plain request on CONTROL switches crypto on, and every later control
 * frame is sealed with AES-CTR under the 16-byte key both sides hold. Finally, sealed RTP audio on
 * AUDIO must reach the listener with its header removed and its payload decrypted.
 */
package io.github.zalroza.openhc.core.dmsdp

import io.github.zalroza.openhc.SampleIdentity
import io.github.zalroza.openhc.core.dmsdp.audio.AudioCodec
import io.github.zalroza.openhc.core.dmsdp.audio.AudioPacket
import io.github.zalroza.openhc.core.dmsdp.audio.AudioRoute
import io.github.zalroza.openhc.core.dmsdp.audio.AudioStreamListener
import io.github.zalroza.openhc.core.dmsdp.audio.AudioTransport
import java.security.SecureRandom
import kotlin.math.sin
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** 测试扮手机：业务 20 协商、加密选择、显示端口通告，再从音频数据连接送加密的 RTP 声音。 */
class DmsdpSessionTest {
    private val key = ByteArray(16) { (it + 1).toByte() }
    private val phone = AesCtr(key)
    private val random = SecureRandom()
    private val packets = ArrayList<ByteArray>()
    private val routes = ArrayList<AudioRoute>()
    private val listener = object : AudioStreamListener {
        override fun onAudioPacket(packet: AudioPacket) {
            packets += packet.copyPayload()
            routes += packet.route
        }
    }
    private val config = DmsdpConfig(
        SampleIdentity.assets().host, "car", "AA:BB:CC:DD:EE:01", "192.168.66.1", "192.168.66.2",
        display = DmsdpConfig.Display(1280, 720, 1.0, 160, 30),
        speaker = DmsdpConfig.Speaker(AudioTransport.TCP, AudioCodec.PCM),
    )
    /**
     * The session is handed a copy of the key, separate from the array behind the phone's cipher.
     */
    private val session = DmsdpSession(config, key.copyOf(), random, listener)

    /**
     * An encrypted control frame is the encrypted flag plus the phone's sealed bytes, which the
     * session must open with the shared key.
     */
    private fun sealed(plain: ByteArray) = ControlFrames.encode(ControlFrames.FLAG_ENCRYPTED, phone.seal(random, plain))

    private fun request(vararg headers: Pair<String, String>) =
        DmsdpMessage.encode("SET_PARAMETER * DMSDP/1.0", headers.toList())

    @Test
    fun negotiationAnnouncesDisplayPortAndSpeakerAudioReachesListener() {
        session.onConnected(DmsdpChannel.SESSION, 0)
        // Session frame type 1 with 16 zero bytes starts negotiation; the session asks for a
        // control listener before it can answer.
        val negotiation = session.feed(DmsdpChannel.SESSION, SessionFrames.encode(1, ByteArray(16)), 0)
        assertTrue(DmsdpAction.OpenControlListener in negotiation)
        // The reply is sent only once the listener's port is known, and it must equal
        // negotiationReply for that port.
        val reply = session.controlListenerReady(5001).single() as DmsdpAction.Send
        assertArrayEquals(SessionFrames.negotiationReply(5001), reply.bytes)

        session.onConnected(DmsdpChannel.CONTROL, 0)
        val crypto = request("CryptoVer" to "1", "CryptoSwitch" to "222", "CryptoAlg" to "aes128-ctr", "CSeq" to "1")
        // The crypto request goes out with flag 0, unencrypted; only the frames after it are
        // sealed.
        val selected = session.feed(DmsdpChannel.CONTROL, ControlFrames.encode(0, crypto), 0)
        assertEquals(KeepAliveMode.TCP, selected.filterIsInstance<DmsdpEvent.EncryptionEnabled>().single().keepAliveMode)

        // Device record type 5 carries two Ea-encoded values, and the session is expected to
        // report the second, 7236, as the display port.
        val display = DeviceRecords.encode(5, -1, Ea.encode(101) + Ea.encode(7236))
        val announced = session.feed(DmsdpChannel.CONTROL, sealed(display), 0)
        assertEquals(7236, (announced.single() as DmsdpEvent.DisplayPortAnnounced).port)

        // 手机触发扬声器数据会话，车机开音频监听、发 SETUP，手机连上数据端口送声音。
        val options = request(
            "ServiceID" to "speaker1", "CSeq" to "2", "DataSessionID" to "7", "Simple" to "1",
            "msdp_trigger_method" to "OPTIONS", "ParaAudio" to "samplerate=48000;channelnum=2;format=16",
        )
        val opened = session.feed(DmsdpChannel.CONTROL, sealed(options), 0)
        assertEquals(AudioTransport.TCP, opened.filterIsInstance<DmsdpAction.OpenAudioListeners>().single().transport)
        // Once the audio listener is up on 6000, the session sends at least one control message.
        assertTrue(session.audioListenersReady(6000, 0).any { it is DmsdpAction.Send })
        session.onConnected(DmsdpChannel.AUDIO, 0)

        // 480 16-bit samples are written low byte first, 960 bytes in all.
        val pcm = ByteArray(960).also { b ->
            for (i in 0 until 480) {
                val v = (3000 * sin(i / 10.0) + 1000).toInt()
                b[2 * i] = v.toByte()
                b[2 * i + 1] = (v shr 8).toByte()
            }
        }
        // Each packet has a 12-byte RTP header with sequence seq and SSRC 1, then the PCM. It is
        // sealed and prefixed with four bytes, whose last two hold the sealed length big-endian.
        val stream = (0 until 4).map { seq ->
            val rtp = byteArrayOf(0x80.toByte(), 96, 0, seq.toByte(), 0, 0, 0, 0, 0, 0, 0, 1) + pcm
            val body = phone.seal(random, rtp)
            byteArrayOf(0, 0, (body.size shr 8).toByte(), body.size.toByte()) + body
        }.reduce(ByteArray::plus)
        session.feed(DmsdpChannel.AUDIO, stream, 0)
        assertEquals(4, packets.size)
        // Each payload equals the PCM, so the RTP header is stripped after decryption.
        packets.forEach { assertArrayEquals(pcm, it) }
        assertEquals(AudioRoute.MEDIA, routes.first())
    }
}
