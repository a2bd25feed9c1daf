/*
 * Holds the playback buffering settings in milliseconds and converts them to frame counts for a
 * given sample rate. The init block rejects bad combinations when the object is built. withCushion
 * builds a new instance, so a cushion outside 0..1000 throws there too. The start, target and max
 * thresholds are all shifted by extraDelayMillis plus cushionMillis, while the trim step and track
 * buffer are not. The companion's framesFor and millisFor are the shared conversions that
 * AudioLatency and AudioPreview also call.
 */
package io.github.zalroza.openhc.platform.media

class AudioTuning(
    val startMillis: Int = 80,
    val targetMillis: Int = 100,
    val maxMillis: Int = 300,
    val trimHoldMillis: Int = 2_000,
    val trimSpacingMillis: Int = 200,
    val trimStepMillis: Int = 20,
    val startWindowMillis: Int = 1_000,
    val trackMillis: Int = 40,
    val extraDelayMillis: Int = 0,
    // 无线链路额外加的垫底延迟，和声音延后一起加到起播、削峰目标和上限上；0 = 不加。
    val cushionMillis: Int = 0,
    // 是否请求低延迟输出，默认开。
    val lowLatency: Boolean = true,
    // 音乐用的声道号，0 = 自动（见 AudioStreamChoice）。
    val mediaStream: Int = 0,
    // 导航用的声道号，0 = 自动（见 AudioStreamChoice）。
    val navigationStream: Int = 0,
) {
    init {
        // The defaults 80 ≤ 100 ≤ 300 pass. A start of 0, or a target above the max, throws
        // IllegalArgumentException.
        require(startMillis in 1..targetMillis && targetMillis <= maxMillis) { "要求 0 < 起播 ≤ 削峰目标 ≤ 上限" }
        require(trimHoldMillis >= 0 && trimSpacingMillis >= 0 && startWindowMillis >= 0) { "削峰的时间不能为负" }
        require(trimStepMillis > 0) { "每次削峰的时长必须为正" }
        require(trackMillis > 0) { "音轨缓冲必须为正" }
        require(extraDelayMillis in 0..MAX_EXTRA_DELAY_MILLIS) { "声音延后超出范围: $extraDelayMillis" }
        require(cushionMillis in 0..MAX_EXTRA_DELAY_MILLIS) { "无线垫底超出范围: $cushionMillis" }
        // normalize returns the value unchanged only for 0 or 1..20, so any other stream number
        // fails here.
        require(AudioStreamChoice.normalize(mediaStream) == mediaStream) { "音乐声道超出范围: $mediaStream" }
        require(AudioStreamChoice.normalize(navigationStream) == navigationStream) { "导航声道超出范围: $navigationStream" }
    }

    // 只有音乐和导航可以指定声道，其余用途一律自动
    fun streamFor(usage: AudioUsage): Int = when (usage) {
        AudioUsage.MEDIA -> mediaStream
        AudioUsage.NAVIGATION -> navigationStream
        AudioUsage.ASSISTANT, AudioUsage.CALL, AudioUsage.RINGTONE -> AudioStreamChoice.AUTO
    }

    // 声音延后和无线垫底都叠加在起播、削峰目标和上限上
    private val addedMillis: Int get() = extraDelayMillis + cushionMillis

    /**
     * For example, at 48000 Hz with start 80, extra delay 20 and cushion 0, this gives 100 ms,
     * which is 4800 frames.
     */
    fun startFrames(sampleRate: Int): Int = framesFor(sampleRate, startMillis + addedMillis)
    fun targetFrames(sampleRate: Int): Int = framesFor(sampleRate, targetMillis + addedMillis)
    fun maxFrames(sampleRate: Int): Int = framesFor(sampleRate, maxMillis + addedMillis)

    // 只换无线垫底，其余参数不变
    fun withCushion(millis: Int): AudioTuning = AudioTuning(
        startMillis, targetMillis, maxMillis, trimHoldMillis, trimSpacingMillis, trimStepMillis,
        startWindowMillis, trackMillis, extraDelayMillis, millis, lowLatency, mediaStream, navigationStream,
    )

    /**
     * The trim step is not shifted by the added delay. At 48000 Hz the default 20 ms is 960
     * frames.
     */
    fun trimStepFrames(sampleRate: Int): Int = framesFor(sampleRate, trimStepMillis)

    // 音轨缓冲的字节数，不小于给定的最小值
    fun trackBytes(sampleRate: Int, frameBytes: Int, minimumBytes: Int): Int =
        maxOf(minimumBytes, framesFor(sampleRate, trackMillis) * frameBytes)

    /**
     * The cushion part appears only when it is above 0, and the reported thresholds already
     * include the added delay.
     */
    override fun toString(): String {
        val added = addedMillis
        return "起播 ${startMillis + added}ms、削峰目标 ${targetMillis + added}ms" +
            "、上限 ${maxMillis + added}ms、音轨约 ${trackMillis}ms、声音延后 +${extraDelayMillis}ms、" +
            "${if (cushionMillis > 0) "无线垫底 +${cushionMillis}ms、" else ""}" +
            "低延迟输出${if (lowLatency) "开" else "关"}、" +
            "音乐声道 ${AudioStreamChoice.label(mediaStream)}、导航声道 ${AudioStreamChoice.label(navigationStream)}"
    }

    companion object {
        const val MAX_EXTRA_DELAY_MILLIS = 1000

        /**
         * The product is taken in Long so large inputs do not overflow Int. The result is never
         * below 1 frame, so 0 ms at 48000 Hz gives 1, not 0.
         */
        fun framesFor(sampleRate: Int, millis: Int): Int =
                (sampleRate.toLong() * millis / 1000).toInt().coerceAtLeast(1)

        /**
         * Integer division truncates, so 4799 frames at 48000 Hz gives 99 ms.
         */
        fun millisFor(sampleRate: Int, frames: Long): Long = frames * 1000 / sampleRate
    }
}
