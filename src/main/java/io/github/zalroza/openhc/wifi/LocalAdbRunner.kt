/*
 * Runs one helper command through ADB on the device's own loopback port and maps every outcome to
 * an AdbSwitchResult. run first loads or creates the app's RSA key pair. Without ask it makes a
 * single attempt. With ask it keeps a first, prompting connection open and polls on fresh
 * connections until approval arrives or the deadline passes. once opens and closes one connection
 * per attempt, open only does the TCP connect, and runOn does the handshake and shell call on a
 * socket it never closes. Key loading is serialized by a lock in the companion.
 */
package io.github.zalroza.openhc.wifi

import android.content.Context
import android.util.Log
import io.github.zalroza.openhc.core.common.adb.AdbClient
import java.io.BufferedInputStream
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import kotlin.io.readBytes
import kotlin.io.use
import kotlin.io.writeBytes

/**
 * 通过本机 ADB-over-TCP（127.0.0.1:5555）执行一段 helper 命令。
 * [open] 负责连上回环口，握手、鉴权与跑命令交给 [runOn]。
 */
class LocalAdbRunner(
    context: Context,
    private val helper: AdbHelper,
    private val tag: String,
) : AdbHelperRunner {

    private val app = context.applicationContext

    override fun run(command: String, ask: Boolean): AdbSwitchResult {
        // Keys that cannot be read or generated end the run as FAILED before any socket is opened.
        val keys = try {
            loadKeys(app)
        } catch (e: GeneralSecurityException) {
            Log.w(tag, "ADB 钥匙读不了：${e.javaClass.simpleName}")
            return AdbSwitchResult.FAILED
        } catch (e: IOException) {
            Log.w(tag, "ADB 钥匙读不了：${e.javaClass.simpleName}")
            return AdbSwitchResult.FAILED
        }
        // A single connection with the 8 s handshake timeout decides the result, and NOT_APPROVED
        // is returned as is.
        if (!ask) return once(keys, command, mayAsk = false, handshakeMillis = HANDSHAKE_TIMEOUT_MS)

        // 先在一条连接上带询问握手；未获允许时保持这条连接，按间隔另开连接重试，直到超时。
        val socket = open() ?: return AdbSwitchResult.ADB_OFF
        try {
            // The first attempt may prompt for approval but waits only OFFER_WAIT_MS (3 s) for the
            // handshake. Any answer other than NOT_APPROVED is final.
            val result = runOn(socket, keys, command, mayAsk = true, handshakeMillis = OFFER_WAIT_MS)
            if (result != AdbSwitchResult.NOT_APPROVED) return result
            Log.i(tag, "已请求车机授权，等车主点「允许」")
            // With a 60 s window and at least 2 s of sleep per round, at most 30 retries start. A
            // retry already running at the deadline still completes.
            val deadline = System.currentTimeMillis() + APPROVAL_TIMEOUT_MS
            while (System.currentTimeMillis() < deadline) {
                try {
                    Thread.sleep(APPROVAL_POLL_MS)
                } catch (_: InterruptedException) {
                    // Restores the interrupt flag so the caller can still see it, then gives up as
                    // FAILED.
                    Thread.currentThread().interrupt()
                    return AdbSwitchResult.FAILED
                }
                // Each retry opens its own connection without asking again, while the first socket
                // stays open until the finally block.
                val retry = once(keys, command, mayAsk = false, handshakeMillis = HANDSHAKE_TIMEOUT_MS)
                if (retry != AdbSwitchResult.NOT_APPROVED) return retry
            }
            return AdbSwitchResult.NOT_APPROVED
        } finally {
            // Closes the first socket on every exit path, including after a successful retry.
            socket.close()
        }
    }

    /** 自开一条连接跑一次命令，跑完就关。 */
    private fun once(
        keys: KeyPair,
        command: String,
        mayAsk: Boolean,
        handshakeMillis: Int,
    ): AdbSwitchResult {
        val socket = open() ?: return AdbSwitchResult.ADB_OFF
        // use closes the socket even when runOn throws.
        return socket.use { runOn(it, keys, command, mayAsk, handshakeMillis) }
    }

    /** 打开本机 ADB-over-TCP 回环口；连不上 → null。 */
    private fun open(): Socket? {
        val socket = Socket()
        return try {
            // Waits at most CONNECT_TIMEOUT_MS (2 s). On failure the unconnected socket is closed
            // and null makes callers report ADB_OFF.
            socket.connect(InetSocketAddress(InetAddress.getByName(LOCALHOST), PORT), CONNECT_TIMEOUT_MS)
            socket
        } catch (_: IOException) {
            socket.close()
            null
        }
    }

    /**
     * 在已连上的一条连接上握手鉴权并跑 helper 命令。连接由调用方负责关闭。
     * 一路 I/O 出错都只归成「失败」。
     */
    private fun runOn(
        socket: Socket,
        keys: KeyPair,
        command: String,
        mayAsk: Boolean,
        handshakeMillis: Int,
    ): AdbSwitchResult = try {
        // 握手阶段用调用方给的读超时，进入命令后放宽到命令超时。
        socket.tcpNoDelay = true
        // Set before AdbClient is created, so each handshake read can block for at most
        // handshakeMillis.
        socket.soTimeout = handshakeMillis
        val input = BufferedInputStream(socket.getInputStream())
        val adb = AdbClient(input, socket.getOutputStream(), keys, KEY_COMMENT)

        when (adb.connect(mayAsk = mayAsk)) {
            AdbClient.Access.READY -> {
                // The read timeout is raised to 20 s only after READY, giving the shell command
                // longer than the handshake.
                socket.soTimeout = COMMAND_TIMEOUT_MS
                // The helper line is built from this app's own APK path plus the command, and
                // helper.parse turns the shell output into the result.
                val apk = app.applicationInfo.sourceDir
                helper.parse(adb.shell(helper.line(apk, command)))
            }
            AdbClient.Access.NOT_APPROVED -> AdbSwitchResult.NOT_APPROVED
            AdbClient.Access.TLS_ONLY -> AdbSwitchResult.TLS_ONLY
            AdbClient.Access.FAILED -> AdbSwitchResult.FAILED
        }
    } catch (e: IOException) {
        Log.w(tag, "车机 ADB 跑命令出错：${e.javaClass.simpleName}")
        AdbSwitchResult.FAILED
    }

    private companion object {
        const val APPROVAL_POLL_MS = 2_000L
        const val APPROVAL_TIMEOUT_MS = 60_000
        const val COMMAND_TIMEOUT_MS = 20_000
        const val CONNECT_TIMEOUT_MS = 2_000
        const val HANDSHAKE_TIMEOUT_MS = 8_000
        const val KEY_COMMENT = "OpenHC"
        const val KEY_DIR = "adb"
        const val LOCALHOST = "127.0.0.1"
        const val OFFER_WAIT_MS = 3_000
        const val PORT = 5555

        /** 保证钥匙的读取与首建不会并发进行。 */
        val keyLock = Any()

        /** 钥匙存在 `noBackupFilesDir` 下；没有就新生成一对 2048 位 RSA 并写盘。 */
        fun loadKeys(app: Context): KeyPair = synchronized(keyLock) {
            val dir = File(app.noBackupFilesDir, KEY_DIR)
            val priv = File(dir, "key")
            val pub = File(dir, "key.pub")
            val factory = KeyFactory.getInstance("RSA")
            // Both files must exist to be reused. If either is missing, a fresh pair is generated
            // and both files are rewritten.
            if (priv.isFile && pub.isFile) {
                return KeyPair(
                    factory.generatePublic(X509EncodedKeySpec(pub.readBytes())),
                    factory.generatePrivate(PKCS8EncodedKeySpec(priv.readBytes())),
                )
            }
            // If the directory is absent and cannot be created, an IOException is thrown, which
            // run turns into FAILED.
            if (!dir.isDirectory && !dir.mkdirs()) throw IOException("建不了钥匙目录")
            val gen = KeyPairGenerator.getInstance("RSA")
            gen.initialize(2048)
            val fresh = gen.generateKeyPair()
            priv.writeBytes(fresh.private.encoded)   // PKCS#8
            pub.writeBytes(fresh.public.encoded)     // X.509 SubjectPublicKeyInfo
            Log.i("OpenHC-Adb", "生成了本应用的 ADB 钥匙")
            fresh
        }
    }
}
