/*
 * Runs CarHotspotAuto and ScanPause against a loopback server on port 5555 that speaks AdbMessage
 * framing on a daemon thread. Each test starts serve with a fixed answer line, then drives the
 * component and checks its status. It also checks the exact shell lines the server recorded, in
 * order. The pending flag in the preferences is expected to be set while the hotspot is open or
 * scanning is paused, and cleared once it is closed, restored or refused.
 */
package io.github.zalroza.openhc.wifi

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import io.github.zalroza.openhc.core.common.adb.AdbMessage
import java.io.DataInputStream
import java.io.InputStream
import java.net.BindException
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * CarHotspotAuto and ScanPause as the app builds them, against a loopback ADB server on the
 * car's port that takes the key at once and answers each shell line with one result line.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LocalAdbRunnerTest {
    /**
     * The app's sourceDir is the APK path the expected command lines are built from.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Bound when the test instance is created, so each test holds the port until close runs after
     * it.
     */
    private val server = bind()
    /**
     * The server thread adds to this list while the test thread reads it.
     */
    private val lines = CopyOnWriteArrayList<String>()

    @After
    fun close() = server.close()

    /** Another build on this machine may hold the port for a while. */
    private fun bind(): ServerSocket {
        // Retries every 200 ms for up to 120 seconds; after that the BindException is rethrown and
        // the test fails.
        val end = System.currentTimeMillis() + 120_000
        while (true) {
            try {
                // Backlog of 4, listening on loopback only.
                return ServerSocket(5555, 4, InetAddress.getByName("127.0.0.1"))
            } catch (e: BindException) {
                if (System.currentTimeMillis() > end) throw e
                Thread.sleep(200)
            }
        }
    }

    /**
     * Serves one connection at a time. When accept fails, for example after close, the thread
     * returns.
     */
    private fun serve(answer: (String) -> String) = thread(isDaemon = true) {
        while (!server.isClosed) {
            val socket = try { server.accept() } catch (_: Exception) { return@thread }
            socket.use {
                val input = DataInputStream(it.getInputStream())
                val out = it.getOutputStream()
                fun send(command: Int, arg0: Int, arg1: Int, text: String = "") =
                    out.write(AdbMessage(command, arg0, arg1, text.toByteArray()).encode())
                while (true) {
                    // A short read means the peer has gone. It breaks out, use closes the socket,
                    // and the loop goes back to accept.
                    val header = AdbMessage.parseHeader(read(input, AdbMessage.HEADER) ?: break)
                    // Payloads end in NUL, so they are trimmed before the shell: prefix is removed
                    // and the line is stored.
                    val payload = String(read(input, header.length) ?: break).trimEnd('\u0000')
                    when (header.command) {
                        // CNXN is answered straight away as a device, with no AUTH exchange.
                        AdbMessage.CNXN -> send(AdbMessage.CNXN, AdbMessage.VERSION, AdbMessage.MAX_PAYLOAD, "device::\u0000")
                        AdbMessage.OPEN -> {
                            val line = payload.removePrefix("shell:")
                            lines += line
                            // The server's stream uses local id 7. arg1 echoes the client's local
                            // id so the client can match the replies to its stream. OKAY, one WRTE
                            // line and then CLSE make up a complete shell command, and any other
                            // command is ignored.
                            send(AdbMessage.OKAY, 7, header.arg0)
                            send(AdbMessage.WRTE, 7, header.arg0, answer(line) + "\n")
                            send(AdbMessage.CLSE, 7, header.arg0)
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null on any failure, including the stream ending before n bytes have arrived.
     */
    private fun read(input: InputStream, n: Int): ByteArray? =
        ByteArray(n).also { try { DataInputStream(input).readFully(it) } catch (_: Exception) { return null } }

    /**
     * Polls every 20 ms and fails through check after 20 seconds.
     */
    private fun await(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!what()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /**
     * Builds the expected command line in the same form as the helper's line, with the path placed
     * between single quotes.
     */
    private fun line(main: String, command: String) =
        "CLASSPATH='${app.applicationInfo.sourceDir}' app_process /system/bin io.github.zalroza.openhc.wifi.$main $command"

    @Test
    fun carHotspotAutoOpensAndClosesTheHotspot() {
        serve { "OPENHC_HOTSPOT_SWITCH|DONE|state=13" }
        val auto = createCarHotspotAuto(app)
        val journal = CarHotspotAutoPreferences(app)

        // open returns the helper's result directly, and the phase and pending mark are set by the
        // time it returns.
        assertEquals(AdbSwitchResult.DONE, auto.open(1))
        assertEquals(CarHotspotAuto.Phase.OPEN, auto.status.value.phase)
        assertTrue(journal.pending)
        // Only the owning connection's end closes it.
        auto.close(2)
        auto.close(1)
        // Closing finishes in the background, so the test waits for the pending flag to clear.
        await { !journal.pending }
        // Exactly two commands were sent, start and then stop; close(2) sent nothing.
        assertEquals(listOf(line("HotspotSwitchMain", "start"), line("HotspotSwitchMain", "stop")), lines)
    }

    @Test
    fun scanPausePausesForTheSessionAndRestoresAfter() {
        serve { "OPENHC_SCAN_SWITCH|DONE|-" }
        val prefs = ScanPausePreferences(app)
        // Enabled before the ScanPause is created.
        prefs.enabled = true
        val pause = createScanPause(app)

        pause.sessionStarted(4)
        // sessionStarted returns at once and the pause runs on another thread, hence the wait.
        await { pause.status.value.phase == ScanPause.Phase.PAUSED }
        assertTrue(prefs.pending)
        pause.sessionEnded(4)
        // The restore clears the pending mark and returns the phase to IDLE.
        await { !prefs.pending && pause.status.value.phase == ScanPause.Phase.IDLE }
        assertEquals(listOf(line("ScanSwitchMain", "pause"), line("ScanSwitchMain", "restore")), lines)
    }

    @Test
    fun scanPauseDropsItsMarkWhenTheCarCannotPause() {
        serve { "OPENHC_SCAN_SWITCH|UNSUPPORTED|-" }
        val prefs = ScanPausePreferences(app)
        prefs.enabled = true
        val pause = createScanPause(app)

        pause.sessionStarted(1)
        // When the helper reports UNSUPPORTED, that result is recorded as the last one, the
        // pending mark is dropped and the phase stays IDLE.
        await { pause.status.value.last == AdbSwitchResult.UNSUPPORTED }
        assertFalse(prefs.pending)
        assertEquals(ScanPause.Phase.IDLE, pause.status.value.phase)
    }
}
