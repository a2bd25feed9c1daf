package io.github.zalroza.openhc.platform.net.tcp

/**
 * 接收侧的乱序缓存 / 重组缓冲。
 *
 * 不变量：
 *  - [segments] 按 seq 升序、**互不重叠**；
 *  - 等于 [delivered] 的第一段一旦存在，它下一个字节就是 rcv_nxt，可被 [drain] 交付给应用。
 *
 * 处理的边界：
 *  - 落在 [delivered] 之前再到的旧段 → 整段忽略；
 *  - 段起点落在 [delivered] 之前 → 裁掉前缀保留尾部；
 *  - 多个乱序段排队，SEG.SEQ==rcv_nxt 补齐缺口时在 [drain] 一次性连吐；
 *  - 段之间有重叠 → [insert] 裁掉重复部分；
 *  - 缓存总大小有上限，越界的数据被丢弃并置 overflowed（保证不误吐字节）。
 *
 * 纯 JVM 逻辑（手写列表 + arraycopy），可用纯 Kotlin 测试覆盖。
 */
class ReceiveBuffer(private val capacity: Int = DEFAULT_CAPACITY) {

    private class Segment(val seq: Int, val data: ByteArray) {
        val end get() = seq + data.size         // 该段的 seq 空间（不含）右界
        val length get() = data.size
    }

    private val segments = ArrayList<Segment>()

    // 下一个要交付给应用的序号。
    // 对外的 rcv.nxt = 它再向右连续吃掉已缓存的段后的位置（见 [rcvNxt]）。
    var delivered: Int = 0
        private set

    // 是否因超出缓冲上限而丢过包（用于诊断）。
    var overflowed = false
        private set

    /** 重置接收缓冲：起点为 [startSeq]，即没有任何已交付数据。 */
    fun reset(startSeq: Int) {
        delivered = startSeq
        segments.clear()
        overflowed = false
    }

    /** 已缓存（乱序、未交付）的字节数。 */
    fun bufferedBytes(): Int {
        var n = 0
        for (s in segments) n += s.length
        return n
    }

    /**
     * 把一段链上到达的数据送入缓存。内部按 seq 处理重叠、裁旧重传。
     *
     * @return 本次**新推进连续序列**（即 rcv_nxt 真正向右前进）的字节数，调用方可据此回 ACK。
     *         纯重复 / 完全落在 rcv_nxt 之前 → 返回 0（仍应回一个 dup ACK，由调用方保证）。
     */
    fun receive(seq: Int, data: ByteArray, offset: Int, length: Int): Int {
        if (length <= 0) return 0
        val before = rcvNxt

        // 段完全在已交付窗口之前 → 整段是旧重传，忽略。
        if (Seq.atOrBefore(seq + length, before)) return 0

        // 裁掉落在 before 之前的前缀。
        val skip = if (Seq.before(seq, before)) Seq.minus(before, seq) else 0
        if (skip >= length) return 0       // 整段都在 [before] 之前（上面已处理，双保险）
        val realSeq = seq + skip
        val realLen = length - skip

        // The check uses the trimmed length before insert drops any overlap with buffered
        // segments, so data already held still counts against capacity here.
        if (bufferedBytes() + realLen > capacity) {
            overflowed = true
            return 0
        }

        val bytes = ByteArray(realLen)
        System.arraycopy(data, offset + skip, bytes, 0, realLen)
        insert(Segment(realSeq, bytes))

        val after = rcvNxt
        // The result can exceed length: delivered=100 with [110,120) buffered, then 10 bytes at
        // 100 move rcvNxt from 100 to 120 and return 20.
        return Seq.minus(after, before)
    }

