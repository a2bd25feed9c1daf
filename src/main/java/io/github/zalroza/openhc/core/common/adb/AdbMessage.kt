/*
 * Converts ADB frames to and from bytes. encode writes the 24-byte header followed by the payload.
 * parseHeader checks the header alone, comparing the inverted-command field and bounding the
 * length, and returns a Header so the caller can then read exactly that many payload bytes. putLe
 * and getLe are the shared little-endian helpers, which AdbAuth also uses for its key struct.
 */
package io.github.zalroza.openhc.core.common.adb

import io.github.zalroza.openhc.core.common.MalformedMessageException

/**
 * ADB 的传输层帧。各字段都是小端序。
 *
 * | 偏移 | 大小 | 内容           |
 * | 0    |    4 | 命令           |
 * | 4    |    4 | arg0           |
 * | 8    |    4 | arg1           |
 * | 12   |    4 | 载荷长度       |
 * | 16   |    4 | 载荷校验和     |
 * | 20   |    4 | 命令按位取反   |
 * | 24   |  由载荷长度决定 | 载荷 |
 *
 */
internal class AdbMessage(val command: Int, val arg0: Int, val arg1: Int, val payload: ByteArray = EMPTY) {

    fun encode(): ByteArray {
        val out = ByteArray(HEADER + payload.size)
        putLe(out, 0, command)
        putLe(out, 4, arg0)
        putLe(out, 8, arg1)
        putLe(out, 12, payload.size)
        putLe(out, 16, checksum(payload))
        // Bitwise inverse of command; parseHeader rejects any header where this field does not
        // match.
        putLe(out, 20, command.inv())
        System.arraycopy(payload, 0, out, HEADER, payload.size)
        return out
    }

    override fun toString(): String {
        return "AdbMessage(${name(command)}, $arg0, $arg1, ${payload.size} 字节)"
    }

    /** 已校验的头部。 */
    internal class Header(val command: Int, val arg0: Int, val arg1: Int, val length: Int, val checksum: Int)

    companion object {
        const val CNXN = 0x4E584E43
        const val STLS = 0x534C5453
        const val AUTH = 0x48545541
        const val OPEN = 0x4E45504F
        const val OKAY = 0x59414B4F
        const val WRTE = 0x45545257
        const val CLSE = 0x45534C43

        /**
         * Values carried in arg0 of AUTH: a token from the device, our signature, or our public
         * key.
         */
        const val AUTH_TOKEN = 1
        const val AUTH_SIGNATURE = 2
        const val AUTH_RSAPUBLICKEY = 3

        const val HEADER = 24
        /**
         * MAX_PAYLOAD is what CNXN advertises; MAX_INCOMING_PAYLOAD caps reads at 1,048,576 bytes.
         */
        const val MAX_PAYLOAD = 4096
        const val MAX_INCOMING_PAYLOAD = 1 shl 20

        /** CNXN 里带的协议版本。 */
        const val VERSION = 0x01000000

        /**
         * Shared default payload; encode only reads from payload.
         */
        private val EMPTY = ByteArray(0)

        fun parseHeader(bytes: ByteArray, offset: Int = 0): Header {
            // The offset lets a header be parsed from inside a larger buffer.
            if (bytes.size - offset < HEADER) {
                throw MalformedMessageException("ADB 消息头不足 $HEADER 字节")
            }
            val command = getLe(bytes, offset)
            if (getLe(bytes, offset + 20) != command.inv()) {
                throw MalformedMessageException("ADB 消息头的校验字段不对")
            }

            val length = getLe(bytes, offset + 12)
            // getLe returns a signed Int, so bytes FF FF FF FF read as -1 and are rejected here.
            if (length < 0 || length > MAX_INCOMING_PAYLOAD) {
                throw MalformedMessageException("ADB 载荷长度不合理：$length")
            }

            return Header(
                command = command,
                arg0 = getLe(bytes, offset + 4),
                arg1 = getLe(bytes, offset + 8),
                length = length,
                checksum = getLe(bytes, offset + 16),
            )
        }

        /**
         * Adds unsigned byte values with 32-bit wraparound; the payload {0xFF, 0x01} sums to 256,
         * not 0.
         */
        fun checksum(payload: ByteArray): Int {
            var sum = 0
            for (b in payload) sum += b.toInt() and 0xFF
            return sum
        }

        fun name(command: Int) = when (command) {
            CNXN -> "CNXN"
            STLS -> "STLS"
            AUTH -> "AUTH"
            OPEN -> "OPEN"
            OKAY -> "OKAY"
            WRTE -> "WRTE"
            CLSE -> "CLSE"
            else -> "0x${Integer.toHexString(command)}"
        }

        /**
         * Low byte first: 0x01020304 is written as 04 03 02 01.
         */
        internal fun putLe(out: ByteArray, at: Int, value: Int) {
            var v = value
            for (i in 0 until 4) {
                out[at + i] = (v and 0xFF).toByte()
                v = v ushr 8
            }
        }

        /**
         * Masking each byte with 0xFF stops sign extension. A top byte of 0x80 or more yields a
         * negative Int.
         */
        internal fun getLe(b: ByteArray, at: Int): Int =
            (b[at].toInt() and 0xFF) or
                    ((b[at + 1].toInt() and 0xFF) shl 8) or
                    ((b[at + 2].toInt() and 0xFF) shl 16) or
                    ((b[at + 3].toInt() and 0xFF) shl 24)
    }
}
