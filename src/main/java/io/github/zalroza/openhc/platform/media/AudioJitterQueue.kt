/*
 * Bounded jitter buffer of audio chunks, shared by a producer calling offer and a consumer
 * blocking in take, with one ReentrantLock guarding all state. take hands out nothing until the
 * buffered frames reach startFrames, and onStarved can close that gate again. Three separate trims
 * bound latency. offer drops the oldest chunks once the backlog exceeds maxFrames. take trims a
 * startup burst within startWindowMillis of release. take also trims slowly once the backlog has
 * stayed above targetFrames for trimHoldMillis. Counters record each kind of loss, and close
 * empties the queue and wakes waiters.
 */
package io.github.zalroza.openhc.platform.media

import java.util.ArrayDeque
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * 有界抖动缓冲：起播门限、上限溢出丢最旧、高水位削峰各管各的。
 */
class AudioJitterQueue(
    val startFrames: Int,
    val targetFrames: Int,
    val maxFrames: Int,
    /** 积压在目标之上持续这么久才开始削峰 */
    val trimHoldMillis: Long = 2_000,
    /** 两次削峰之间的最小间隔 */
    val trimSpacingMillis: Long = 200,
    /** 单次削峰的帧数上限（至少削掉一块） */
    val trimStepFrames: Int = 1,
    /** 放行后这段时间内，把积压的旧帧削到目标 */
    val startWindowMillis: Long = 0,
    /** 单调时钟（纳秒），可注入 */
    private val clockNanos: () -> Long = System::nanoTime,
) {
    /**
     * frames is what counts against the backlog; data is never inspected.
     */
    class Chunk(
        val data: ByteArray,
        val frames: Int,
    )

    /**
     * For example, start 20, target 40, max 80 is valid, while start 50 with target 40 throws.
     */
    init {
        require(startFrames > 0) { "起播门限必须为正" }
        require(startFrames <= targetFrames && targetFrames <= maxFrames) {
            "要求 起播门限 ≤ 目标 ≤ 上限"
        }
        require(trimHoldMillis >= 0 && trimSpacingMillis >= 0 && startWindowMillis >= 0) {
            "削峰的时间不能为负"
        }
        require(trimStepFrames > 0) { "每次削峰的帧数必须为正" }
    }

    private val lock = ReentrantLock()
    private val ready = lock.newCondition()
    private val chunks = ArrayDeque<Chunk>()
    /**
     * Always the sum of frames of the chunks in the deque.
     */
    private var buffered = 0L

    /** 已满门限放行，下次饿空前不再等积满起播帧 */
    private var releasing = false
    private var closed = false
    private var dropped = 0L
    private var starved = 0

    /** 高水位连续计时起点：降到目标以下就清掉,下一次超过目标重新算 */
    private var aboveSince: Long? = null
    /**
     * Nanosecond time of the last high-water trim, used for spacing and never reset.
     */
    private var lastTrim: Long? = null
    /**
     * Set on each release and cleared once the start window has passed.
     */
    private var releasedAt: Long? = null
    private var trimmed = 0L
    private var trims = 0
    private var startTrimmed = 0L

    /** 当前积压的帧数 */
    val bufferedFrames: Long get() = lock.withLock { buffered }

    val isReleasing: Boolean get() = lock.withLock { releasing }

    /** 累计丢弃的最旧帧数（上限溢出），不会自动清零 */
    val droppedFrames: Long get() = lock.withLock { dropped }

    /** 累计饿空次数 */
    val starvations: Int get() = lock.withLock { starved }

    /** 积压长期高水位被削掉的累计帧数 */
    val trimmedFrames: Long get() = lock.withLock { trimmed }

    /** 积压长期高水位被削掉的累计块数 */
    val trimmedChunks: Int get() = lock.withLock { trims }

    /** 起播窗口内削掉的累计帧数 */
    val startTrimmedFrames: Long get() = lock.withLock { startTrimmed }

    /** 返回这次因上限溢出被丢弃的最旧帧数 */
    fun offer(data: ByteArray, frames: Int): Long {
        require(frames > 0) { "帧数必须为正" }
        lock.withLock {
            // After close the chunk is discarded and 0 is returned.
            if (closed) return 0
            return add(Chunk(data, frames))
        }
    }

    /**
     * With target 100 and max 150, chunks 40,40,40 plus a new 40 give 160. The first drop leaves
     * 120, the second 80, so 80 is returned. The newest chunk always stays, even if it alone
     * exceeds the target.
     */
    private fun add(chunk: Chunk): Long {
        chunks.addLast(chunk)
        buffered += chunk.frames
        var droppedNow = 0L
        if (buffered > maxFrames) {
            // 超过上限：从最旧块开始丢，直到回到目标，至少留一块
            while (buffered > targetFrames && chunks.size > 1) {
                val oldest = chunks.removeFirst()
                buffered -= oldest.frames
                droppedNow += oldest.frames
            }
            dropped += droppedNow
        }
        // Reaching the threshold opens the gate and restarts the start window.
        if (!releasing && buffered >= startFrames) {
            releasing = true
            releasedAt = clockNanos()
        }
        // Every offer while released wakes takers, not just the one that opens the gate.
        if (releasing) ready.signalAll()
        return droppedNow
    }

    /** 阻塞取一块待播数据；关闭或等满超时仍未放行出数据则返回 null。 */
    fun take(timeoutMillis: Long): Chunk? = lock.withLock {
        // A negative timeout becomes 0, which checks once without waiting. awaitNanos returns the
        // time left, so spurious wakeups keep the overall limit.
        var remaining = TimeUnit.MILLISECONDS.toNanos(timeoutMillis.coerceAtLeast(0))
        while (!closed) {
            if (releasing && chunks.isNotEmpty()) {
                trimStartBurst()
                val chunk = chunks.removeFirst()
                buffered -= chunk.frames
                trimIfStuckHigh()
                return chunk
            }
            if (remaining <= 0) return null
            remaining = ready.awaitNanos(remaining)
        }
        // Reached only after close.
        null
    }

    /**
     * 起播窗口内把积压的旧声音削到目标；窗口过后不再削。
     */
    private fun trimStartBurst() {
        val releasedAt = releasedAt ?: return
        // With a window of 0, the first take just clears releasedAt.
        if (clockNanos() - releasedAt >= TimeUnit.MILLISECONDS.toNanos(startWindowMillis)) {
            this.releasedAt = null
            return
        }
        // Drops the oldest chunk only while the rest still reach the target. With target 100,
        // chunks 50×4 (200) go to 150, then 100, then stop, and take then removes one more.
        while (chunks.size > 1 && buffered - chunks.first().frames >= targetFrames) {
            val oldest = chunks.removeFirst()
            buffered -= oldest.frames
            startTrimmed += oldest.frames
        }
    }

    /**
     * 积压在目标之上持续 trimHoldMillis 后，按 trimSpacingMillis 的间隔
     * 每次削掉至多 trimStepFrames 帧的最旧块（至少一块）。
     */
    private fun trimIfStuckHigh() {
        if (buffered <= targetFrames) {
            aboveSince = null
            return
        }
        val now = clockNanos()
        // Starts the hold timer at the first take that sees the backlog above target.
        val since = aboveSince ?: now.also { aboveSince = now }
        if (now - since < TimeUnit.MILLISECONDS.toNanos(trimHoldMillis)) return
        val last = lastTrim
        if (last != null && now - last < TimeUnit.MILLISECONDS.toNanos(trimSpacingMillis)) return
        if (chunks.size <= 1) return
        var trimmedNow = 0L
        // The first chunk is always removed; more are removed only while the running total stays
        // within trimStepFrames, so the default step of 1 removes exactly one chunk per trim.
        while (chunks.size > 1 && buffered > targetFrames &&
            (trimmedNow == 0L || chunks.first().frames + trimmedNow <= trimStepFrames)
        ) {
            val oldest = chunks.removeFirst()
            buffered -= oldest.frames
            trimmed += oldest.frames
            trims++
            trimmedNow += oldest.frames
        }
        lastTrim = now
    }

    /** 饿空：积压不足起播门限时，重新等到积满再放行。 */
    fun onStarved(): Unit = lock.withLock {
        // Counts only while released. The gate stays open if the backlog still reaches
        // startFrames, and the hold timer restarts.
        if (!releasing) return
        starved++
        releasing = buffered >= startFrames
        aboveSince = null
    }

    /**
     * Afterwards offer returns 0 and every take returns null.
     */
    fun close() = lock.withLock {
        closed = true
        chunks.clear()
        buffered = 0
        ready.signalAll()
    }
}