    /**
     * 把从 [delivered] 起连续可读的字节拷进 [out]，并推进 [delivered]。
     * @return 实际拷入字节数（0 表示当前没有"接头"——delivered 之后正好没有紧邻的段起点）。
     */
    fun drain(out: ByteArray, outOffset: Int, maxLength: Int): Int {
        var written = 0
        while (written < maxLength && segments.isNotEmpty()) {
            val seg = segments[0]
            if (Seq.after(seg.seq, delivered)) break      // 第一段还没接上 delivered，停
            if (!Seq.after(seg.end, delivered)) {
                // 这里 seg.end <= delivered 表示 seg 完全在 delivered 之前 → 删。
                segments.removeAt(0)
                continue
            }
            // 真正重叠：从 delivered 起取数据。
            val skipInSeg = Seq.minus(delivered, seg.seq)
            val availInSeg = seg.length - skipInSeg
            val take = minOf(availInSeg, maxLength - written)
            System.arraycopy(seg.data, skipInSeg, out, outOffset + written, take)
            written += take
            delivered += take
            if (take == availInSeg) {
                segments.removeAt(0)
            } else {
                // 段被部分消费，原地缩短：剩余部分拷入新数组。
                val remaining = availInSeg - take
                val rest = ByteArray(remaining)
                System.arraycopy(seg.data, skipInSeg + take, rest, 0, remaining)
                // delivered has already moved past the copied bytes, so the remainder starts
                // exactly there and the first segment stays adjacent to delivered.
                segments[0] = Segment(delivered, rest)
            }
        }
        return written
    }

    /** 重组视图上的 rcv.nxt：delivered，再向右吃掉缓存中从 delivered 起连续的段。 */
    val rcvNxt: Int
        get() {
            var cur = delivered
            for (s in segments) {
                if (Seq.after(s.seq, cur)) break
                // A segment lying wholly inside cur leaves cur unchanged; a gap stops the walk, so
                // later segments never count.
                if (Seq.after(s.end, cur)) cur = s.end
            }
            return cur
        }

    /** 按 seq 插入一段，再裁掉与已有段重叠的部分。 */
    private fun insert(incoming: Segment) {
        // 找插入点后交给 normalize 处理重叠。
        var i = 0
        // The insertion point is only a starting order; normalize re-sorts and trims anyway.
        while (i < segments.size && Seq.before(segments[i].seq, incoming.seq)) i++
        segments.add(i, incoming)
        normalize()
    }

    /** 排序并裁掉 / 删除重叠段。 */
    private fun normalize() {
        if (segments.size <= 1) return
        segments.sortWith { a, b -> Seq.diff(a.seq, b.seq) }
        var i = 0
        while (i < segments.size - 1) {
            val a = segments[i]
            val b = segments[i + 1]
            // After sorting b.seq is at least a.seq, so b.end at or before a.end means b lies
            // entirely inside a.
            if (Seq.after(b.end, a.end)) {
                // b 不在 a 内（a 没把 b 包住），分两种：重叠 or 相邻/中间有缺口
                if (Seq.before(b.seq, a.end)) {
                    // seq 重叠 → 丢 b 中与 a 重复的部分
                    val skip = Seq.minus(a.end, b.seq)
                    val remain = b.length - skip
                    val rest = ByteArray(remain)
                    System.arraycopy(b.data, skip, rest, 0, remain)
                    // The trimmed piece starts at a.end, so a and b become adjacent and no byte is
                    // held twice.
                    segments[i + 1] = Segment(a.end, rest)
                }
                // else: b.seq >= a.end，相邻或有缺口，保留
            } else {
                // b 完全被 a 覆盖，删 b
                segments.removeAt(i + 1)
                // 不前进 i：下一个 b' 可能还与当前 a 重叠
                continue
            }
            i++
        }
    }

    /** 清空缓存的段（不改 delivered）。 */
    fun clear() {
        // Unlike reset, delivered and so rcvNxt stay put, and later old data is still ignored.
        segments.clear()
        overflowed = false
    }

    override fun toString(): String =
        "ReceiveBuffer(rcvNxt=${Seq.format(rcvNxt)} delivered=${Seq.format(delivered)} " +
            "${segments.size} 段 ${bufferedBytes()} 字节)"

    companion object {
        const val DEFAULT_CAPACITY = 64 * 1024
    }
}
