/*
 * Collects video pipeline events into per-window counters and session totals; snapshot converts
 * the window into a VideoStats and zeroes the window counters. Every public method and both public
 * getters lock on the instance. Events fall into separate groups: decode throughput and latency,
 * the unanswered-input wait, render pacing, frame-to-composite delay and arrival jitter. A maximum
 * of -1 means no sample yet.
 */
package io.github.zalroza.openhc.platform.media

/**
 * 视频诊断计数，按窗口汇总成 [VideoStats]。方法都加了锁，可以跨线程调用。
 */
class VideoStatsCounter {
    /**
     * -1 means no window has started yet; the first snapshot then starts the window at its own
     * time.
     */
    private var windowStartMs = -1L

    private var input = 0
    private var decoded = 0
    private var rendered = 0
    private var dropped = 0
    private var latencySumUs = 0L
    private var latencyMaxUs = -1L
    private var latencySamples = 0
    /**
     * Frames queued but not yet decoded. snapshot never clears it; only onDecoded decrements it
     * and onDecoderReset zeroes it.
     */
    private var pending = 0
    /**
     * Session totals are never reset by snapshot.
     */
    private var totalInput = 0L
    private var totalDecoded = 0L
    private var totalDropped = 0L
    private var replayed = 0

    // 上屏节拍计数
    private var sameLatch = 0
    private var deferred = 0
    private var replaced = 0
    private var unpaced = 0

    // 出帧到合成的延迟，以及节拍多等的时间
    private var latchDelaySumNs = 0L
    private var latchDelayMaxNs = -1L
    private var extraSumNs = 0L
    private var shown = 0

    // 到达抖动：相邻两帧的到达间隔与手机端 PTS 间隔之差
    private var lastArrivalNs = NONE
    private var lastPhonePtsUs = -1L
    private var jitterSumNs = 0L
    private var jitterMaxNs = -1L
    private var jitterSamples = 0

    // 手机端相邻帧 PTS 间隔的最小/最大
    private var phoneMinNs = Long.MAX_VALUE
    private var phoneMaxNs = -1L

    // 等解码输出：从第一个没等到输出的输入开始计时，并数已送入的输入
    @get:Synchronized
    var outputWaitStartMs = 0L
        private set

    @get:Synchronized
    var inputsSinceOutput = 0
        private set

    /**
     * Sets the window start and the wait timer to the same time.
     */
    @Synchronized fun start(nowMs: Long) {
        windowStartMs = nowMs
        outputWaitStartMs = nowMs
    }

    @Synchronized fun onInput() {
        input++
        totalInput++
    }

    @Synchronized fun onDropped(count: Int = 1) {
        dropped += count
        totalDropped += count
    }

    /**
     * Raises pending and the wait count but not input; input rates come only from onInput.
     */
    @Synchronized fun onQueued(nowMs: Long) {
        pending++
        countInput(nowMs)
    }

    /**
     * 重放一帧：**不**涨 pending，只计入等待输出的输入。
     */
    @Synchronized fun onReplayQueued(nowMs: Long) = countInput(nowMs)

    private fun countInput(nowMs: Long) {
        // Later inputs keep the earlier start time, so the timer measures the oldest unanswered
        // input. For example, inputs queued at 100 and 120 with no output give start 100 and count
        // 2.
        if (inputsSinceOutput == 0) outputWaitStartMs = nowMs  // 从第一个没等到输出的输入开始计时
        inputsSinceOutput++
    }

    @Synchronized fun onDecoded(latencyUs: Long) {
        // The decrement is guarded so pending never goes below zero, for example when outputs
        // arrive after onDecoderReset has zeroed it.
        decoded++
        totalDecoded++
        if (pending > 0) pending--
        inputsSinceOutput = 0
        // 只统计 0..10s 的延迟，超出的当异常值丢掉
        if (latencyUs in 0..MAX_PLAUSIBLE_LATENCY_US) {
            latencySumUs += latencyUs
            latencyMaxUs = maxOf(latencyMaxUs, latencyUs)
            latencySamples++
        }
    }

    /** 重放解码回来：清掉等待输出的计数。 */
    @Synchronized fun onReplayDecoded() {
        // Counted apart from decoded; pending and latency are left untouched.
        replayed++
        inputsSinceOutput = 0
    }

    @Synchronized fun onRendered() {
        // Once set, renderReported stays true because snapshot never clears it. Later windows with
        // no renders therefore report 0 rather than -1.
        rendered++
        renderReported = true
    }

    private var renderReported = false

    /**
     * 记录帧到达时刻和手机端 PTS，累计到达间隔相对 PTS 间隔的抖动。
     * 负的 PTS 不参与统计。
     */
    @Synchronized fun onArrival(nowNs: Long, phonePtsUs: Long) {
        // The previous values are saved and always overwritten, so even a rejected pair becomes
        // the base for the next one.
        val prevNs = lastArrivalNs
        val prevPts = lastPhonePtsUs
        lastArrivalNs = nowNs
        lastPhonePtsUs = phonePtsUs
        if (prevNs == NONE || prevPts < 0 || phonePtsUs < 0) return
        // PTS is in microseconds, so multiply by 1000 to get nanoseconds.
        val phoneDeltaNs = (phonePtsUs - prevPts) * 1000L
        // PTS 间隔须在 (0, 1s] 内才计入
        if (phoneDeltaNs <= 0 || phoneDeltaNs > MAX_PAIR_INTERVAL_NS) return
        // Example: PTS values 33_333 µs apart give 33_333_000 ns. Arrivals 40 ms apart then give
        // absDiff 6_667_000 ns.
        val absDiff = kotlin.math.abs(nowNs - prevNs - phoneDeltaNs)
        jitterSumNs += absDiff
        jitterMaxNs = maxOf(jitterMaxNs, absDiff)
        jitterSamples++
        if (phoneDeltaNs < phoneMinNs) phoneMinNs = phoneDeltaNs
        if (phoneDeltaNs > phoneMaxNs) phoneMaxNs = phoneDeltaNs
    }

