/*
 * A single TCP connection driven entirely by its caller, with no I/O and no clock of its own. The
 * caller feeds parsed-or-raw segments into onSegment, calls write, close and onTimeout with the
 * current time, then drains the segments to transmit through takeOutgoing and the delivered bytes
 * through takeInbound or read. State moves through the handshake, data transfer and close by way
 * of the on* handlers, which share the send and receive buffers, the peer window and the
 * retransmit timer. Either listen or connect must be called first, while state is still LISTEN.
 * Once finished is set, every entry point returns early.
 */
package io.github.zalroza.openhc.platform.net.tcp

/**
 * 单条 TCP 连接的状态机 —— **无调度、无 I/O、不阻塞**。
 *
 * 线程模型：所有方法都假设在同一个线程上调用，因此
 * *无内部锁*。唤醒时间完全由调用方传入的 `nowMillis` 决定 —— 这使状态机对时间透明、
 * 可确定性地测试；调用方持有真实的时钟与超时驱动逻辑。一旦结束，
 * 不可复用。
 *
 * 该状态机负责：三次握手（双向）、ACK 处理、RTO 重传，
 * 并支持 RFC 1323 窗口缩放。
 */
class TcpConnection(
    val tuple: TcpTuple,
    private val iss: Int,
    private val options: Options = Options(),
) {
    /**
     * Tuning values read once at construction; the RTO starts at initialRtoMillis and doubles on
     * each timeout up to maxRtoMillis.
     */
    class Options(
        val sendBufferBytes: Int = 65536,
        val receiveBufferBytes: Int = 65536,
        val mss: Int = 1460,
        val initialRtoMillis: Long = 1_000,
        val maxRtoMillis: Long = 8_000,
        val maxRetransmits: Int = 8,
        val timeWaitMillis: Long = 30_000,
    )

    /**
     * In every segment built here, payloadLength equals payload.size; control-only segments share
     * the empty EMPTY array.
     */
    class OutgoingSegment(
        /** 包含 SYN/FIN 的 sequence 号。 */
        val seq: Int,
        /** 仅当设置了 ACK 标记时有意义。 */
        val ack: Int,
        val flags: Int,
        /** payload 字节。为空时不发送数据（例如 SYN/纯 ACK 段）。 */
        val payload: ByteArray,
        val payloadLength: Int,
    ) {
        override fun toString(): String =
            "Seg(seq=${Seq.format(seq)} ack=${Seq.format(ack)} flags=0x${Integer.toHexString(flags)} len=$payloadLength)"
    }

    /**
     * Both listen and connect require LISTEN, so the initial value doubles as the "not yet opened"
     * state.
     */
    var state: TcpState = TcpState.LISTEN
        private set

    /** 连接已结束（RST、挥手完成、TIME_WAIT 到期或重传超限）时为 true。*/
    var finished: Boolean = false
        private set

    /** 最后一次收到可解析段的时间。 */
    var lastReceiveAtMillis: Long = 0L
        private set

    /** 经由 LISTEN 收到 SYN 而建立的连接为 true。 */
    var listenedPassively: Boolean = false
        private set

    /** 连接结束的原因描述；未结束时为空字符串。 */
    var endReason: String = ""
        private set

    /**
     * The send buffer tracks una, nxt and pending bytes; the receive buffer tracks rcvNxt and how
     * much has been delivered.
     */
    private val sendBuffer = SendBuffer(options.sendBufferBytes)
    private val receiveBuffer = ReceiveBuffer(options.receiveBufferBytes)

    /** 发送段的最大负载长度（与对端 MSS 协商所得）。*/
    private var sendMss: Int = options.mss

    /** 本端是否已发出 FIN，及其序号。 */
    private var localFinSent: Boolean = false
    private var localFinSeq: Int = 0

    /** 已收到一个序号合法的 FIN。 */
    private var peerFinArrived: Boolean = false

    /** RFC 1323 窗口缩放 —— 收自对端的缩放值。*/
    private var sendWindowScale: Int = 0

    /** 对端通告的发送窗口（已按 [sendWindowScale] 缩放）。 */
    private var sendWindow: Int = 0

    /**
     * A null retransmitAtMillis means no retransmit timer is armed; onTimeout then does nothing
     * unless TIME_WAIT has expired.
     */
    private var currentRto: Long = options.initialRtoMillis
    private var retransmitAtMillis: Long? = null
    private var retransmitCount: Int = 0
    private var timeWaitUntilMillis: Long = 0

    /**
     * out collects segments for the caller to transmit; inbound collects in-order byte chunks for
     * the application. Both are only emptied by the take* methods, and inbound is also emptied by
     * read.
     */
    private val out = ArrayList<OutgoingSegment>()
    private val inbound = ArrayList<ByteArray>()

    /** 主动关闭时置位（即使 CLOSE 在握手完成前到达）。 */
    private var closeRequested: Boolean = false

    /** 对端的 FIN 已被接受。 */
    val peerFinReceived: Boolean
        get() = state == TcpState.CLOSE_WAIT || state == TcpState.LAST_ACK || state == TcpState.TIME_WAIT ||
            (state == TcpState.FIN_WAIT_1 && peerFinArrived) ||
            // 半关闭: 对端已 FIN 但我们仍在 FIN_WAIT_2。
            (state == TcpState.FIN_WAIT_2 && peerFinArrived)

    /** 本端已发出 FIN。 */
    val finSent: Boolean get() = localFinSent

    /** 接收缓冲中已缓存的字节数。 */
    fun bufferedForWindow(): Int = receiveBuffer.bufferedBytes()

    // ---- 动作 --------------------------------------------------------------

    /** 被动打开：状态保持 LISTEN，等待对端 SYN。 */
    fun listen() {
        // The receive side is reset to 0 as a placeholder; onListen rebases it once the peer's SYN
        // supplies its sequence number.
        check(state == TcpState.LISTEN) { "只能从 LISTEN 开始" }
        sendBuffer.reset(iss)
        receiveBuffer.reset(0)
    }

    /** 主动打开:发送 SYN，转到 SYN_SENT，并启动 RTO。 */
    fun connect(nowMillis: Long) {
        check(state == TcpState.LISTEN) { "只能从 LISTEN 开始" }
        sendBuffer.reset(iss)
        receiveBuffer.reset(0)
        state = TcpState.SYN_SENT
        val seq = sendBuffer.nxt
        // The SYN consumes one sequence number, so nxt becomes iss + 1, which is the value the
        // peer's SYN|ACK must acknowledge.
        sendBuffer.reserveSequence(1)
        out += OutgoingSegment(seq, 0, FLAG_SYN, EMPTY, 0)
        retransmitAtMillis = nowMillis + currentRto
    }

    /** 排队写入 payload。只在状态允许传输时接受；返回接受的字节数。 */
    fun write(data: ByteArray, offset: Int, length: Int, nowMillis: Long): Int {
        // Data written before the handshake completes or after the local side closes is refused
        // with 0, not buffered.
        if (!state.canTransfer || length <= 0) return 0
        val accepted = sendBuffer.write(data, offset, length)
        if (accepted > 0) flushData(nowMillis)
        return accepted
    }

    /** 从重组后的接收字节流读出已交付数据至 [out]；返回复制的字节数。 */
    fun read(out: ByteArray): Int {
        var written = 0
        while (written < out.size && inbound.isNotEmpty()) {
            val chunk = inbound[0]
            val take = minOf(chunk.size, out.size - written)
            chunk.copyInto(out, written, 0, take)
            written += take
            // A partly consumed chunk is replaced by its remainder: a 10-byte chunk read into a
            // 4-byte array leaves a 6-byte chunk at the head.
            if (take == chunk.size) inbound.removeAt(0) else inbound[0] = chunk.copyOfRange(take, chunk.size)
        }
        return written
    }

    /** 已按序到达但尚未从接收缓冲取出的字节数。 */
    fun availableToRead(): Int = Seq.minus(receiveBuffer.rcvNxt, receiveBuffer.delivered)

    /** 请求关闭:在 ESTABLISHED 下发送 FIN（转到 FIN_WAIT_1）、在 CLOSE_WAIT 下发送 FIN（LAST_ACK）、
     * 否则记下请求，等握手完成后再发。 */
    fun close(nowMillis: Long) {
        // The flag is kept even when no FIN can be sent yet, so the handshake handlers and
        // flushData send the FIN later.
        closeRequested = true
        when (state) {
            TcpState.ESTABLISHED, TcpState.CLOSE_WAIT -> sendFin(nowMillis)
            else -> Unit
        }
    }

    /** 排出并清除待发送段列表。 */
    fun takeOutgoing(): List<OutgoingSegment> {
        if (out.isEmpty()) return emptyList()
        // A new list is returned so the caller can hold it while the internal list is cleared and
        // refilled.
        val copy = ArrayList(out)
        out.clear()
        return copy
    }

    /** 排出按序到达的接收数据块。 */
    fun takeInbound(): List<ByteArray> {
        if (inbound.isEmpty()) return emptyList()
        val copy = ArrayList(inbound)
        inbound.clear()
        return copy
  }

    // ---- 段摄入 ------------------------------------------------------------

    /**
     * 摄入一条属于本连接的 TCP 段。
     *
     * @return 连接仍存活时为 `true`。
     */
    fun onSegment(segment: ByteArray, offset: Int, length: Int, nowMillis: Long): Boolean {
        if (finished) return false
        // A segment that fails to parse is ignored without touching lastReceiveAtMillis, and the
        // connection stays alive.
        val hdr = TcpHeader.parse(segment, offset, length) ?: return true
        lastReceiveAtMillis = nowMillis
        val payloadOffset = offset + hdr.headerLength
        val payloadLen = length - hdr.headerLength

        // An RST ends the connection in every state, before any sequence-number check.
        if (hdr.rst) {
            end("收到 RST", nowMillis)
            return false
        }

        when (state) {
            TcpState.LISTEN -> return onListen(hdr, segment, payloadOffset, payloadLen, nowMillis)
            TcpState.SYN_SENT -> return onSynSent(hdr, segment, payloadOffset, payloadLen, nowMillis)
            TcpState.SYN_RECEIVED -> return onSynReceived(hdr, segment, payloadOffset, payloadLen, nowMillis)
            else -> return onEstablished(hdr, segment, payloadOffset, payloadLen, nowMillis)
        }
    }

    // 被动打开：等待对端 SYN（[listen] 之后处于 LISTEN）。
    private fun onListen(hdr: TcpHeader, packet: ByteArray, payloadOffset: Int, payloadLen: Int, now: Long): Boolean {
        if (hdr.syn && !hdr.ackFlag) {
            // The peer's SYN occupies one sequence number, so the first expected data byte is seq
            // + 1.
            receiveBuffer.reset(hdr.seq + 1)
            adoptPeerParameters(hdr)
            state = TcpState.SYN_RECEIVED
            listenedPassively = true
            val seq = sendBuffer.nxt
            sendBuffer.reserveSequence(1)
            out += OutgoingSegment(seq, receiveBuffer.rcvNxt, FLAG_SYN or FLAG_ACK, EMPTY, 0)
            retransmitAtMillis = now + currentRto
            return true
        }
        // Anything other than a bare SYN in LISTEN is answered with a reset, and the connection
        // ends.
        emitReset(hdr, payloadLen, now)
        return false
    }

    // 只会用于一条主动打开的连接（[connect] 之后流入 SYN_SENT）。
    private fun onSynSent(hdr: TcpHeader, packet: ByteArray, payloadOffset: Int, payloadLen: Int, now: Long): Boolean {
        if (hdr.syn && hdr.ackFlag) {
            // The SYN|ACK must acknowledge exactly iss + 1; any other value is treated as a stray
            // segment and reset.
            if (hdr.ack != sendBuffer.nxt) {
                emitReset(hdr, payloadLen, now)
                return false
            }
            sendBuffer.acknowledge(hdr.ack)
            receiveBuffer.reset(hdr.seq + 1)
            adoptPeerParameters(hdr)
            enterEstablished(now)
            emitAck()
            // A close requested while the SYN was outstanding is honoured as soon as the
            // connection is established.
            if (closeRequested) sendFin(now)
            return true
        }
        // A bare SYN here, as in a simultaneous open, is reset. Other segments without SYN are
        // silently ignored.
        if (hdr.syn) {
            emitReset(hdr, payloadLen, now)
            return false
        }
        return true
    }

    private fun onSynReceived(hdr: TcpHeader, packet: ByteArray, payloadOffset: Int, payloadLen: Int, now: Long): Boolean {
        // Only an ACK of exactly iss + 1 completes the passive handshake; data carried on that ACK
        // is processed straight away.
        if (hdr.ackFlag && hdr.ack == sendBuffer.nxt) {
            sendBuffer.acknowledge(hdr.ack)
            enterEstablished(now)
            if (payloadLen > 0) handleData(hdr, packet, payloadOffset, payloadLen, now)
            if (closeRequested) sendFin(now)  // 握手完成前已请求关闭。
            return true
        }
        if (hdr.syn && !hdr.ackFlag) {
            // 对端重传了 SYN —— 再发一次 SYN|ACK (我们方的 SYN 仍未确认)。
            out += OutgoingSegment(iss, receiveBuffer.rcvNxt, FLAG_SYN or FLAG_ACK, EMPTY, 0)
            return true
        }
        return true
    }

    private fun onEstablished(hdr: TcpHeader, packet: ByteArray, payloadOffset: Int, payloadLen: Int, now: Long): Boolean {
        // ACK is handled before FIN. In FIN_WAIT_1, a segment that acknowledges our FIN and
        // carries the peer's FIN first moves to FIN_WAIT_2 in handleAck, then to TIME_WAIT in
        // handleFin.
        if (hdr.ackFlag) handleAck(hdr, now)
        if (payloadLen > 0) {
            handleData(hdr, packet, payloadOffset, payloadLen, now)
        }
        if (hdr.fin) {
            handleFin(hdr, payloadLen, now)
        } else {
            // 一条新的 ACK 或数据段可能释放了发送窗口。
            flushData(now)
        }
        // A FIN in LAST_ACK, or an ACK of our FIN in LAST_ACK, ends the connection, so the result
        // turns false.
        return !finished
    }

    private fun handleData(hdr: TcpHeader, packet: ByteArray, payloadOffset: Int, payloadLen: Int, now: Long) {
        // A positive advanced value means rcvNxt moved forward; an out-of-order segment leaves it
        // unchanged and only the ACK is sent.
        val advanced = receiveBuffer.receive(hdr.seq, packet, payloadOffset, payloadLen)
        if (advanced > 0) deliverToApp()
        // 无论数据是否按序，都回一个 ACK 通告当前 rcv.nxt。
        emitAck()
    }

    private fun deliverToApp() {
        // All contiguous bytes are drained into one chunk, so each advance appends at most one
        // entry to inbound.
        val contiguous = Seq.minus(receiveBuffer.rcvNxt, receiveBuffer.delivered)
        if (contiguous <= 0) return
        var data = ByteArray(contiguous)
        val drained = receiveBuffer.drain(data, 0, contiguous)
        if (drained <= 0) return
        if (drained != data.size) data = data.copyOf(drained)
        inbound += data
    }

    private fun handleFin(hdr: TcpHeader, payloadLen: Int, now: Long) {
        // For seq 5000 with 200 payload bytes, finSeq is 5200. rcvNxt 5201 means a duplicate,
        // rcvNxt 5100 leaves a gap, and rcvNxt 5200 accepts the FIN and rebases to 5201.
        val finSeq = hdr.seq + payloadLen
        if (Seq.atOrAfter(receiveBuffer.rcvNxt, finSeq + 1)) {
            // 重复的 FIN —— 只重发 ACK。
            emitAck()
            return
        }
        // FIN 之前仍有未到达的数据：只 ACK 当前的 rcv.nxt，暂不接受 FIN。
        if (Seq.before(receiveBuffer.rcvNxt, finSeq)) {
            emitAck()
            return
        }
        // 前方没有 hole：接受 FIN，ACK 它。
        peerFinArrived = true
        receiveBuffer.reset(finSeq + 1)
        emitAck()
        when (state) {
            TcpState.ESTABLISHED -> {
                state = TcpState.CLOSE_WAIT
                if (closeRequested) sendFin(now)
            }
            TcpState.FIN_WAIT_1 -> {
                // 本端 FIN 尚未被确认：留在 FIN_WAIT_1，重传计时器继续运行，确认到达后再进入 TIME_WAIT。
            }
            TcpState.FIN_WAIT_2 -> {
                state = TcpState.TIME_WAIT
                timeWaitUntilMillis = now + options.timeWaitMillis
            }
            // A FIN arriving in LAST_ACK ends the connection here without waiting for our FIN to
            // be acknowledged.
            TcpState.LAST_ACK -> {
                state = TcpState.CLOSED
                end("挥手完成", now)
                return
            }
            else -> Unit
        }
    }

    private fun handleAck(hdr: TcpHeader, now: Long) {
        val ackSeq = hdr.ack
        // ACKs below una or beyond nxt are dropped whole, including their window update.
        if (Seq.before(ackSeq, sendBuffer.una) || Seq.after(ackSeq, sendBuffer.nxt)) return
        // Progress resets the backoff. The timer is cleared when nothing is outstanding and
        // otherwise restarted from now.
        if (sendBuffer.acknowledge(ackSeq)) {
            retransmitCount = 0
            currentRto = options.initialRtoMillis
            retransmitAtMillis = if (sendBuffer.outstanding == 0) null else now + currentRto
        }
        sendWindow = if (sendWindowScale > 0) hdr.window shl sendWindowScale else hdr.window
        // 本端的 FIN 已被对端确认了吗？
        if (localFinSent && ackSeq == sendBuffer.nxt && Seq.atOrAfter(ackSeq, localFinSeq + 1)) {
            // Our FIN counts as acknowledged only when the ACK reaches nxt and covers localFinSeq
            // + 1.
            when (state) {
                TcpState.FIN_WAIT_1 -> if (peerFinArrived) {
                    state = TcpState.TIME_WAIT
                    timeWaitUntilMillis = now + options.timeWaitMillis
                    retransmitAtMillis = null
                } else {
                    state = TcpState.FIN_WAIT_2
                }
                TcpState.LAST_ACK -> {
                    state = TcpState.CLOSED
                    end("挥手完成", now)
                }
                else -> Unit
            }
        }
    }

    private fun adoptPeerParameters(hdr: TcpHeader) {
        // The window from the SYN is stored as-is; only ACKs handled in handleAck apply the scale
        // shift.
        sendWindow = hdr.window          // 记下对端窗口，供 flushData 使用。
        sendWindowScale = hdr.windowScale ?: 0
        // 对端未给出 MSS 时按 536 处理；结果限制在 [MIN_MSS, options.mss] 内。
        val peerMss = hdr.mss ?: DEFAULT_MSS
        // With a 1460 limit, a peer MSS of 9000 gives 1460, a peer MSS of 400 gives 536, and a
        // missing MSS gives 536.
        sendMss = peerMss.coerceIn(MIN_MSS, options.mss)
    }

    private fun enterEstablished(now: Long) {
        state = TcpState.ESTABLISHED
        retransmitAtMillis = null
        retransmitCount = 0
        currentRto = options.initialRtoMillis
    }

    private fun emitAck() {
        out += OutgoingSegment(sendBuffer.nxt, receiveBuffer.rcvNxt, FLAG_ACK, EMPTY, 0)
    }

    private fun emitReset(hdr: TcpHeader, payloadLen: Int, now: Long) {
        if (hdr.rst) return
        // With ACK set, the reset takes the peer's ack as its seq. Otherwise seq is 0 and it
        // acknowledges seq + payloadLen.
        if (hdr.ackFlag) out += OutgoingSegment(hdr.ack, 0, FLAG_RST, EMPTY, 0)
        else out += OutgoingSegment(0, hdr.seq + payloadLen, FLAG_RST or FLAG_ACK, EMPTY, 0)
        // end does not clear out, so the queued RST is still returned by takeOutgoing.
        end("发出 RST", now)
    }

    private fun sendFin(now: Long) {
        // FIN 必须排在所有已排队数据之后；仍有未发出的数据时，由 flushData 在其发完后再发 FIN。
        if (localFinSent || sendBuffer.pendingLength() > 0) return
        localFinSent = true
        // The FIN consumes one sequence number after all sent data; handleAck and onTimeout rely
        // on localFinSeq to recognise it.
        localFinSeq = sendBuffer.nxt
        val seq = sendBuffer.nxt
        sendBuffer.reserveSequence(1)
        out += OutgoingSegment(seq, receiveBuffer.rcvNxt, FLAG_FIN or FLAG_ACK, EMPTY, 0)
        when (state) {
            TcpState.ESTABLISHED -> state = TcpState.FIN_WAIT_1
            TcpState.CLOSE_WAIT -> state = TcpState.LAST_ACK
            else -> Unit
        }
        // If a data retransmit timer is already running, the FIN shares it.
        if (retransmitAtMillis == null) retransmitAtMillis = now + currentRto
    }

    /** 尽可能把待发送数据推入发送窗口。 */
    private fun flushData(now: Long) {
        if (!state.canTransfer) return
        var iter = 0
        // The loop is capped at 64 segments per call, which is at most 93440 bytes at an MSS of
        // 1460.
        while (iter < 64) {
            iter++
            val pending = sendBuffer.pendingLength()
            if (pending <= 0) break
            val inFlight = Seq.minus(sendBuffer.nxt, sendBuffer.una)
            // With sendWindow 8192 and 6000 bytes in flight, 2192 bytes remain and one 1460-byte
            // segment is allowed.
            val windowLeft = sendWindow - inFlight
            if (windowLeft <= 0) break
            val allow = minOf(pending, minOf(windowLeft, sendMss))
            if (allow <= 0) break
            var chunk = ByteArray(allow)
            val peeked = sendBuffer.peekPending(chunk, 0, allow)
            if (peeked <= 0) break
            val seq = sendBuffer.nxt
            val ack = receiveBuffer.rcvNxt
            if (peeked != chunk.size) chunk = chunk.copyOf(peeked)
            out += OutgoingSegment(seq, ack, FLAG_PSH or FLAG_ACK, chunk, peeked)
            // nxt moves only after the segment is queued, so seq above was read before the
            // advance.
            sendBuffer.advanceSent(peeked)
            if (retransmitAtMillis == null) retransmitAtMillis = now + currentRto
        }
        // sendFin returns by itself while pending data remains, so the FIN goes out only after the
        // last data segment.
        if (closeRequested) sendFin(now)
    }

    // ---- 计时器 -------------------------------------------------------------

    /** 最早的 RTO 唤醒，或连接在 TIME_WAIT 下待结束则给 TIME_WAIT 唤醒；其他均为 null。 */
    fun nextTimeoutMillis(): Long? {
        // Finished connections report no wakeup, so the caller can stop scheduling them.
        if (finished) return null
        val candidates = ArrayList<Long>(2)
        retransmitAtMillis?.let { candidates += it }
        if (state == TcpState.TIME_WAIT) candidates += timeWaitUntilMillis
        return candidates.minOrNull()
    }

    /** 在超时截止点到达时调用。若连接仍存活则返回 `true`。 */
    fun onTimeout(nowMillis: Long): Boolean {
        if (finished) return false
        // TIME_WAIT 计时器：连接结束。
        if (state == TcpState.TIME_WAIT && nowMillis >= timeWaitUntilMillis) {
            end("TIME_WAIT 到期", nowMillis)
            return false
        }
        val due = retransmitAtMillis ?: return true
        if (nowMillis < due) return true
        // A timeout beyond maxRetransmits ends the connection instead of resending.
        if (retransmitCount >= options.maxRetransmits) {
            end("重传超过 ${options.maxRetransmits} 次", nowMillis)
            return false
        }
        // With the defaults the RTO runs 2000, 4000, 8000, then stays at 8000.
        retransmitCount++
        currentRto = minOf(currentRto * 2, options.maxRtoMillis)
        // 重发尚未确认的部分。
        when {
            // The SYN is resent at iss, because nxt already sits past it.
            state == TcpState.SYN_SENT -> out += OutgoingSegment(iss, 0, FLAG_SYN, EMPTY, 0)
            state == TcpState.SYN_RECEIVED -> out += OutgoingSegment(iss, receiveBuffer.rcvNxt, FLAG_SYN or FLAG_ACK, EMPTY, 0)
            // Rewinding moves the send point back to una. At most one segment of up to sendMss
            // bytes is then resent from there. The FIN's sequence number counts as outstanding but
            // holds no data, so with only the FIN left the FIN itself is resent.
            sendBuffer.outstanding > (if (localFinSent) 1 else 0) -> {
                sendBuffer.rewindForRetransmit()
                retransmitOldest()
            }
            localFinSent -> {
                out += OutgoingSegment(localFinSeq, receiveBuffer.rcvNxt, FLAG_FIN or FLAG_ACK, EMPTY, 0)
                // After an earlier rewind nxt may still sit on the FIN; its ACK must not lie beyond nxt.
                sendBuffer.advanceSent(1)
            }
        }
        retransmitAtMillis = nowMillis + currentRto
        return true
    }

    private fun retransmitOldest() {
        // 本端 FIN 占的序号不是数据：只重发 FIN 之前的数据。
        val budget = minOf(if (localFinSent) Seq.minus(localFinSeq, sendBuffer.nxt) else sendBuffer.pendingLength(), sendMss)
        if (budget <= 0) return
        var chunk = ByteArray(budget)
        val peeked = sendBuffer.peekPending(chunk, 0, budget)
        if (peeked <= 0) return
        val seq = sendBuffer.nxt
        val ack = receiveBuffer.rcvNxt
        if (peeked != chunk.size) chunk = chunk.copyOf(peeked)
        out += OutgoingSegment(seq, ack, FLAG_PSH or FLAG_ACK, chunk, peeked)
        sendBuffer.advanceSent(peeked)
    }

    /**
     * end is idempotent: the first reason is kept and later calls change nothing.
     */
    private fun end(reason: String, now: Long) {
        if (finished) return
        finished = true
        state = TcpState.CLOSED
        endReason = reason
        retransmitAtMillis = null
    }

    override fun toString(): String {
        val una = Seq.format(sendBuffer.una)
        val nxt = Seq.format(sendBuffer.nxt)
        val rcv = receiveBuffer.rcvNxt.let(Seq::format)
        return "Tcp($tuple $state snd=$una..$nxt rcv=$rcv)"
    }

    companion object {
        /**
         * These values are the standard TCP header flag bits, so they can be combined with or, as
         * in FLAG_SYN or FLAG_ACK.
         */
        const val FLAG_FIN = 0x01
        const val FLAG_SYN = 0x02
        const val FLAG_RST = 0x04
        const val FLAG_PSH = 0x08
        const val FLAG_ACK = 0x10

        const val MIN_MSS = 536
        const val DEFAULT_MSS = 536

        private val EMPTY = ByteArray(0)
    }
}
