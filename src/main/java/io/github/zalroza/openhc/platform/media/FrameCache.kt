/*
 * Buffers one chain of encoded video entries (config entries and real frames) so they can be fed
 * to a decoder in order and replayed from the start of the chain. Each entry gets a rising
 * sequence number. Per-entry metadata lives in parallel arrays indexed by sequence modulo
 * maxFrames, while payload bytes sit back to back in one array between startOffset and
 * writeOffset. append writes at endSeq, nextToFeed and markFed advance cursor, and rewind moves
 * cursor back to firstSeq, after which entries below deliveredEnd count as replays. startChain
 * must come before append, and once history is incomplete, delivered entries are dropped as soon
 * as they are fed.
 */
package io.github.zalroza.openhc.platform.media

import java.nio.ByteBuffer

/**
 * 视频流的缓存。一个实例对应一段视频的一条就绪链（config + 帧），不跨链。
 *
 * 两个游标把条目分成三段：已送且已看见的、已送但还没看见的、还没送的。
 * [rewind] 从历史起点重放，要从一条完整的就绪链开始；[startChain] 开启一段新链。
 *
 * 存储是单块 ByteArray 加偏移。装不进就先压实；压实还装不进就把容量翻倍，
 * 从初始大小起，最多到上限。
 *
 * @param maxBytes 条目存储的字节上限。
 * @param maxFrames 历史条目数上限。
 */
