/*
 * Accumulates packets until it can tell little endian from big endian, then latches order. After
 * that, every offer returns false at once and adds nothing to the sums.
 */
package io.github.zalroza.openhc.core.dmsdp.audio

/**
 * PCM 16 位字节序判定。在线版，按分包来攒。
 *
 * 音频本质上多是低频信号，相邻样本差得不多。按两种字节序各算一遍相邻样本的
 * 平均跳变幅度，乘以点数攒起来，跳变明显小的那边就是对的。
 */
class ByteOrderDetector(private val channels: Int) {

    private var little = 0.0
    private var big = 0.0
    private var deltas = 0L

    /** 判好就是判好了，不反复摇。 */
    var order: PcmByteOrder = PcmByteOrder.UNDECIDED
        private set

    /** 吃一帧。返回值：这一次让它判好了没。 */
    fun offer(data: ByteArray, offset: Int, length: Int): Boolean {
        if (order != PcmByteOrder.UNDECIDED) return false
        val l = PcmProbe.meanAbsDelta(data, offset, length, channels, bigEndian = false)
        if (l.isNaN()) return false//这个包算不出来，等下一个包
        val b = PcmProbe.meanAbsDelta(data, offset, length, channels, bigEndian = true)
        // Each packet is weighted by its delta count: 1920 stereo bytes give 960 - 2 = 958 deltas,
        // so about five such packets reach 4096.
        val points = (length / 2 - channels.coerceIn(1, 8))
        little += l * points
        big += b * points
        deltas += points
        // Silence keeps both sums at zero, so no decision is made. With little 100 and big 300,
        // the check 100 < 150 passes; with 100 against 180, order stays undecided and accumulation
        // continues.
        if (deltas < MIN_DELTAS_TO_DECIDE || maxOf(little, big) == 0.0) return false
        order = when {
            little < big * RATIO -> PcmByteOrder.LITTLE_ENDIAN
            big < little * RATIO -> PcmByteOrder.BIG_ENDIAN
            else -> return false//两边差不多，没法下结论
        }
        return true
    }

    private companion object {
        /** 至少攒这么多个相邻样本差分，判定才算数 */
        const val MIN_DELTAS_TO_DECIDE = 4096L

        /** 小的那边要比大的小到这个比例，才说它对 */
        const val RATIO = 0.5
    }
}
