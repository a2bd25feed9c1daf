/*
 * Immutable holder for one window of video diagnostics, filled by VideoStatsCounter.snapshot.
 * toString renders it as two text lines: decode figures first, then the pacing line from
 * pacingLine. A negative value means there is no data and prints as "-". Optional segments appear
 * only when their count is positive or their flag is set.
 */
package io.github.zalroza.openhc.platform.media

import java.util.Locale

/**
 * 视频诊断数字。toString 出两行：解码统计一行，上屏节拍一行。
 */
class VideoStats(
    val windowMs: Long,
    /** 窗内输入速率。 */
    val inputFps: Float,
    val decodedFps: Float,
    /**
     * 窗内上屏速率。
     * -1 表示还没收到过上屏回报。
     */
    val renderedFps: Float,
    val dropped: Int,
    val avgDecodeLatencyMs: Float,
    val maxDecodeLatencyMs: Float,
    val pendingFrames: Int,
    /** 会话累计帧数。 */
    val totalInput: Long,
    val totalDecoded: Long,
    val totalDropped: Long,
    val width: Int,
    val height: Int,
    val codecName: String?,
    val waitingForKeyFrame: Boolean,
    /** 窗内重放最近一帧的次数。 */
    val replayed: Int = 0,
    /** 还在等解码输出的输入帧数。0 不显示。 */
    val waitingForInput: Int = 0,
    /** 上屏节拍开没开。 */
    val framePacing: Boolean = false,
    /** 屏幕刷新周期（毫秒）；-1 表示还没拿到。 */
    val refreshPeriodMs: Float = -1f,
    /** 窗内相邻两次上屏落在同一刷新周期的次数。 */
    val sameLatch: Int = 0,
    /** 窗内被节拍推迟上屏的次数。 */
    val deferred: Int = 0,
    /** 窗内被顶替的次数。 */
    val replaced: Int = 0,
    /** 窗内没走节拍的上屏数。 */
    val unpaced: Int = 0,
    /** 出帧到合成延迟的均值/最大。 */
    val avgLatchDelayMs: Float = -1f,
    val maxLatchDelayMs: Float = -1f,
    /** 节拍多等的均值。 */
    val avgExtraDelayMs: Float = -1f,
    /** 帧到达间隔相对手机端 PTS 间隔的偏差（均值/最大）。 */
    val avgArrivalJitterMs: Float = -1f,
    val maxArrivalJitterMs: Float = -1f,
    /** 窗内手机端相邻帧 PTS 间隔的最小/最大。 */
    val minPhoneIntervalMs: Float = -1f,
    val maxPhoneIntervalMs: Float = -1f,
) {
    /**
     * Formatting uses Locale.ROOT, so decimals always print with a dot whatever the device locale.
     * A negative renderedFps means no render has been reported yet, so it prints "-" instead of a
     * rate.
     */
    override fun toString(): String = buildString {
        append(
            String.format(
                Locale.ROOT, "输入 %.1f 解码 %.1f 上屏 %s 丢 %d（累计 %d）延迟 均 %s 最大 %s ms 积压 %d",
                inputFps, decodedFps, if (renderedFps < 0f) "-" else "%.1f".format(Locale.ROOT, renderedFps),
                dropped, totalDropped, ms(avgDecodeLatencyMs), ms(maxDecodeLatencyMs), pendingFrames,
            )
        )
        // waitingForInput and replayed are printed only when positive, so a zero count leaves its
        // segment out entirely.
        if (waitingForInput > 0) append(" 待送 ").append(waitingForInput)
        if (replayed > 0) append(" 重放 ").append(replayed)
        append(' ').append(width).append('x').append(height).append(' ')
        // A null codecName prints placeholder text in its place.
        append(codecName ?: "无解码器")
        if (waitingForKeyFrame) append(" 等关键帧")
        // The pacing figures always go on a second line, so the result has exactly two lines.
        append('\n').append(pacingLine())
    }

    /**
     * 上屏节拍那一行。
     */
    fun pacingLine(): String = buildString {
        append("上屏节拍 ").append(if (framePacing) "开" else "关")
        // Zero or -1 means the refresh period is unknown. For example, 16.666667 prints as
        // "16.67".
        if (refreshPeriodMs > 0f) {
            append("（刷新 ").append("%.2f".format(Locale.ROOT, refreshPeriodMs)).append(" ms）")
        } else {
            append("（还没拿到刷新时刻）")
        }
        append("：两帧同刷新 ").append(sameLatch)
        // Deferred and replaced counts only mean something while pacing is on, so they are hidden
        // when it is off.
        if (framePacing) append(" 顺延 ").append(deferred).append(" 顶替 ").append(replaced)
        if (unpaced > 0) append(" 未对齐 ").append(unpaced)
        // The counter sets average and maximum together from the same shown-frame count, so
        // checking the average alone is enough to show both.
        if (avgLatchDelayMs >= 0f) {
            append("；出帧到合成 均 ").append(ms(avgLatchDelayMs)).append(" 最大 ").append(ms(maxLatchDelayMs)).append(" ms")
            if (framePacing) append("，节拍多等 均 ").append(ms(avgExtraDelayMs)).append(" ms")
        }
        // The counter derives all four values here from the same jitterSamples count, so one check
        // on the average covers them all.
        if (avgArrivalJitterMs >= 0f) {
            append("；到达抖动 均 ").append(ms(avgArrivalJitterMs)).append(" 最大 ").append(ms(maxArrivalJitterMs))
            append(" ms，手机间隔 ").append(ms(minPhoneIntervalMs)).append('～').append(ms(maxPhoneIntervalMs)).append(" ms")
        }
    }

    // 负数表示没有数据，显示成 "-"
    private fun ms(v: Float) = if (v < 0f) "-" else "%.1f".format(Locale.ROOT, v)
}
