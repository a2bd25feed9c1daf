/*
 * Describes the four frame header layouts of the aggregated audio channel; each can report the
 * body length of a frame that starts at a given offset. Callers probe with bodyLength(): -1 asks
 * for more bytes, -2 rules the format out, and a non-negative value is the body size that follows
 * headerBytes.
 */
package io.github.zalroza.openhc.core.dmsdp.audio

import io.github.zalroza.openhc.core.dmsdp.ControlFrames

/**
 * 聚合声音通道的帧格式：
 * LENGTH32=4 字节大端长度、LENGTH16=2 字节大端长度、CONTROL=标志 00/AB + 2 字节大端长度、
 * INTERLEAVED='$' + 通道号 + 2 字节大端长度。
 */
enum class FrameKind(val label: String, val headerBytes: Int) {
    LENGTH32("4 字节大端长度", 4) {
        override fun bodyLength(data: ByteArray, at: Int, end: Int): Int {
            if (end - at < headerBytes) return -1
            val n = be32(data, at)
            // Only LENGTH32 applies an upper bound: bodies of 8..65536 bytes pass, while 70000
            // gives -2.
            return if (n in MIN_BODY..MAX_BODY) n.toInt() else -2
        }
    },
    LENGTH16("2 字节大端长度", 2) {
        override fun bodyLength(data: ByteArray, at: Int, end: Int): Int {
            if (end - at < headerBytes) return -1
            val n = be16(data, at)
            return if (n >= MIN_BODY) n else -2
        }
    },
    CONTROL("标志 00/AB + 2 字节大端长度", 3) {
        override fun bodyLength(data: ByteArray, at: Int, end: Int): Int {
            if (end - at < headerBytes) return -1
            val flag = data[at].toInt() and 0xFF
            // The flag byte must be either ControlFrames.FLAG_PLAIN or
            // ControlFrames.FLAG_ENCRYPTED.
            if (flag != ControlFrames.FLAG_PLAIN && flag != ControlFrames.FLAG_ENCRYPTED) return -2
            val n = be16(data, at + 1)
            return if (n >= MIN_BODY) n else -2
        }
    },
    INTERLEAVED("'\$' + 通道号 + 2 字节大端长度", 4) {
        override fun bodyLength(data: ByteArray, at: Int, end: Int): Int {
            // The marker is checked as soon as one byte is available, so a non-'$' start fails at
            // once instead of waiting for four bytes. The channel byte at at+1 is never read.
            if (end - at < 1) return -1
            if (data[at] != '$'.code.toByte()) return -2
            if (end - at < headerBytes) return -1
            val n = be16(data, at + 2)
            return if (n >= MIN_BODY) n else -2
        }
    };

    /**
     * 返回从 [at] 开始帧的包体长度（不含包头），
     * 数据不足时返回 -1，判定非该格式时返回 -2。
     */
    abstract fun bodyLength(data: ByteArray, at: Int, end: Int): Int

    companion object {
        /** 包体最小字节数。 */
        internal const val MIN_BODY = 8

        /** 单帧上限。 */
        internal const val MAX_BODY = 65536L
    }
}
