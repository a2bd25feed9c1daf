package io.github.zalroza.openhc.platform.net.tcp

/**
 * 发送侧的滑动窗口缓冲。
 *
 * 维护三个绝对序列号：
 *  - [una]  唯一未确认字节序号（send-unacknowledged）
 *  - [nxt]  下一个待发送字节序号（send-next，已填入 [una,nxt) 的字节视为已发出未确认）
 *  - [end]  下一个可写字节序号（由 [write] 維護）
 *
 * 三者关系恒为 `una <= nxt <= end`，且 `end - una <= capacity`（窗口大小不超出缓冲容量）。
 *
 * Integer 序号取模运算由 [Seq] 完成。
 *
 * 配套 [ReceiveBuffer] 为接收侧镜像。
 */
class SendBuffer(capacity: Int) {

    private val capacity: Int = capacity
    /**
     * Index 0 always holds the byte at una; every offset into data is a distance from una.
     */
    private var data: ByteArray = ByteArray(capacity)

    /** 唯一未确认字节（最老未 ACK 的序号）。 */
    var una: Int = 0
        private set

    /** 下一个待发送字节（已填入但尚未 "丢手" 给 IP）。 */
    var nxt: Int = 0
        private set

    /** 下一个可 [write] 的位置（缓冲尾端）。 */
    var end: Int = 0
        private set

    /** [una] 之后尚有多少字节未被 ACK。 */
    val outstanding: Int get() = Seq.minus(end, una)

    /** 还能从 [end] 之后写多少 */
    val writable: Int get() = capacity - outstanding

    /** 重置到指定起点。 */
    fun reset(startSeq: Int) {
        una = startSeq
        nxt = startSeq
        end = startSeq
    }

    /**
     * 把字节从 [source] 某段追加到发送缓冲尾。
     *
     * @return 实际写入字节数（受 [writable] 限制，0 表示缓冲满）
     */
    fun write(source: ByteArray, offset: Int, length: Int): Int {
        val avail = writable
        if (avail <= 0 || length <= 0) return 0
        val n = minOf(avail, length)
        // 缓冲中已占用的字节数即写入偏移。
        val writeOffset = outstanding
        // n is at most writable, so this only trips when outstanding already exceeds capacity.
        if (writeOffset + n > capacity) return 0     // 安全围栏
        System.arraycopy(source, offset, data, writeOffset, n)
        end += n
        return n
    }

    /**
     * 取出从 [nxt] 起、最多 [maxLength] 字节的待发送数据，**不**推进 [nxt]。
     *
     * @return 实际拷入的字节数；0 表示现在无数据可发
     */
    fun peekPending(out: ByteArray, outOffset: Int, maxLength: Int): Int {
        val pending = pendingLength()
        if (pending <= 0) return 0
        val n = minOf(pending, maxLength)
        // nxt minus una gives the index of the first unsent byte, because index 0 tracks una.
        val src = Seq.minus(nxt, una)
        System.arraycopy(data, src, out, outOffset, n)
        return n
    }

    /** 待发送字节数（[nxt] 至 [end] 的距离）。 */
    fun pendingLength(): Int = Seq.minus(end, nxt)

    /**
     * 推进 [nxt] —— 记录 [count] 字节已发。[nxt] 不会越过 [end]。
     */
    fun advanceSent(count: Int) {
        if (count > 0) {
            nxt += count
            if (Seq.after(nxt, end)) nxt = end
        }
    }

    /**
     * 收到 ACK=[ack] 后，丢掉 [una,ack) 的字节并推进 [una]。
     *
     * @return true 表示 [una] 前进；false 表示 [ack] 已经发生过或在窗口左侧（重复 ACK）
     */
    fun acknowledge(ack: Int): Boolean {
        if (!Seq.after(ack, una)) return false         // 不更新
        // An ACK beyond nxt covers bytes never sent; it is rejected and nothing changes.
        if (Seq.after(ack, nxt)) return false          // 异常：ACK 超发
        val drop = Seq.minus(ack, una)
        val remaining = outstanding - drop
        if (remaining > 0) {
            // The shift keeps index 0 at the new una. With una=1000, end=1300 and ack=1100, 200
            // bytes move from index 100 to 0.
            System.arraycopy(data, drop, data, 0, remaining)
        }
        una = ack
        if (Seq.before(nxt, una)) nxt = una
        if (Seq.before(end, una)) end = una
        return true
    }

    /** 重传时回退 nxt = una。 */
    fun rewindForRetransmit(): Boolean {
        if (nxt == una) return false
        nxt = una
        return true
    }

    /**
     * 只在 una <= [target] < nxt 时把 nxt 回退到 [target]，而**不**碰 una。
     * @return true 表示 nxt 真的回退了
     */
    fun rewindTo(target: Int): Boolean {
        if (Seq.before(target, nxt) && !Seq.before(target, una)) {
            nxt = target; return true
        }
        return false
    }

    fun clear() {
        // This zeroes the numbers without touching data; reset sets a real starting sequence.
        una = 0; nxt = 0; end = 0
    }

    /** 把 nxt/end 前移 [count]（占用序号但不写数据），una 不变。 */
    fun reserveSequence(count: Int) {
        if (count <= 0) return
        // Reserved numbers count in outstanding, so they take buffer slots. With capacity 100 and
        // end=una, reserving 1 leaves writable 99 and the next write lands at index 1.
        nxt += count
        end += count
    }

    fun snapshotLength(): Int = outstanding

    override fun toString(): String =
        "SendBuffer(una=${Seq.format(una)} nxt=${Seq.format(nxt)} end=${Seq.format(end)} " +
            "outstanding=$outstanding cap=$capacity)"
}
