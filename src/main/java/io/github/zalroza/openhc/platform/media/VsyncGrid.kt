/*
 * Learns the refresh period and phase from vsync timestamps so that callers can snap times onto
 * the refresh grid. Each onRefresh either extends the current run of on-grid intervals or restarts
 * the run at the new timestamp. Extending moves the anchor and, after enough beats, re-averages
 * the period over the whole run. refreshAtOrAfter needs a known period and an anchor, and isUsable
 * checks both plus staleness.
 */
package io.github.zalroza.openhc.platform.media

import kotlin.math.abs

/**
 * 屏幕刷新网格：纯数学，不依赖 Android。
 *
 * 用回调送来的 [refreshNs] 自学刷新周期。
 */
class VsyncGrid(nominalPeriodNs: Long = 0L) {
    private var nominalNs = plausibleOrZero(nominalPeriodNs)
    private var measuredNs = 0L
    private var anchorNs = 0L       // 当前段的锚点 = 最近一次正常相位
    private var hasAnchor = false
    private var runStartNs = 0L     // 一整个网格段从哪一刻开始
    private var runRefreshes = 0L   // 这一段里间隔了几拍了
    private var mismatches = 0      // 连续多少个不成段的间隔

    /** 当前周期：自学优先于名义；都没有时为 0。 */
    val periodNs: Long get() = if (measuredNs > 0) measuredNs else nominalNs

    /** 最近一次刷新时刻；没刷新过是 [Long.MIN_VALUE]。 */
    val lastRefreshNs: Long get() = if (hasAnchor) anchorNs else Long.MIN_VALUE

    /** 更新名义周期；不合理的值当作 0。 */
    fun setNominalPeriod(periodNs: Long) {
        nominalNs = plausibleOrZero(periodNs)
    }

    fun onRefresh(refreshNs: Long) {
        if (!hasAnchor) {
            hasAnchor = true
            restartRun(refreshNs)
            return
        }
        val dt = refreshNs - anchorNs
        if (dt <= 0) return // 时间戳回退/重复：乱序回调，锚点保持不动
        val period = periodNs
        if (period <= 0L) {
            // 冷启动没有任何周期：合理区间内的单跳成为种子；
            // 无论如何都从这一拍重新开始一段。
            if (dt in MIN_PERIOD_NS..MAX_PERIOD_NS) {
                measuredNs = dt
            }
            restartRun(refreshNs)
            return
        }
        // Counts periods in dt, rounded to nearest. For example, period 16,666,667 and dt
        // 33,400,000 give n = 2, off by 66,666, which is well under the quarter-period tolerance,
        // so the interval counts.
        val n = (dt + period / 2) / period
        if (n > MAX_SKIPPED_REFRESHES) {
            // 超长静止/挂起/冻结：重新定位
            mismatches = 0
            restartRun(refreshNs)
            return
        }
        // 间隔不成段，也可能是真的换了刷新率——连续出现才改信
        if (n < 1 || abs(dt - n * period) > period / 4) {
            // Only the third consecutive misfit replaces the learned period, and only if that
            // misfit is itself a plausible period. Until then each misfit just restarts the run.
            if (++mismatches >= MISMATCH_LIMIT && dt in MIN_PERIOD_NS..MAX_PERIOD_NS) {
                measuredNs = dt
                mismatches = 0
            }
            restartRun(refreshNs)
            return
        }
        mismatches = 0
        runRefreshes += n
        anchorNs = refreshNs
        if (runRefreshes >= MIN_RUN_REFRESHES) {
            // Takes the rounded mean over the whole run rather than the last hop. For example, 8
            // beats spanning 133,333,336 ns give 16,666,667.
            measuredNs = (refreshNs - runStartNs + runRefreshes / 2) / runRefreshes
        }
    }

    /** 网格可信：知道周期且最近一拍离得够近。 */
    fun isUsable(nowNs: Long): Boolean =
        periodNs > 0 && hasAnchor && nowNs - anchorNs <= STALE_NS

    /** [timeNs] 及其之后最近的一个网格刷新时刻。 */
    fun refreshAtOrAfter(timeNs: Long): Long {
        val period = periodNs
        check(period > 0 && hasAnchor) { "还没有刷新网格" }
        // Works for times before the anchor too. With anchor 1000 and period 100, time 1050 gives
        // 1100 and time 850 gives 900.
        return anchorNs + ceilDiv(timeNs - anchorNs, period) * period
    }

    private fun restartRun(refreshNs: Long) {
        anchorNs = refreshNs
        runStartNs = refreshNs
        runRefreshes = 0L
    }

    companion object {
        /** 周期上下界（含）：500Hz 与 20Hz。出界的单跳视作毛刺。 */
        const val MIN_PERIOD_NS = 2_000_000L
        const val MAX_PERIOD_NS = 50_000_000L
        /** 连续这么多个不成段的间隔才改信周期（见 [onRefresh]）。 */
        const val MISMATCH_LIMIT = 3
        /** 自学至少跨这么多拍才信。 */
        const val MIN_RUN_REFRESHES = 8L
        /** 跳过不超过这么多拍仍算同一网格，超过就重新定位。 */
        const val MAX_SKIPPED_REFRESHES = 120L
        /** 最后一次刷新多久前起网格不可信。 */
        const val STALE_NS = 1_000_000_000L

        /** 向上取整除法，[divisor] > 0。 */
        fun ceilDiv(value: Long, divisor: Long): Long {
            val quotient = value / divisor
            // Division truncates toward zero, so only a positive remainder needs the extra step;
            // -150 / 100 stays -1.
            return if (value % divisor > 0L) quotient + 1L else quotient
        }

        private fun plausibleOrZero(periodNs: Long): Long =
            if (periodNs in MIN_PERIOD_NS..MAX_PERIOD_NS) periodNs else 0L
    }
}
