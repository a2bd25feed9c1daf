/*
 * Synthesizes a mono 16-bit preview sound: two sine notes with faded edges, separated by silence
 * and followed by silent padding. Every length is converted from a millisecond constant at the
 * given sample rate.
 */
package io.github.zalroza.openhc.platform.media

import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * 试听用的提示音：两个短促上行的音，中间留白，最后一段静音收尾。
 */
object PreviewTone {

    /** 第一个音的频率，Hz。 */
    const val FIRST_HZ = 784.0   // G5

    /** 第二个音的频率，Hz。 */
    const val SECOND_HZ = 1046.5 // C6

    /** 每个音的时长，毫秒。 */
    const val NOTE_MILLIS = 180

    /** 两个音之间的静音，毫秒——让两声能分清。 */
    const val GAP_MILLIS = 80

    /** 收尾静音的长度，毫秒。 */
    const val TAIL_MILLIS = 150

    /** 16 位峰值。 */
    const val PEAK = 11000

    /** 每个音首尾各渐变的时长，毫秒——免得正弦骤起骤断出啪声。 */
    const val FADE_MILLIS = 10

    /** 总时长，毫秒。 */
    const val TOTAL_MILLIS = NOTE_MILLIS * 2 + GAP_MILLIS + TAIL_MILLIS

    /**
     * 生成给定采样率的单声道 16 位样本，两音之间留白，整段短促上行。
     *
     * 纯函数：给什么采样率就算什么，播不播由调用方定。
     */
    fun pcm(sampleRate: Int): ShortArray {
        require(sampleRate in 8000..192000) { "采样率超出范围: $sampleRate" }
        val note = framesFor(sampleRate, NOTE_MILLIS)
        val gap = framesFor(sampleRate, GAP_MILLIS)
        val tail = framesFor(sampleRate, TAIL_MILLIS)
        val fade = framesFor(sampleRate, FADE_MILLIS)
        // The gap and tail stay silent because a new ShortArray is zero-filled. At 48000 Hz the
        // array holds 8640 × 2 + 3840 + 7200 = 28320 samples.
        val out = ShortArray(note * 2 + gap + tail)
        writeNote(out, 0, note, FIRST_HZ, sampleRate, fade)
        writeNote(out, note + gap, note, SECOND_HZ, sampleRate, fade)
        return out
    }

    private fun framesFor(sampleRate: Int, millis: Int): Int =
        (sampleRate.toLong() * millis / 1000).toInt()

    private fun writeNote(out: ShortArray, offset: Int, length: Int, hz: Double, sampleRate: Int, fade: Int) {
        for (i in 0 until length) {
            // 离首尾越近增益越小，线性渐变。
            val distance = minOf(i, length - 1 - i)
            // At 48000 Hz fade is 480 frames, so the first and last samples get gain 0 and the
            // sample 240 frames from either end gets 0.5.
            val gain = if (fade > 0 && distance < fade) distance.toDouble() / fade else 1.0
            // The phase restarts at i = 0 for each note, so every note starts from a zero
            // crossing.
            out[offset + i] = (sin(2.0 * PI * hz * i / sampleRate) * PEAK * gain).roundToInt().toShort()
        }
    }
}
