/*
 * Drives one ADB transport over a blocking stream pair. connect sends CNXN and answers each
 * incoming message until it can classify the outcome, and shell then opens streams on the same
 * connection. Every frame goes out through send, which writes and flushes it whole, and comes in
 * through read, which blocks for a 24-byte header and then exactly its payload. nextLocalId is the
 * only state kept across calls, so connect must succeed before shell is used.
 */
package io.github.zalroza.openhc.core.common.adb

import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.io.OutputStream
import java.security.KeyPair
import java.security.interfaces.RSAPrivateKey
import java.security.interfaces.RSAPublicKey

/**
 * ADB 握手客户端：完成连接和鉴权，之后可以跑 shell 命令。
 */
internal class AdbClient(
    private val input: InputStream,
    private val output: OutputStream,
    private val keys: KeyPair,
    private val comment: String,
) {
    /**
     * Local stream ids start at 1 and grow with each shell call; shell uses 0 to mean a remote id
     * that is not yet known.
     */
    private var nextLocalId = 1

    enum class Access {
        /** 模拟器认这把钥匙 */
        READY,

        /**
         * 模拟器不认这把钥匙。等用户在模拟器上点"允许"就能再试。
         */
        NOT_APPROVED,

        /** 对端说"先升级 TLS"。 */
        TLS_ONLY,

        /** 连接出错或鉴权参数不合要求。 */
        FAILED,
    }

    /**
     * 跑完鉴权：第一次收到令牌先签名；签名不被接受时，若允许就发公钥请用户授权。
     *
     * @param mayAsk 是否允许发公钥让模拟器弹出授权。
     */
    fun connect(mayAsk: Boolean): Access {
        // These record whether a signature or public key was already sent; the catch blocks use
        // them to classify a timeout.
        var signed = false
        var asked = false

        try {
            // Advertises VERSION and MAX_PAYLOAD with a NUL-terminated "host::" banner.
            send(AdbMessage(AdbMessage.CNXN, AdbMessage.VERSION, AdbMessage.MAX_PAYLOAD, "host::\u0000".toByteArray()))

            while (true) {
                val msg = read()
                when (msg.command) {
                    AdbMessage.STLS -> return Access.TLS_ONLY

                    // A CNXN reply means the device accepted the connection, with or without AUTH.
                    AdbMessage.CNXN -> return Access.READY

                    AdbMessage.AUTH -> {
                        // Only token challenges are answered; other AUTH subtypes are skipped and
                        // the loop reads on.
                        if (msg.arg0 != AdbMessage.AUTH_TOKEN) continue

                        // The first token is signed. A second token means the signature was
                        // rejected and falls through to the public-key step.
                        if (!signed) {
                            signed = true
                            try {
                                send(
                                    AdbMessage(
                                        AdbMessage.AUTH,
                                        AdbMessage.AUTH_SIGNATURE,
                                        0,
                                        AdbAuth.sign(msg.payload, keys.private as RSAPrivateKey),
                                    ),
                                )
                                continue
                            } catch (_: InterruptedIOException) {
                                // A write timeout here counts as not approved rather than failed.
                                return Access.NOT_APPROVED
                            }
                        }
                        // 签名没被接受：只在允许且还没问过时发一次公钥。
                        if (!mayAsk || asked) return Access.NOT_APPROVED
                        asked = true

                        try {
                            // After the key is sent, the loop waits for CNXN if the user allows,
                            // or for another token, which then returns NOT_APPROVED.
                            val pub = AdbAuth.publicKey(keys.public as RSAPublicKey, comment)
                            send(AdbMessage(AdbMessage.AUTH, AdbMessage.AUTH_RSAPUBLICKEY, 0, pub))
                        } catch (_: InterruptedIOException) {
                            return Access.NOT_APPROVED
                        }
                    }
                }
            }
        } catch (_: InterruptedIOException) {
            // A timeout after something was sent may mean the device is waiting on the user;
            // before that it counts as failure.
            return if (signed || asked) Access.NOT_APPROVED else Access.FAILED
        } catch (_: IOException) {
            // This catch must stay after the InterruptedIOException one, which is a subclass of
            // IOException. EOF from readFully also lands here.
            return Access.FAILED
        } catch (_: IllegalArgumentException) {
            // 令牌或钥匙不合要求时当连接失败处理，别崩。
            return Access.FAILED
        }
    }

    /**
     * 跑一条 shell 命令，返回它的全部输出。每收到一段 WRTE 都回一个 OKAY。
     */
    fun shell(command: String): String {
        val id = nextLocalId++
        val out = ByteArrayOutputStream()
        // Stays 0 until the device answers with OKAY or WRTE carrying its own id in arg0.
        var remoteId = 0

        send(AdbMessage(AdbMessage.OPEN, id, 0, "shell:$command\u0000".toByteArray()))
        while (true) {
            val msg = read()
            // Replies address our stream in arg1, so frames for other ids are dropped.
            if (msg.arg1 != id) continue

            when (msg.command) {
                AdbMessage.OKAY -> {
                    if (remoteId == 0) remoteId = msg.arg0
                }

                AdbMessage.WRTE -> {
                    if (remoteId == 0) remoteId = msg.arg0
                    out.write(msg.payload)
                    // Each chunk is acknowledged with OKAY(local, remote) so the device sends the
                    // next.
                    send(AdbMessage(AdbMessage.OKAY, id, remoteId))
                }

                AdbMessage.CLSE -> {
                    // CLSE is echoed only once the remote id is known.
                    if (remoteId != 0) send(AdbMessage(AdbMessage.CLSE, id, remoteId))
                    // Bytes are decoded once at the end, so multibyte UTF-8 characters split
                    // across WRTE chunks come out intact.
                    return out.toByteArray().toString(Charsets.UTF_8)
                }
            }
        }
    }

    private fun send(message: AdbMessage) {
        output.write(message.encode())
        output.flush()
    }

    private fun read(): AdbMessage {
        // parseHeader checks the inverted-command field and bounds the length before any payload
        // buffer is allocated.
        val header = AdbMessage.parseHeader(readFully(AdbMessage.HEADER))
        val payload = if (header.length == 0) ByteArray(0) else readFully(header.length)
        return AdbMessage(header.command, header.arg0, header.arg1, payload)
    }

    private fun readFully(n: Int): ByteArray {
        val buffer = ByteArray(n)
        var total = 0
        while (total < n) {
            // read may return fewer bytes than asked, so this loops until exactly n have arrived.
            val read = input.read(buffer, total, n - total)
            // -1 means the peer closed the stream; EOFException is an IOException, which connect
            // maps to FAILED.
            if (read < 0) throw EOFException("ADB 连接被对端关闭")
            total += read
        }
        return buffer
    }
}
