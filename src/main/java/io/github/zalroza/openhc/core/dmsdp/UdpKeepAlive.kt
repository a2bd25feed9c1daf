/*
 * Runs the UDP keep-alive exchange: open validates and decrypts a peer datagram, onPeerKeepAlive
 * reads its mode and counts it, and payload plus seal build the reply. The caller drives tick with
 * its own clock. Due ticks come half a period apart, every second one asks for a send, and a
 * window with no peer keep-alive yields TIMEOUT.
 */
package io.github.zalroza.openhc.core.dmsdp

import io.github.zalroza.openhc.core.common.MalformedMessageException
import java.security.SecureRandom

internal class UdpKeepAlive(startMillis: Long, private val retry: Int) {

    internal companion object {
        // 数据报 = 3 字节帧头（类型 + 长度）+ 加密后的明文
        const val PLAIN_BYTES = 16
        const val DATAGRAM_BYTES = 1 + 2 + PLAIN_BYTES + 16

        /** 扩展模式：每 30 秒发一包。 */
        const val EXTENDED_PERIOD = 30

        /** 默认：每 2 秒发一包。 */
        const val LEGACY_PERIOD = 2

        /**
         * 明文前 6 字节固定为 00 00 00 00 00 0A；
         * 扩展模式下随后是 0A DE + BE s32 周期。
         */
        private val PREFIX = byteArrayOf(0, 0, 0, 0, 0, 10)
        private const val HALF_SECOND_MILLIS = 500L

        fun seal(cipher: AesCtr, random: SecureRandom, plain: ByteArray): ByteArray =
            ControlFrames.encode(ControlFrames.FLAG_ENCRYPTED, cipher.seal(random, plain))

        @Throws(MalformedMessageException::class)
        fun open(cipher: AesCtr, datagram: ByteArray, offset: Int, length: Int): ByteArray {
            if (length < 3 || datagram[offset].toInt() and 0xFF != ControlFrames.FLAG_ENCRYPTED) {
                throw MalformedMessageException("UDP 保活不是加密帧")
            }
            // The length field must equal the bytes after the three-byte header, so truncated or
            // padded datagrams fail before decryption.
            val n = (datagram[offset + 1].toInt() and 0xFF shl 8) or (datagram[offset + 2].toInt() and 0xFF)
            if (n != length - 3) throw MalformedMessageException("UDP 保活长度字段与数据报不符")
            val plain = cipher.open(datagram, offset + 3, length - 3)
            if (plain.size != PLAIN_BYTES) throw MalformedMessageException("UDP 保活明文不是 16 字节")
            if (!plain.copyOfRange(0, PREFIX.size).contentEquals(PREFIX)) {
                throw MalformedMessageException("UDP 保活明文前缀不对")
            }
            return plain
        }
    }

    var extended = false
        private set
    private var period = LEGACY_PERIOD
    private var round = 0
    private var receivedInWindow = 0

    /** 下一次计时的时刻；null 表示已超时，不再计时。 */
    var nextAtMillis: Long? = startMillis + 1000L
        private set

    fun tick(nowMillis: Long): KeepAliveTick {
        val due = nextAtMillis ?: return KeepAliveTick.NONE
        if (nowMillis < due) return KeepAliveTick.NONE
        // With retry 3 in legacy mode the threshold is 3, so the window is judged on the due tick
        // after round reaches 4. A peer packet in the window restarts counting; none stops timing
        // for good.
        if (round > retry * period / 2) {
            if (receivedInWindow == 0) {
                nextAtMillis = null
                return KeepAliveTick.TIMEOUT
            }
            round = 0
            receivedInWindow = 0
        }
        round++
        nextAtMillis = nowMillis + HALF_SECOND_MILLIS * period
        return if (round % 2 == 0) KeepAliveTick.SEND else KeepAliveTick.NONE
    }

    fun onPeerKeepAlive(plain: ByteArray): Boolean {
        val next = when {
            // Needs at least 12 bytes, which open's 16-byte check assures; only the exact extended
            // marker followed by period 30 selects extended mode.
            plain[6].toInt() and 0xFF == 0x0A &&
                plain[7].toInt() and 0xFF == 0xDE &&
                plain.readS32Be(8) == EXTENDED_PERIOD -> true
            else -> false
        }
        val changed = next != extended
        extended = next
        period = if (next) EXTENDED_PERIOD else LEGACY_PERIOD
        receivedInWindow++
        return changed
    }

    fun payload() = ByteArray(PLAIN_BYTES).also {
        it[5] = 0x0A
        if (extended) {
            it[6] = 0x0A
            it[7] = 0xDE.toByte()
            it.putS32Be(8, EXTENDED_PERIOD)
        }
    }
}
