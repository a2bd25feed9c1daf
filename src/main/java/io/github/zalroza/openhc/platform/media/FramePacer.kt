/*
 * Decides, per decoded frame, whether to show it at once or hold it for a later vsync latch, so
 * paced frames land about half a refresh period or more apart. onFrame computes the earliest
 * reachable latch and compares it with the last assigned slot. It then shows the frame, holds it
 * in a two-entry FIFO, or overwrites the held tail. The caller calls onHeadDue once
 * nextReleaseAtNs arrives. markShown records the output time, the chosen latch and how far it
 * falls behind the earliest latch.
 */
package io.github.zalroza.openhc.platform.media

import kotlin.math.abs

/**
 * 视频帧上屏调度。单线程纯逻辑，不碰 Surface，所有时刻都由调用者传进来。
 * 不该贴网格的帧立刻上，该贴的排给合适的 vsync，最多扣着 [MAX_QUEUED] 帧。
 */
internal class FramePacer {
    /**
     * Parallel FIFO arrays holding the target latch, release time, the frame's own arrival latch
     * and its output timestamp.
     */
    private val queuedSlotNs = LongArray(MAX_QUEUED)
    private val queuedReleaseNs = LongArray(MAX_QUEUED)

    private val queuedEarliestNs = LongArray(MAX_QUEUED)
    private val queuedOutputNs = LongArray(MAX_QUEUED)

    var queued = 0
        private set

    /** 队头该放出的时刻，没有扣着的帧就是 [NONE]。 */
    val nextReleaseAtNs: Long
        get() = if (queued > 0) queuedReleaseNs[0] else NONE

    private var lastSlotNs: Long = NONE

    /** 上一帧到达时对应的 latch，[reset] 和网格不可用时清掉。 */
    private var lastArrivalLatchNs: Long = NONE

    /**
     * 最近一次 [onFrame] 这一帧是不是押到了和上一帧一样的 latch。
     */
    var sameLatch: Boolean = false
        private set

    /** 上一帧实际上屏的 latch 比最早可用的 latch 晚出的部分。 */
    var shownExtraNs: Long = 0L
        private set

    /** 上一次 [markShown] 的输出时刻与 latch。 */
    var shownOutputNs: Long = Long.MIN_VALUE
        private set

    var shownLatchNs: Long = Long.MIN_VALUE
        private set

    fun onFrame(nowNs: Long, grid: VsyncGrid, deadlineNs: Long, paced: Boolean): Int {
        sameLatch = false
        if (!grid.isUsable(nowNs)) {
            lastSlotNs = NONE
            lastArrivalLatchNs = NONE
            return NO_GRID
        }
        val period = grid.periodNs
        // 这一帧最早能赶上的 latch。
        val arrival = latchAtOrAfter(grid, deadlineNs, nowNs)
        // Two frames within half a period of the same latch count as sharing it.
        sameLatch = lastArrivalLatchNs != NONE && abs(arrival - lastArrivalLatchNs) < period / 2
        lastArrivalLatchNs = arrival
        val last = lastSlotNs
        if (!paced || last == NONE) {
            lastSlotNs = arrival
            markShown(nowNs, arrival, arrival)
            return SHOW_NOW
        }

        // 离上一拍至少半个周期就用 arrival，否则排到上一拍半周期之后的那一拍。
        val slot = if (arrival - last >= period / 2) {
            arrival
        } else {
            latchAtOrAfter(grid, deadlineNs, last + period / 2)
        }
        // A slot 1.5 periods or more past arrival would add too much delay.
        if (slot - arrival >= period + period / 2 || queued == MAX_QUEUED) {
            // 排得太远或队列满：替换队尾扣着的帧，队列空就直接上屏。
            if (queued > 0) {
                val i = queued - 1
                // The tail keeps its slot and release time; only its arrival latch and output time
                // are swapped for the newer frame's.
                queuedEarliestNs[i] = arrival
                queuedOutputNs[i] = nowNs
                return REPLACE
            }
            lastSlotNs = arrival
            markShown(nowNs, arrival, arrival)
            return SHOW_NOW
        }
        // Release half a period before the slot when the slot is close to the last one; a farther
        // slot is released right away.
        val earliest = if (slot - last < period + period / 2) slot - period / 2 else nowNs
        lastSlotNs = slot
        if (earliest <= nowNs && queued == 0) {
            // 到点了、前面没人等——直接上屏。
            markShown(nowNs, slot, arrival)
            return SHOW_NOW
        }
        push(slot, maxOf(earliest, nowNs), arrival, nowNs)
        return HOLD
    }

    /** 队头该上屏的时刻到了：出队并决出实际上屏的 latch。 */
    fun onHeadDue(nowNs: Long, grid: VsyncGrid, deadlineNs: Long) {
        check(queued > 0) { "没有扣着的帧" }
        val slot = queuedSlotNs[0]
        val earliest = queuedEarliestNs[0]
        val output = queuedOutputNs[0]
        for (i in 1 until queued) {
            queuedSlotNs[i - 1] = queuedSlotNs[i]
            queuedReleaseNs[i - 1] = queuedReleaseNs[i]
            queuedEarliestNs[i - 1] = queuedEarliestNs[i]
            queuedOutputNs[i - 1] = queuedOutputNs[i]
        }
        queued--
        // 上拍不得早于排上的那一拍。网格不可用就按排上的走。
        val target = if (grid.isUsable(nowNs)) {
            // Never earlier than the scheduled slot, but later if the head was released too late
            // to make it.
            maxOf(slot, latchAtOrAfter(grid, deadlineNs, nowNs))
        } else {
            slot
        }
        // lastSlotNs only moves forward here.
        if (target > lastSlotNs || lastSlotNs == NONE) lastSlotNs = target
        markShown(output, target, earliest)
    }

    fun reset() {
        // The shown* fields keep their values.
        queued = 0
        lastSlotNs = NONE
        lastArrivalLatchNs = NONE
        sameLatch = false
    }

    private fun push(slot: Long, release: Long, earliest: Long, output: Long) {
        queuedSlotNs[queued] = slot
        queuedReleaseNs[queued] = release
        queuedEarliestNs[queued] = earliest
        queuedOutputNs[queued] = output
        queued++
    }

    private fun markShown(output: Long, latch: Long, earliest: Long) {
        shownOutputNs = output
        shownLatchNs = latch
        shownExtraNs = (latch - earliest).coerceAtLeast(0L)
    }

    companion object {
        const val NONE: Long = Long.MIN_VALUE

        const val SHOW_NOW = 0

        const val HOLD = 1

        /** 这帧替换了队尾扣着的帧。 */
        const val REPLACE = 2

        /** 网格不可用，不做调度。 */
        const val NO_GRID = 3

        const val MAX_QUEUED = 2

        /**
         * [timeNs] 及其之后最近一拍刷新对应的 latch，即刷新时刻提前 [deadlineNs]。
         */
        fun latchAtOrAfter(grid: VsyncGrid, deadlineNs: Long, timeNs: Long): Long =
            grid.refreshAtOrAfter(timeNs + deadlineNs) - deadlineNs
    }
}
