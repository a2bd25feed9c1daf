/*
 * Splits playback latency into four parts (queued frames, frames held by the decoder, frames
 * written to the track but not yet played, and the hardware part), and converts each from frames
 * to milliseconds with AudioTuning.millisFor. The estimate function takes raw frame counters and
 * an optional timestamp. The hardware part is null when there is no timestamp or the timestamp is
 * too stale. In that case totalMillis is also null, and toString reports only a lower bound built
 * from the other three parts.
 */
package io.github.zalroza.openhc.platform.media

class AudioLatency(
    val queueMillis: Long,
    val decoderMillis: Long,
    val trackMillis: Long,
    val hardwareMillis: Long?,
) {
    /**
     * This is null whenever hardwareMillis is null, so callers must not treat a missing total as
     * zero.
     */
    val totalMillis: Long?
        get() = hardwareMillis?.let { queueMillis + decoderMillis + trackMillis + it }

    override fun toString(): String {
        val ours = "队列 $queueMillis" + "ms + 解码 $decoderMillis" + "ms + 音轨已写未播 $trackMillis" + "ms"
        val total = totalMillis
        return if (total != null) {
            "我们这边总延迟 ${total}ms = $ours + 硬件 ${hardwareMillis}ms（getTimestamp 推算）"
        } else {
            "我们这边总延迟至少 ${queueMillis + decoderMillis + trackMillis}ms = $ours + 硬件部分未知（拿不到时间戳）"
        }
    }

    companion object {
        private const val NANOS_PER_SECOND = 1_000_000_000L
        private const val STALE_TOLERANCE_DIVISOR = 100

        // 按各段帧数换算延迟；硬件那段靠时间戳推算，拿不到时间戳就为 null
        fun estimate(
            sampleRate: Int,
            queueFrames: Long,
            decoderFrames: Long,
            framesWritten: Long,
            headPosition: Long,
            timestampFrame: Long?,
            timestampNanos: Long,
            nowNanos: Long,
        ): AudioLatency {
            require(sampleRate > 0) { "采样率必须为正" }

            // For example, 1000 frames written with the head at 600 gives 400 frames. The 32-bit
            // signed difference keeps this right across counter wraparound, and a negative result
            // is clamped to 0.
            val written = signed32(framesWritten - headPosition).coerceAtLeast(0)
            val hardware = timestampFrame?.let {
                // Moves the timestamped frame forward by the elapsed time. For example, 5 ms at
                // 48000 Hz is 5_000_000 × 48000 / 1e9 = 240 frames. A clock that appears to run
                // backwards adds nothing.
                val nowFrame = it + (nowNanos - timestampNanos).coerceAtLeast(0) * sampleRate / NANOS_PER_SECOND
                // At 48000 Hz the tolerance is 480 frames. A difference below -480 makes hardware
                // null, and a difference from -480 to 0 becomes 0.
                signed32(headPosition - nowFrame)   // 已经播到硬件但尚未放出
                    .takeIf { d -> d >= -(sampleRate / STALE_TOLERANCE_DIVISOR).toLong() } // 比 -10ms 还低就当没有
                    ?.coerceAtLeast(0)
            }
            // Negative queue or decoder counts are clamped to 0, so every part except hardware is
            // always non-negative.
            return AudioLatency(
                estimateMillis(sampleRate, queueFrames.coerceAtLeast(0)),
                estimateMillis(sampleRate, decoderFrames.coerceAtLeast(0)),
                estimateMillis(sampleRate, written),
                hardware?.let { estimateMillis(sampleRate, it) },
            )
        }

        private fun estimateMillis(sampleRate: Int, frames: Long): Long =
            AudioTuning.millisFor(sampleRate, frames)

        // AudioTrack 的帧计数是 32 位，会回绕，必须按有符号取差
        private fun signed32(value: Long): Long = value.toInt().toLong()
    }
}
