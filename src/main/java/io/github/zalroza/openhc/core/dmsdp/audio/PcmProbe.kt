/*
 * Decides whether bytes look like 16-bit audio. meanAbsDelta averages the absolute difference
 * between samples ch apart, which keeps the comparison within one channel, and reads each sample
 * through sample in the chosen byte order. looksLikePcm tries little-endian first and then
 * big-endian, and accepts the data if either average is below NOISE_LEVEL.
 */
package io.github.zalroza.openhc.core.dmsdp.audio

import kotlin.math.abs
import kotlin.math.min

/**
 * PCM 内容判定：把字节当作 16-bit 样本，相邻同声道样本差的平均绝对值在两种字节序下都不低于 [NOISE_LEVEL] 时，就不像声音。
 */
object PcmProbe {
    /** 平均绝对差的噪声分界。 */
    const val NOISE_LEVEL = 13000.0

    /**
     * 把 [offset, offset+length) 当作 16-bit 有符号样本，返回 Σ|sample[i]−sample[i−ch]| / (样本数−ch)。
     * 差值个数少于 [MIN_DELTAS] 时返回 NaN。声道数限制在 [1,8]。
     */
    fun meanAbsDelta(data: ByteArray, offset: Int, length: Int, channels: Int, bigEndian: Boolean): Double {
        val ch = channels.coerceIn(1, 8)
        val count = length / 2
        // For example, 256 bytes of mono is 128 samples, giving 127 deltas. Mono needs at least
        // 130 bytes to reach 64 deltas. An odd trailing byte is ignored.
        val deltas = count - ch
        if (deltas < MIN_DELTAS) return Double.NaN
        var sum = 0L
        var i = ch
        while (i < count) {
            sum += abs(sample(data, offset, i, bigEndian) - sample(data, offset, i - ch, bigEndian))
            i++
        }
        return sum.toDouble() / deltas
    }

    /** 长度是否足以让 [meanAbsDelta] 给出结果。 */
    fun canJudge(length: Int, channels: Int): Boolean = length / 2 - channels.coerceIn(1, 8) >= MIN_DELTAS

    /** 判定所需的最少差值个数。 */
    const val MIN_DELTAS = 64

    fun looksLikePcm(data: ByteArray, offset: Int, length: Int, channels: Int): Boolean {
        val le = meanAbsDelta(data, offset, length, channels, bigEndian = false)
        // Data too short to judge counts as PCM, so short packets are never rejected.
        if (le.isNaN()) return true     // 样本不够，不下结论
        // Big-endian is computed only after the little-endian check, and passing under either byte
        // order is enough.
        return min(le, meanAbsDelta(data, offset, length, channels, bigEndian = true)) < NOISE_LEVEL
    }

    fun sample(data: ByteArray, offset: Int, index: Int, bigEndian: Boolean): Int {
        val i = offset + index * 2
        val a = data[i].toInt()
        val b = data[i + 1].toInt()
        // The sign comes from the high byte, which is sign-extended, while the low byte is masked.
        // For example, bytes 0x34, 0x12 read as 0x1234 little-endian and 0x3412 big-endian.
        return if (bigEndian) (a shl 8) or (b and 0xFF) else (b shl 8) or (a and 0xFF)
    }
}
