/*
 * Records the first and last queued PTS plus one marked PTS, and sorts output timestamps into
 * FRESH, REPLAY or REPLAY_LAST against that inclusive range.
 */
package io.github.zalroza.openhc.platform.media

/**
 * 回放识别：登记已入队帧的 PTS 区间和标为末帧的 PTS，按 PTS 给输出帧分类。
 *
 * 所有方法同步，登记和分类可以在不同线程上调。
 */
class ReplayTracker {

    private var first = NONE
    private var last = NONE
    private var shown = NONE

    /** 清掉全部登记。 */
    @Synchronized
    fun reset() {
        first = NONE
        last = NONE
        shown = NONE
    }

    /** 登记一帧入队的 PTS，扩区间；isLast 为真时记作末帧。 */
    @Synchronized
    fun onQueued(ptsUs: Long, isLast: Boolean) {
        if (first == NONE) first = ptsUs
        // last is overwritten rather than raised to a maximum, so a later smaller PTS shrinks the
        // range.
        last = ptsUs
        if (isLast) {
            shown = ptsUs
        }
    }

    /** 本 PTS 的分类；没登记过区间一律 [FRESH]。 */
    @Synchronized
    fun classify(ptsUs: Long): Int = when {
        first == NONE -> FRESH
        ptsUs < first || ptsUs > last -> FRESH
        // Example: with first 100 and last 300, a PTS of 300 is REPLAY unless it was marked last,
        // and 301 is FRESH.
        ptsUs == shown -> REPLAY_LAST
        else -> REPLAY
    }

    companion object {
        /** 不在登记区间内。 */
        const val FRESH = 0
        /** 在登记区间内。 */
        const val REPLAY = 1
        /** 在登记区间内，且是登记为末帧的那一帧。 */
        const val REPLAY_LAST = 2

        private const val NONE = -1L
    }
}
