/*
 * Runs a ReceiverSession built from ProductionLayers on loopback through SocketRunner, with the
 * test playing the phone over a TCP socket. Session events land in a queue. The phone side is a
 * NearbySession: its Send actions are written to the socket, and the bytes read back are fed to
 * it. After the nearby handshake the test sends a sealed request for the auth channel and checks
 * that the returned port accepts a connection. It then stops the runner and expects Ended with
 * LocalStop.
 */
package io.github.zalroza.openhc.core.session

import io.github.zalroza.openhc.SampleIdentity
import io.github.zalroza.openhc.core.auth.InMemoryTrustStore
import io.github.zalroza.openhc.core.hisight.AccessUnitSink
import io.github.zalroza.openhc.core.nearby.NearbyAction
import io.github.zalroza.openhc.core.nearby.NearbyEvent
import io.github.zalroza.openhc.core.nearby.NearbyFrameCipher
import io.github.zalroza.openhc.core.nearby.NearbyLink
import io.github.zalroza.openhc.core.nearby.NearbySession
import io.github.zalroza.openhc.core.nearby.SocketMessages
import io.github.zalroza.openhc.core.nearby.encodeTlv
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.security.SecureRandom
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** 在回环上跑 [ProductionLayers] 组装的接收会话，测试扮手机走完 nearby 握手并拿到认证端口。 */
class ReceiverSessionTest {
    private val identity = SampleIdentity.assets()
    /**
     * Filled from the runner's callback and drained by the test thread, so a blocking queue is
     * used.
     */
    private val events = LinkedBlockingQueue<SessionEvent>()

    private fun nextEvent(): SessionEvent {
        while (true) {
            // Diagnostic events are skipped; the test fails if no other event arrives within five
            // seconds.
            val e = events.poll(5, TimeUnit.SECONDS) ?: throw AssertionError("没等到会话事件")
            if (e !is SessionEvent.Diagnostic) return e
        }
    }

    @Test
    fun phoneGetsThroughHandshakeToAuthPortAndStopEndsSession() {
        // Takes a free port from the OS, closes it, and hands the number to the control listener.
        val port = ServerSocket(0).use { it.localPort }
        val config = ReceiverConfig(
            identity, null, "127.0.0.1", port, DisplaySettings(1280, 720, 30, 160, 1.0),
            identity.authEnvelopeVersion, InMemoryTrustStore(), controlBindHost = "127.0.0.1",
        )
        val session = ReceiverSession(config, AccessUnitSink { }, ProductionLayers(config))
        val runner = SocketRunner(session, events::add)
        runner.start()
        assertEquals(port, (nextEvent() as SessionEvent.ControlListening).port)

        // The 200 ms read timeout inside lets pumpUntil recheck its condition and its deadline
        // between reads.
        Socket("127.0.0.1", port).use { socket ->
            socket.soTimeout = 200
            val phone = NearbySession(identity.host, identity.nearbyKeys, null, SecureRandom(), NearbyLink.WIFI)
            val seen = ArrayList<NearbyAction>()
            // Records every action, including events the phone reports, but writes only Send
            // frames to the socket.
            fun send(actions: List<NearbyAction>) {
                seen += actions
                actions.filterIsInstance<NearbyAction.Send>().forEach { socket.getOutputStream().write(it.frame) }
            }
            fun pumpUntil(done: () -> Boolean) {
                val buf = ByteArray(4096)
                val deadline = System.currentTimeMillis() + 5_000
                while (!done()) {
                    assertTrue("手机没等到应答", System.currentTimeMillis() < deadline)
                    // A timed-out read counts as zero bytes, and the loop tries again.
                    val n = try { socket.getInputStream().read(buf) } catch (_: SocketTimeoutException) { 0 }
                    if (n > 0) send(phone.feed(buf, 0, n))
                }
            }
            send(phone.start(System.currentTimeMillis()))
            assertEquals("127.0.0.1", (nextEvent() as SessionEvent.PhoneConnected).phoneIp)
            assertTrue((nextEvent() as SessionEvent.ControlHandshakeCompleted).encrypted)
            pumpUntil { seen.any { it is NearbyEvent.HandshakeCompleted } }

            // 手机请求认证子通道（业务 19），车机开监听后用端口应答。
            val request = SocketMessages.Request(NearbyLink.USB.channel, NearbySession.BUSINESS_AUTH,
                NearbySession.TAG_AUTH.toByteArray(), SocketMessages.PROTOCOL_TCP, null)
            // Sealed directly with the shared nearby keys, using outer type 4 and TLV type 3, with
            // a seed of bytes 0 to 7.
            val frame = NearbyFrameCipher(identity.nearbyKeys)
                .seal(4, encodeTlv(3, SocketMessages.encodeRequest(request)), ByteArray(8) { it.toByte() })
            socket.getOutputStream().write(frame.encode())
            // The phone session does not handle the car's answer, so it surfaces as an Unhandled
            // event with tag 4 whose value is the encoded response.
            pumpUntil { seen.any { it is NearbyEvent.Unhandled && it.tag == 4 } }
            val answer = SocketMessages.parseResponse(seen.filterIsInstance<NearbyEvent.Unhandled>().first { it.tag == 4 }.value)
            assertEquals(SocketMessages.STATUS_ACCEPTED, answer.status)
            // The connection proves the auth listener is open; the runner is stopped while both
            // sockets are still open.
            Socket("127.0.0.1", answer.port).use {
                runner.stop()
                assertTrue(runner.awaitTermination(5_000))
            }
        }
        // Other events may come first, so events are drained until Ended appears.
        var last = nextEvent()
        while (last !is SessionEvent.Ended) last = nextEvent()
        assertSame(EndReason.LocalStop, last.reason)
    }
}