    /**
     * Each flag is counted independently; deferred is counted in onShown instead.
     */
    @Synchronized fun onPacing(sameLatch: Boolean, replaced: Boolean, unpaced: Boolean) {
        if (sameLatch) this.sameLatch++
        if (replaced) this.replaced++
        if (unpaced) this.unpaced++
    }

    @Synchronized fun onShown(latchDelayNs: Long, extraNs: Long) {
        shown++
        latchDelaySumNs += latchDelayNs
        latchDelayMaxNs = maxOf(latchDelayMaxNs, latchDelayNs)
        extraSumNs += extraNs
        // Every extraNs value goes into the sum, but only positive ones count as deferred.
        if (extraNs > 0) deferred++
    }

    /** 解码器重置：清掉排队和等待计数，等待计时从现在重新开始。 */
    @Synchronized fun onDecoderReset(nowMs: Long) {
        // Input totals and the jitter base are left untouched.
        pending = 0
        inputsSinceOutput = 0
        outputWaitStartMs = nowMs
    }

    /** 收一个窗口的统计并把窗内计数归零；累计数保留。 */
    @Synchronized fun snapshot(
        nowMs: Long,
        width: Int,
        height: Int,
        codecName: String?,
        waitingForKeyFrame: Boolean,
        waitingForInput: Int = 0,
        framePacing: Boolean = false,
        refreshPeriodNs: Long = 0L,
    ): VideoStats {
        // Covers a snapshot taken without a prior start.
        if (windowStartMs < 0) windowStartMs = nowMs
        // Flooring at 1 ms avoids division by zero. For example, 500 ms with 15 inputs gives
        // perSecond 2 and inputFps 30.
        val elapsedMs = (nowMs - windowStartMs).coerceAtLeast(1L)
        val perSecond = 1000f / elapsedMs
        val stats = VideoStats(
            windowMs = elapsedMs,
            inputFps = input * perSecond,
            decodedFps = decoded * perSecond,
            renderedFps = if (renderReported) rendered * perSecond else -1f,
            dropped = dropped,
            avgDecodeLatencyMs = if (latencySamples > 0) latencySumUs / 1000f / latencySamples else -1f,
            maxDecodeLatencyMs = if (latencyMaxUs >= 0) latencyMaxUs / 1000f else -1f,
            pendingFrames = pending,
            totalInput = totalInput,
            totalDecoded = totalDecoded,
            totalDropped = totalDropped,
            width = width,
            height = height,
            codecName = codecName,
            waitingForKeyFrame = waitingForKeyFrame,
            replayed = replayed,
            waitingForInput = waitingForInput,
            framePacing = framePacing,
            refreshPeriodMs = if (refreshPeriodNs > 0) refreshPeriodNs / 1_000_000f else -1f,
            sameLatch = sameLatch,
            deferred = deferred,
            replaced = replaced,
            unpaced = unpaced,
            avgLatchDelayMs = if (shown > 0) latchDelaySumNs / 1_000_000f / shown else -1f,
            maxLatchDelayMs = if (shown > 0) latchDelayMaxNs / 1_000_000f else -1f,
            avgExtraDelayMs = if (shown > 0) extraSumNs / 1_000_000f / shown else -1f,
            avgArrivalJitterMs = if (jitterSamples > 0) jitterSumNs / 1_000_000f / jitterSamples else -1f,
            maxArrivalJitterMs = if (jitterSamples > 0) jitterMaxNs / 1_000_000f else -1f,
            minPhoneIntervalMs = if (jitterSamples > 0) phoneMinNs / 1_000_000f else -1f,
            maxPhoneIntervalMs = if (jitterSamples > 0) phoneMaxNs / 1_000_000f else -1f,
        )
        // The next window starts at this snapshot's time. Pending, totals, the wait counters,
        // renderReported and the arrival base carry over.
        windowStartMs = nowMs
        input = 0
        decoded = 0
        rendered = 0
        dropped = 0
        latencySumUs = 0
        latencyMaxUs = -1
        latencySamples = 0
        replayed = 0
        sameLatch = 0
        deferred = 0
        replaced = 0
        unpaced = 0
        latchDelaySumNs = 0
        latchDelayMaxNs = -1
        extraSumNs = 0
        shown = 0
        jitterSumNs = 0
        jitterMaxNs = -1
        jitterSamples = 0
        phoneMinNs = Long.MAX_VALUE
        phoneMaxNs = -1
        return stats
    }

    private companion object {
        /** 超过它的解码延迟不计入统计。 */
        const val MAX_PLAUSIBLE_LATENCY_US = 10_000_000L

        /** 手机端相邻两帧 PTS 间隔的上限，超过的不计入抖动统计。 */
        const val MAX_PAIR_INTERVAL_NS = 1_000_000_000L

        /** 还没有到达记录。 */
        const val NONE = Long.MIN_VALUE
    }
}