internal class FrameCache(
    val maxBytes: Int,
    val maxFrames: Int,
    private val initialBytes: Int = DEFAULT_INITIAL_BYTES,
) {
    /**
     * Both limits also size the metadata arrays below, so zero or negative values are rejected up
     * front.
     */
    init {
        require(maxBytes > 0 && maxFrames > 0) { "缓存上限必须是正数" }
        require(initialBytes > 0) { "初始大小必须是正数" }
    }

    /** 正在缓存一段链。 */
    var active: Boolean = false
        private set

    /** 历史里最早条目的序号。 */
    var firstSeq: Long = 0
        private set

    /** 游标：游标及之后的尚未送解码器。 */
    var cursor: Long = 0
        private set

    /** 送达过的上沿：低于它的条目再送就算重放。 */
    var deliveredEnd: Long = 0
        private set

    /** 下一条要写入的序号。 */
    var endSeq: Long = 0
        private set

    /** 当前这段链没断过，[rewind] 可用。 */
    var historyComplete: Boolean = false
        private set

    /** 上次 [rewind] 时要重放的最后一条真实帧的序号，没有就是 [NONE]。 */
    var replayLastSeq: Long = NONE
        private set

    /**
     * Starts empty and only grows in ensureRoom; release hands it back so the next chain grows
     * again from initialBytes.
     */
    private var storage: ByteArray = EMPTY

    /**
     * Slot is seq % maxFrames. Because fits keeps fewer than maxFrames live entries, two live
     * sequences never share a slot: with maxFrames 4, sequences 5 and 9 both map to slot 1 but are
     * never live together.
     */
    private val offsets: IntArray = IntArray(maxFrames)
    private val lengths: IntArray = IntArray(maxFrames)
    private val configFlags: BooleanArray = BooleanArray(maxFrames)
    private val arrivals: LongArray = LongArray(maxFrames)
    private val streamTimestamps: LongArray = LongArray(maxFrames)

    /**
     * Time the entry at cursor began waiting, set whenever a new entry becomes the head of the
     * pending queue; read by inputWaitMs.
     */
    private var pendingSinceMs: Long = 0

    /** 存活段里最早一条的字节偏移。 */
    private var startOffset: Int = 0

    /** 下一条入队落到的偏移。 */
    private var writeOffset: Int = 0

    /** 在 [firstSeq, endSeq) 里的条目数。 */
    val keptEntries: Int get() = (endSeq - firstSeq).toInt()

    /** 存活字节数。 */
    val keptBytes: Int get() = writeOffset - startOffset

    /** 还没送过解码器的条目数。 */
    val pendingEntries: Int get() = (endSeq - cursor).toInt()

    /** 存储容量。 */
    val capacity: Int get() = storage.size

    /** 这条链上现在能重放的真实帧数——不是条目数，config 不算。
     *  没有完整就绪链就是 -1。 */
    val replayableFrames: Int
        get() = if (active && historyComplete) countFrames(firstSeq, deliveredEnd) else -1

    /** 开启一段新链。旧链整条丢弃。返回被丢掉的、还没送达过的真实帧数。 */
    fun startChain(): Int {
        // Counted before dropAll, which moves deliveredEnd to endSeq and would make the count
        // zero.
        val undelivered = undeliveredFrames()
        dropAll()
        active = true
        historyComplete = true
        return undelivered
    }

    /**
     * 入队一条条目。装不下时先丢掉已送的历史，仍装不下就什么都不进队，返回 [REJECTED]；
     * 为此丢了完整历史时返回 [APPENDED_HISTORY_DROPPED]，否则 [APPENDED]。
     *
     * [delivered] 为真时条目直接记为已送，要求前面没有待送的条目。
     */
    fun append(
        data: ByteArray,
        offset: Int,
        length: Int,
        config: Boolean,
        nowMs: Long,
        streamPtsUs: Long = -1L,
        delivered: Boolean = false,
    ): Int {
        check(active) { "还没开始缓存一段" }
        require(offset >= 0 && length >= 0 && offset <= data.size - length) { "范围非法" }
        require(!delivered || cursor == endSeq) { "前面还有没送的条目，不能直接记为已送" }
        var result = APPENDED
        // Only delivered entries below cursor can be given up to make room; pending ones are never
        // dropped, so a buffer full of pending entries rejects the new one.
        if (!fits(length)) {
            if (cursor > firstSeq) {
                dropBefore(cursor)
                // Losing any delivered entry breaks the replay chain, so rewind returns -1 until
                // the next startChain.
                if (historyComplete) {
                    historyComplete = false
                    result = APPENDED_HISTORY_DROPPED
                }
            }
            if (!fits(length)) return REJECTED
        }
        // fits already bounds the bytes by maxBytes, so ensureRoom only has to find a contiguous
        // gap, compacting or growing as needed.
        ensureRoom(length)

        val slot = slotFor(endSeq)
        data.copyInto(storage, destinationOffset = writeOffset, startIndex = offset, endIndex = offset + length)
        offsets[slot] = writeOffset
        lengths[slot] = length
        configFlags[slot] = config
        arrivals[slot] = nowMs
        streamTimestamps[slot] = streamPtsUs
        writeOffset += length
        // Only when nothing was pending does this entry become the head whose wait is timed;
        // otherwise the existing head keeps its start time.
        if (cursor == endSeq && !delivered) pendingSinceMs = nowMs
        endSeq++
        if (delivered) {
            cursor = endSeq
            if (deliveredEnd < endSeq) deliveredEnd = endSeq
            // Without complete history nothing delivered is kept, so this empties the cache and
            // resets the byte offsets to 0.
            if (!historyComplete) dropBefore(endSeq)
        }
        return result
    }

    /** 游标指向的条目序号，无可送的为 [NONE]。 */
    fun nextToFeed(): Long = if (cursor < endSeq) cursor else NONE

    /** 游标条目送解码器成功之后由调用方调。 */
    fun markFed(nowMs: Long) {
        check(cursor < endSeq) { "没有要送的条目" }
        cursor++
        if (deliveredEnd < cursor) deliveredEnd = cursor
        // The next entry becomes the head now, so its wait is measured from this moment.
        if (cursor < endSeq) pendingSinceMs = nowMs
        // With complete history, fed entries stay for rewind; otherwise they are released right
        // away.
        if (!historyComplete) dropBefore(cursor)
    }

    /**
     * 把游标拨回历史起点重放。返回待重放的真实帧数（不是条目数，config 不算）；
     * 没有完整就绪链就是 -1。
     */
    fun rewind(nowMs: Long): Int {
        if (!active) return NONE.toInt()
        if (!historyComplete) return NONE.toInt()
        cursor = firstSeq
        if (cursor < endSeq) pendingSinceMs = nowMs
        // Example: config at 10, frames 11 and 12, deliveredEnd 13 gives replayLastSeq 12 and a
        // result of 2.
        replayLastSeq = lastFrameBefore(deliveredEnd)
        return countFrames(firstSeq, deliveredEnd)
    }

    /** 丢掉整段缓存并停止缓存。返回被丢掉的、还没送达过的真实帧数。 */
    fun clear(): Int {
        val undelivered = undeliveredFrames()
        dropAll()
        // With active false, append fails its check and rewind returns -1 until startChain is
        // called.
        active = false
        historyComplete = false
        return undelivered
    }

    /** 清空并把存储整块还回去，下一条重新从初始大小长起。 */
    fun release() {
        clear()
        storage = EMPTY
    }

    /** 游标条目已等着送入的毫秒数，没有待送的为 0。 */
    fun inputWaitMs(nowMs: Long): Long =
        if (cursor < endSeq) (nowMs - pendingSinceMs).coerceAtLeast(0L) else 0L

    fun isReplay(seq: Long): Boolean {
        // Called only for its range check, so a sequence outside the cache throws instead of
        // answering.
        slotOf(seq)
        return seq < deliveredEnd
    }

    fun length(seq: Long): Int = lengths[slotOf(seq)]

    fun isConfig(seq: Long): Boolean = configFlags[slotOf(seq)]

    /** 条目入队时刻。 */
    fun arrivalMs(seq: Long): Long = arrivals[slotOf(seq)]

    fun streamPtsUs(seq: Long): Long = streamTimestamps[slotOf(seq)]

    fun copyTo(seq: Long, dest: ByteBuffer) {
        val slot = slotOf(seq)
        // Writes at dest's position and advances it; dest needs at least length(seq) bytes
        // remaining.
        dest.put(storage, offsets[slot], lengths[slot])
    }

    private fun slotOf(seq: Long): Int {
        require(seq < endSeq && firstSeq <= seq) { "序号 $seq 不在缓存里" }
        return slotFor(seq)
    }

    /**
     * Sequences start at 0 and only grow, so the modulo is always a valid index.
     */
    private fun slotFor(seq: Long): Int = (seq % maxFrames).toInt()

    /**
     * The sum is widened to Long so a large length cannot overflow Int before the comparison.
     */
    private fun fits(length: Int): Boolean =
        keptEntries < maxFrames && keptBytes + length.toLong() <= maxBytes

    private fun countFrames(from: Long, to: Long): Int {
        var count = 0
        // Clamps the range to live entries, so callers can pass deliveredEnd even after earlier
        // entries were dropped.
        var seq = maxOf(from, firstSeq)
        val end = minOf(to, endSeq)
        while (seq < end) {
            if (!configFlags[slotFor(seq)]) count++
            seq++
        }
        return count
    }

    private fun undeliveredFrames(): Int = countFrames(deliveredEnd, endSeq)

    /**
     * [end] 以下最后一条真实帧的序号，没有就是 [NONE]。
     */
    private fun lastFrameBefore(end: Long): Long {
        // Scans backward from end - 1, skipping config entries.
        var seq = minOf(end, endSeq) - 1
        while (seq >= firstSeq) {
            if (!configFlags[slotFor(seq)]) return seq
            seq--
        }
        return NONE
    }

    private fun dropAll() {
        // Sequence numbers keep rising across chains; only the live range collapses, and the
        // storage array is kept for reuse.
        firstSeq = endSeq
        cursor = endSeq
        deliveredEnd = endSeq
        startOffset = 0
        writeOffset = 0
        replayLastSeq = NONE
    }

    /** 丢掉 [seq] 之前的条目，存活段的字节起点跟着挪，空出的存储要等压实才还。 */
    private fun dropBefore(seq: Long) {
        firstSeq = seq
        // Dropping everything lets the next write start at offset 0; otherwise the bytes before
        // offsets[seq] become dead space that only compaction reclaims.
        startOffset = if (seq == endSeq) 0 else offsets[slotFor(seq)]
        if (seq == endSeq) writeOffset = 0
    }

    /**
     * 保证队尾有 [length] 字节的连续空隙：先看队尾还有没有，没有就压实，
     * 压实还不够就扩容。
     */
    private fun ensureRoom(length: Int) {
        // Long arithmetic keeps writeOffset + length from overflowing Int.
        if (writeOffset.toLong() + length <= storage.size) return
        val live = keptBytes
        // Enough total room but not at the tail: slide the live bytes to the front of the same
        // array.
        if (live + length <= storage.size) {
            compactInto(storage)
            return
        }
        // Example: initialBytes 1 MiB, maxBytes 3 MiB, empty storage, need 2.5 MiB. The size
        // starts at 1 MiB and doubles to 2 MiB, then jumps to 3 MiB because 2 MiB exceeds maxBytes
        // / 2. The loop ends because fits guarantees live + length is at most maxBytes.
        var newSize = maxOf(storage.size, initialBytes.coerceAtMost(maxBytes))
        while (newSize < live + length) newSize = if (newSize > maxBytes / 2) maxBytes else newSize * 2
        val grown = ByteArray(newSize)
        compactInto(grown)
        storage = grown
    }

    private fun compactInto(target: ByteArray) {
        val shift = startOffset
        val src = writeOffset
        if (src > shift) {
            storage.copyInto(target, destinationOffset = 0, startIndex = shift, endIndex = src)
        }
        // Subtracting shift from every live offset keeps each entry pointing at its moved bytes.
        var seq = firstSeq
        while (seq < endSeq) {
            offsets[slotFor(seq)] -= shift
            seq++
        }
        writeOffset -= shift
        startOffset = 0
    }

    companion object {
        const val NONE = -1L
        /**
         * Return codes of append.
         */
        const val APPENDED = 0
        const val APPENDED_HISTORY_DROPPED = 1
        const val REJECTED = 2
        const val DEFAULT_INITIAL_BYTES: Int = 1 shl 20
        private val EMPTY = ByteArray(0)
    }
}
