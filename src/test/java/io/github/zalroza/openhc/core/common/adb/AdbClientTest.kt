/*
 * Runs AdbClient over a real loopback socket against a scripted daemon on a second thread. The
 * daemon reads and writes whole AdbMessage frames, issues AUTH tokens and checks the answers
 * against the test's RSA key pair. One test covers signed login followed by a shell stream. The
 * other covers the public-key offer when the signature is not accepted. Any failure on the daemon
 * thread is carried back and rethrown on the test thread.
 */
package io.github.zalroza.openhc.core.common.adb

import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.OutputStream
import java.math.BigInteger
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.interfaces.RSAPublicKey
import java.util.Base64
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** [AdbClient] against a small ADB daemon on a loopback port that checks the client's key. */
class AdbClientTest {
    private val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()

    private class Daemon(private val input: DataInputStream, private val output: OutputStream) {
        fun read(): AdbMessage {
            // Reads the fixed-size header first, then exactly as many payload bytes as its length
            // field gives. readFully blocks until they arrive or throws at end of stream.
            val head = ByteArray(AdbMessage.HEADER).also(input::readFully)
            val header = AdbMessage.parseHeader(head)
            return AdbMessage(header.command, header.arg0, header.arg1, ByteArray(header.length).also(input::readFully))
        }

        fun send(command: Int, arg0: Int, arg1: Int, payload: ByteArray = ByteArray(0)) {
            output.write(AdbMessage(command, arg0, arg1, payload).encode())
            output.flush()
        }
    }

    /** Runs [daemon] on the accepted connection while [client] talks to it. */
    private fun <T> session(daemon: Daemon.() -> Unit, client: (AdbClient) -> T): T {
        // Port 0 picks a free port; backlog 1 because only one client connects.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            var failure: Throwable? = null
            val side = thread {
                try {
                    server.accept().use { Daemon(DataInputStream(it.getInputStream()), it.getOutputStream()).daemon() }
                } catch (e: Throwable) {
                    // Assertion errors thrown on the daemon thread would otherwise be lost, so
                    // they are kept here and rethrown after the join.
                    failure = e
                }
            }
            val result = Socket(server.inetAddress, server.localPort).use { socket ->
                socket.soTimeout = 5_000
                client(AdbClient(BufferedInputStream(socket.getInputStream()), socket.getOutputStream(), keys, "OpenHC"))
            }
            // Waits up to 5 s for the daemon; its socket closes when its block returns.
            side.join(5_000)
            failure?.let { throw it }
            return result
        }
    }

    /** Sends a token and checks the client's answer is a PKCS#1 signature of it under the stored key. */
    private fun Daemon.challenge(): Boolean {
        val token = ByteArray(AdbAuth.TOKEN_BYTES) { (it * 13).toByte() }
        send(AdbMessage.AUTH, AdbMessage.AUTH_TOKEN, 0, token)
        val answer = read()
        assertEquals(AdbMessage.AUTH, answer.command)
        assertEquals(AdbMessage.AUTH_SIGNATURE, answer.arg0)
        val sha1DigestInfo = byteArrayOf(0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14)
        // NONEwithRSA pads and verifies the given bytes as they are. The check passes only for a
        // signature over this prefix plus the token, so the client must treat the token as an
        // already computed digest and not hash it again.
        return Signature.getInstance("NONEwithRSA").run {
            initVerify(keys.public)
            update(sha1DigestInfo + token)
            verify(answer.payload)
        }
    }

    @Test
    fun signedConnectionRunsAShellLine() {
        val output = session({
            // The client sends CNXN before any AUTH exchange.
            assertEquals(AdbMessage.CNXN, read().command)
            assertTrue(challenge())
            // The device's CNXN completes login, after which connect is expected to return READY.
            send(AdbMessage.CNXN, AdbMessage.VERSION, AdbMessage.MAX_PAYLOAD, "device::\u0000".toByteArray())
            val open = read()
            assertEquals(AdbMessage.OPEN, open.command)
            assertEquals("shell:app_process / Helper status\u0000", String(open.payload))
            // The daemon's stream id is 9; arg1 echoes the client's id from OPEN.
            send(AdbMessage.OKAY, 9, open.arg0)
            send(AdbMessage.WRTE, 9, open.arg0, "RESULT ".toByteArray())
            // The client must acknowledge each WRTE with OKAY.
            assertEquals(AdbMessage.OKAY, read().command)
            send(AdbMessage.WRTE, 9, open.arg0, "ok\n".toByteArray())
            assertEquals(AdbMessage.OKAY, read().command)
            send(AdbMessage.CLSE, 9, open.arg0)
            // The client answers the daemon's CLSE with its own; shell returns the WRTE payloads
            // joined in order.
            assertEquals(AdbMessage.CLSE, read().command)
        }) { client ->
            assertEquals(AdbClient.Access.READY, client.connect(mayAsk = false))
            client.shell("app_process / Helper status")
        }
        assertEquals("RESULT ok\n", output)
    }

    @Test
    fun unknownKeyIsOfferedOnceThenNotApproved() {
        val access = session({
            read()
            challenge()
            // A second token, instead of CNXN, tells the client its signature was refused, which
            // leads it to offer its public key.
            send(AdbMessage.AUTH, AdbMessage.AUTH_TOKEN, 0, ByteArray(AdbAuth.TOKEN_BYTES))
            val offer = read()
            assertEquals(AdbMessage.AUTH_RSAPUBLICKEY, offer.arg0)
            val line = String(offer.payload)
            // The offer is the base64 key struct, a space, the name given to AdbClient, and a NUL.
            assertTrue(line.endsWith(" OpenHC\u0000"))
            // Android's key struct: word count, n0inv, modulus (little-endian words), R^2, exponent.
            val struct = Base64.getDecoder().decode(line.substringBefore(' '))
            // For a 2048-bit key the fields take 4 + 4 + 256 + 256 + 4 = 524 bytes. The modulus
            // therefore sits at bytes 8 to 263 and is reversed to big-endian before comparing.
            assertEquals(524, struct.size)
            assertEquals((keys.public as RSAPublicKey).modulus, BigInteger(1, struct.copyOfRange(8, 264).reversedArray()))
            // A further token and then a closed socket stand for a user who never approves the
            // key.
            send(AdbMessage.AUTH, AdbMessage.AUTH_TOKEN, 0, ByteArray(AdbAuth.TOKEN_BYTES))
        }) { client -> client.connect(mayAsk = true) }
        assertEquals(AdbClient.Access.NOT_APPROVED, access)
    }
}
