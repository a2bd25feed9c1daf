/*
 * Resamples mono 16-bit PCM one block at a time. The fixed-point read position and the last input
 * sample carry from one process call to the next, so interpolation runs smoothly across block
 * boundaries. Positions count in units of 1/outputRate of an input sample, and each output step
 * adds inputRate. Callers should size output with maxOutputFrames before calling process.
 */
package io.github.zalroza.openhc.platform.media

/**
 * 把一段 16 位单声道 PCM 从输入采样率换到输出采样率：二者同率直接拷贝，
 * 否则在相邻输入样本间做线性插值。
 *
 * 跨包记着小数位置和上一包的末样本，不是线程安全的。
 */
class PcmResampler(
    /** 输入采样率，Hz，4000..192000。 */
    val inputRate: Int,
    /** 输出采样率，Hz，4000..192000。 */
    val outputRate: Int,
) {
    init {
        require(inputRate in 4000..192000) { "输入采样率超出范围: $inputRate" }
        require(outputRate in 4000..192000) { "输出采样率超出范围: $outputRate" }
    }

    // 下一个输出样本相对本包首样本的位置，单位：1/outputRate 个输入样本；负数表示落在上一包末样本之后。
    private var position: Long = 0
    // 上一包的末样本，跨包插值用；首包前不存在。
    private var previous: Short = 0
    private var hasPrevious: Boolean = false

    /** frames 个单声道样本最多能产出的输出样本数。 */
    fun maxOutputFrames(frames: Int): Int {
        // 最坏情况：第一个输出样本落在上一包末尾、最后一个落在本包末尾。
        return ((frames.toLong() + 1) * outputRate / inputRate + 1).toInt()
    }

    /** 把 input[0..frames) 重采样进 output，返回写入样本数。 */
    fun process(input: ShortArray, frames: Int, output: ShortArray): Int {
        require(frames in 0..input.size) { "帧数超出范围: $frames" }
        if (frames == 0) return 0
        if (inputRate == outputRate) {
            System.arraycopy(input, 0, output, 0, frames)
            previous = input[frames - 1]
            hasPrevious = true
            return frames
        }
        var written = 0
        val scale = outputRate.toLong()
        val last = frames - 1
        // Example: inputRate 8000, outputRate 16000 and frames 4 give endPosition 48000. Positions
        // 0, 8000 … 48000 produce 7 outputs, and the next position 56000 is saved as 56000 − 64000
        // = −8000.
        val endPosition = last.toLong() * scale
        var pos = position
        // 相邻输入样本间线性插值；位置落在本包首样本之前时取上一包末样本。
        while (pos <= endPosition) {
            // A negative position lies between the previous block's last sample (index −1) and
            // input[0]. frac is then measured from −scale, so −8000 gives frac 8000, halfway
            // between previous and input[0].
            val idx = if (pos >= 0) (pos / scale).toInt() else -1
            val frac = pos - idx.toLong() * scale
            val s1 = sample(input, idx)
            val s2 = if (frac == 0L) s1 else sample(input, idx + 1)
            // The arithmetic stays in Long, and the result lies between s1 and s2 because frac is
            // below scale, so narrowing to Short cannot wrap.
            output[written++] = (s1 + (s2 - s1) * frac / scale).toInt().toShort()
            pos += inputRate
        }
        // 换算成相对下一包首样本的位置。
        position = pos - frames * scale
        previous = input[last]
        hasPrevious = true
        return written
    }

    private fun sample(input: ShortArray, index: Int): Long = when {
        index >= 0 -> input[index].toLong()
        hasPrevious -> previous.toLong()
        else -> input[0].toLong()
    }

    companion object {
        /** 把单声道 16 位 [mono] 摆成 [channels] 声道小端字节序，写进 [out] 从 [outOffset] 起，返回写入字节数。 */
        fun toLittleEndian(
            mono: ShortArray,
            frames: Int,
            channels: Int,
            out: ByteArray,
            outOffset: Int,
        ): Int {
            require(channels in 1..2) { "只支持单声道和双声道: $channels" }
            var pos = outOffset
            for (f in 0 until frames) {
                val lo = mono[f].toInt()
                // hi is an arithmetic shift, and toByte keeps only the low 8 bits of each value,
                // so every sample is written low byte first and repeated once per channel.
                val hi = lo shr 8
                for (c in 0 until channels) {
                    out[pos++] = lo.toByte()
                    out[pos++] = hi.toByte()
                }
            }
            return pos - outOffset
        }
    }
}
