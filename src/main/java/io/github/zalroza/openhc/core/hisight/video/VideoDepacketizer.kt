/*
 * Turns a length-prefixed RTP byte stream into decrypted access units that are pushed to a sink.
 * feed hands bytes to consume, a state machine that reads a 4-byte big-endian length, the 12-byte
 * fixed header and any CSRC or extension bytes, then appends the payload to the pes buffer. A
 * partial header is carried across calls in head and headFill. Before each payload, beginPayload
 * checks sequence, SSRC and timestamp continuity; a packet with the marker bit triggers deliver,
 * which parses the PES header, decrypts the ES with the IV stored inside the PES and reuses one
 * AccessUnit. A sequence gap drops the partial PES, which is then summarized once in the next
 * unit's gapBefore.
 */
package io.github.zalroza.openhc.core.hisight.video

import io.github.zalroza.openhc.core.common.MalformedMessageException
import io.github.zalroza.openhc.core.hisight.AccessUnit
import io.github.zalroza.openhc.core.hisight.AccessUnitSink
import io.github.zalroza.openhc.core.hisight.VideoGap
import io.github.zalroza.openhc.core.hisight.crypto.AesCtr

/**
 * 接收 RTP/TCP 视频字节流，重组 PES 并解密后输出 access unit（见 [AccessUnitSink]）。
 *
 * 字节可按任意分块喂入，状态机跨调用续接。
 */
class VideoDepacketizer(sessionKey: ByteArray, private val sink: AccessUnitSink) {

    /**
     * A single cipher serves every delivery; each decryptInto call takes its IV from the PES being
     * delivered.
     */
    private val cipher = AesCtr(sessionKey)

    // RTP 解析状态机：帧长 → 固定头 → CSRC → 扩展 → payload，每个状态只识别当前阶段字节。
    private var state = STATE_LENGTH
    /**
     * Scratch space for the length prefix (4 bytes), the fixed header (12) or the extension header
     * (4); headFill counts the bytes gathered so far and goes back to 0 when each stage completes,
     * so a header split across feed calls resumes where it stopped.
     */
    private val head = ByteArray(12)
    private var headFill = 0
    private var packetLength = 0
    /**
     * Fixed header plus CSRC bytes plus the extension, and the payload is packetLength minus this;
     * for example, 2 CSRCs and a 3-byte extension give 12+8+4+3 = 27, so a 1000-byte packet
     * carries 973 payload bytes.
     */
    private var headerLength = 0
    private var hasExtension = false
    private var csrcCount = 0
    private var skipRemaining = 0
    private var payloadRemaining = 0

    // PES 重组缓冲与当前 access unit 的时间戳/序列号边界。
    private var pes = ByteArray(INITIAL_BUFFER)
    private var pesLength = 0
    /**
     * Counts the packets already in the current PES, so that a gap can count them as discarded.
     */
    private var pesPackets = 0
    private var pesTimestamp = 0L
    private var pesFirstSequence = 0

    // 解密输出复用；AccessUnit 是回调复用，避免按帧分配。
    private var es = ByteArray(INITIAL_BUFFER)
    private val unit = AccessUnit()

    // 当前 RTP 包的头字段与序列连续性状态。
    private var marker = false
    private var timestamp = 0L
    private var ssrc = 0L
    private var sequence = 0
    /**
     * -1 means no packet has been seen yet, so the first packet never counts as a gap; in the same
     * way, the first SSRC fixes streamSsrc.
     */
    private var lastSequence = -1
    private var streamSsrc = -1L

    // 序列断层聚合：丢包和未完成 PES 丢弃以首个 gap 描述一次性附到下一帧，再清零。
    private var gapExpected = -1
    private var gapReceived = -1
    private var gapJumps = 0
    private var gapLost = 0L
    private var gapDiscarded = 0L

    /**
     * Set by a gap; while it is set, a packet that starts a new PES without a valid PES header is
     * dropped instead of being assembled.
     */
    private var resyncing = false

    // 累计计数。
    var bytesReceived = 0L
        private set
    var packetsReceived = 0L
        private set
    var packetsLost = 0L
        private set
    var sequenceGaps = 0L
        private set
    var packetsDiscarded = 0L
        private set
    var framesDelivered = 0L
        private set

    /** 为 true 后实例不可再用。 */
    var failed = false
        private set

    /** 喂一段读循环原始字节；可任意切分，不足的解析状态留待下一次调用续接。 */
    fun feed(data: ByteArray, offset: Int, length: Int) {
        // The range check comes before the failed check, so a bad range throws
        // IllegalArgumentException without marking the instance failed; bytesReceived also counts
        // the bytes of a call that then fails.
        require(offset >= 0 && length >= 0 && offset + length <= data.size) { "范围非法" }
        if (failed) throw MalformedMessageException("视频流已经失败，不能继续使用")
        bytesReceived += length
        try {
            consume(data, offset, offset + length)
        } catch (e: Throwable) {
            // 入口契约：异常后实例不可再用。
            failed = true
            throw e
        }
    }

    /**
     * 连接结束时调用：包或 PES 未收完时抛出 [MalformedMessageException]。
     */
    fun finish() {
        if (failed) throw MalformedMessageException("视频流已经失败")
        // headFill != 0 catches a partial length prefix even though the state is still
        // STATE_LENGTH.
        if (state != STATE_LENGTH || headFill != 0) {
            throw MalformedMessageException("视频连接结束时仍有未收完的 RTP 包")
        }
        if (pesLength != 0) {
            throw MalformedMessageException("视频连接结束时 PES 缺少结尾 marker")
        }
    }

    private fun consume(data: ByteArray, start: Int, end: Int) {
        var pos = start
        // Each branch takes only the bytes it can use; when the data runs out in the middle of a
        // stage, the state and counters stay as they are for the next feed.
        while (pos < end) {
            when (state) {
                STATE_LENGTH -> {
                    pos = fillHead(data, pos, end, 4)
                    if (headFill == 4) {
                        headFill = 0
                        val length = be32(head, 0)
                        // 显式长度闸门：解密前拒绝非法或过大长度，防恶意放大内存。
                        if (length !in 1..MAX_PACKET) {
                            throw MalformedMessageException("视频 RTP 包长 $length 不在 1..10MiB")
                        }
                        if (length < 12) throw MalformedMessageException("视频 RTP 包不足 12 字节")
                        packetLength = length.toInt()
                        state = STATE_FIXED_HEADER
                    }
                }
                STATE_FIXED_HEADER -> {
                    pos = fillHead(data, pos, end, 12)
                    if (headFill == 12) {
                        headFill = 0
                        parseFixedHeader()
                    }
                }
                STATE_EXTENSION_HEADER -> {
                    pos = fillHead(data, pos, end, 4)
                    if (headFill == 4) {
                        headFill = 0
                        val profile = be16(head, 0)
                        val length = be16(head, 2)
                        if (profile and 0x0001 != 0x0001) {
                            throw MalformedMessageException("视频 RTP 扩展 profile 最低位不是 1")
                        }
                        // The extension takes its 4-byte header plus length bytes, and requiring
                        // headerLength < packetLength leaves at least one payload byte.
                        headerLength += length + 4
                        if (headerLength >= packetLength) {
                            throw MalformedMessageException("视频 RTP 扩展截断或缺少载荷")
                        }
                        skipRemaining = length
                        // A zero-length extension goes straight to the payload stage instead of
                        // passing through the skip state.
                        if (length > 0) state = STATE_SKIP_EXTENSION else beginPayload()
                    }
                }
                STATE_SKIP_CSRC, STATE_SKIP_EXTENSION -> {
                    val chunk = minOf(skipRemaining, end - pos)
                    pos += chunk
                    skipRemaining -= chunk
                    if (skipRemaining == 0) {
                        // After the CSRC bytes comes the extension header if the flag was set;
                        // after the extension bytes comes the payload.
                        if (state == STATE_SKIP_CSRC && hasExtension) {
                            state = STATE_EXTENSION_HEADER
                        } else beginPayload()
                    }
                }
                STATE_PAYLOAD -> {
                    val chunk = minOf(payloadRemaining, end - pos)
                    // beginPayload already grew pes to fit the whole payload, so the copy stays in
                    // bounds.
                    System.arraycopy(data, pos, pes, pesLength, chunk)
                    pesLength += chunk
                    pos += chunk
                    payloadRemaining -= chunk
                    if (payloadRemaining == 0) {
                        packetsReceived++
                        state = STATE_LENGTH
                        // Only a PES's first packet is checked, and the check needs 14 header
                        // bytes in that packet alone; the state was already reset, so continue
                        // moves on to the next packet.
                        if (resyncing && pesPackets == 0 && !looksLikePesStart()) {
                            // 重同步中，首包不像 PES 起始则丢弃，只计已丢弃。
                            discard(1)
                            pesLength = 0
                            continue
                        }
                        resyncing = false
                        pesPackets++
                        if (marker) deliver()
                    }
                }
            }
        }
    }

    private fun fillHead(data: ByteArray, pos: Int, end: Int, target: Int): Int {
        // Returns the new read position; the caller then checks whether headFill has reached
        // target.
        val chunk = minOf(target - headFill, end - pos)
        System.arraycopy(data, pos, head, headFill, chunk)
        headFill += chunk
        return pos + chunk
    }

    private fun parseFixedHeader() {
        val b0 = head[0].toInt() and 0xff
        val b1 = head[1].toInt() and 0xff
        // RTP version 2 is required, the padding bit 0x20 is rejected and payload type 96 is
        // required.
        if (b0 ushr 6 != 2) throw MalformedMessageException("视频 RTP 版本不是 2")
        if (b0 and 0x20 != 0) throw MalformedMessageException("视频 RTP 带 padding，未实现")
        if (b1 and 0x7f != PAYLOAD_TYPE) throw MalformedMessageException("视频 RTP 载荷类型不是 96")
        hasExtension = b0 and 0x10 != 0
        csrcCount = b0 and 0x0f
        marker = b1 and 0x80 != 0
        sequence = be16(head, 2)
        timestamp = be32(head, 4)
        ssrc = be32(head, 8)
        // csrcCount is at most 15, so CSRCs take up to 60 bytes; for example, 3 CSRCs give
        // headerLength 24, which needs packetLength of at least 25.
        val csrcLength = csrcCount * 4
        headerLength = 12 + csrcLength
        if (headerLength >= packetLength) {
            throw MalformedMessageException("视频 RTP 的 CSRC 截断或缺少载荷")
        }
        // With the extension flag set, the packet must also fit the 4-byte extension header plus
        // one payload byte.
        if (hasExtension && 4 + headerLength >= packetLength) {
            throw MalformedMessageException("视频 RTP 扩展头截断")
        }
        skipRemaining = csrcLength
        if (csrcLength > 0) state = STATE_SKIP_CSRC
        else if (hasExtension) state = STATE_EXTENSION_HEADER
        else beginPayload()
    }

    private fun beginPayload() {
        val payloadSize = packetLength - headerLength
        if (lastSequence >= 0) {
            // Sequence numbers wrap from LAST_SEQUENCE to 0.
            val expected = if (lastSequence == LAST_SEQUENCE) 0 else lastSequence + 1
            // The gap is handled first and clears pesLength, so the timestamp check below applies
            // only to a PES that continues without a gap.
            if (sequence != expected) onSequenceGap(expected)
        }
        if (streamSsrc >= 0 && ssrc != streamSsrc) {
            throw MalformedMessageException("视频 RTP 的 SSRC 在连接中改变")
        }
        if (pesLength > 0 && timestamp != pesTimestamp) {
            throw MalformedMessageException("同一 PES 内 RTP 时间戳改变")
        }
        // Long arithmetic here keeps the sum from overflowing.
        if (pesLength.toLong() + payloadSize > MAX_PES) {
            throw MalformedMessageException("未完成的 PES 超过 10MiB")
        }
        if (pesLength == 0) {
            pesFirstSequence = sequence
            pesTimestamp = timestamp
        }
        lastSequence = sequence
        streamSsrc = ssrc
        // grow keeps the pesLength bytes already assembled.
        if (pes.size < pesLength + payloadSize) pes = grow(pes, pesLength, pesLength + payloadSize)
        payloadRemaining = payloadSize
        state = STATE_PAYLOAD
    }

    private fun onSequenceGap(expected: Int) {
        sequenceGaps++
        // 序列号越界或跳变达到半个序列空间时无可信区间，记作 0 丢失。
        val missing = if (sequence > LAST_SEQUENCE) {
            0
        } else {
            (((sequence - expected) % SEQUENCE_COUNT + SEQUENCE_COUNT) % SEQUENCE_COUNT)
                .takeIf { it < SEQUENCE_COUNT / 2 } ?: 0
        }
        packetsLost += missing
        if (gapJumps == 0) {
            gapExpected = expected
            gapReceived = sequence
        }
        gapJumps++
        gapLost += missing
        // Packets already in the partial PES are counted as discarded along with the PES.
        if (pesPackets > 0) discard(pesPackets.toLong())
        pesLength = 0
        pesPackets = 0
        resyncing = true
    }

    private fun discard(packets: Long) {
        packetsDiscarded += packets
        gapDiscarded += packets
    }

    private fun looksLikePesStart(): Boolean {
        // Start code 00 00 01, byte 6 equal to 0x84 and the PTS flag in byte 7: the same header
        // test that deliver enforces.
        return pesLength >= 14 &&
            pes[0].toInt() == 0 && pes[1].toInt() == 0 && pes[2].toInt() == 1 &&
            (pes[6].toInt() and 0xff) == 0x84 && pes[7].toInt() and 0x80 != 0
    }

    private fun deliver() {
        if (pesLength < 14 ||
            pes[0].toInt() != 0 || pes[1].toInt() != 0 || pes[2].toInt() != 1
        ) throw MalformedMessageException("视频 PES 头截断或起始码错误")
        val declaredLength = be16(pes, 4)
        // A declared length of 0 is accepted as unspecified; otherwise it counts the bytes after
        // the first 6, so 994 requires pesLength 1000.
        if (declaredLength != 0 && 6 + declaredLength != pesLength) {
            throw MalformedMessageException("视频 PES 声明长度与实际不符")
        }
        val flags = pes[7].toInt() and 0xff
        if (pes[6].toInt() and 0xff != 0x84 || flags and 0x80 == 0) {
            throw MalformedMessageException("视频 PES 标志不是 0x84 或缺少 PTS")
        }
        // Builds the 33-bit PTS from bytes 9 to 13 while skipping their marker bits; byte 9's bits
        // 3..1 become PTS bits 32..30.
        val pts = (pes[9].toLong() and 0x0eL shl 29) or (pes[10].toLong() and 0xff shl 22) or
            (pes[11].toLong() and 0xfe shl 14) or (pes[12].toLong() and 0xff shl 7) or
            (pes[13].toLong() and 0xfe shr 1)
        var ivOffset = 14
        val extensionLength = pes[8].toInt() and 0xff
        // When the extension flag is set and the header data length is non-zero, byte 14 must be
        // 0x8e and the IV starts at 15+extensionLength, so extensionLength 5 gives ivOffset 20;
        // otherwise the IV follows the 14-byte header.
        if (flags and 0x01 != 0 && extensionLength > 0) {
            if (extensionLength == 1 || pesLength <= 14 ||
                pes[14].toInt() and 0xff != 0x8e
            ) throw MalformedMessageException("视频 PES 扩展长度或 0x8e 标识错误")
            ivOffset = 15 + extensionLength
        }
        val esStart = ivOffset + AesCtr.IV_BYTES
        // This requires a full IV and at least one ES byte.
        if (esStart >= pesLength) {
            throw MalformedMessageException("视频 PES 缺少完整 IV 或 ES 为空")
        }
        val esLength = pesLength - esStart
        if (es.size < esLength) es = grow(es, 0, esLength)
        cipher.decryptInto(pes, ivOffset, pes, esStart, esLength, es, 0)
        unit.data = es
        unit.offset = 0
        unit.length = esLength
        unit.rtpTimestamp = timestamp
        unit.pts90k = pts
        unit.firstSequence = pesFirstSequence
        unit.lastSequence = sequence
        // Attaches the gap summary once and then resets it, so the next unit has no gap summary
        // unless a new gap occurs.
        unit.gapBefore = if (gapJumps != 0) {
            VideoGap(gapExpected, gapReceived, gapJumps, gapLost, gapDiscarded)
        } else null
        gapJumps = 0
        gapLost = 0
        gapDiscarded = 0
        pesLength = 0
        pesPackets = 0
        // The next delivery overwrites es and the fields of unit, so a sink that keeps data beyond
        // this callback has to copy it.
        sink.onAccessUnit(unit)
        framesDelivered++
    }

    private fun grow(buffer: ByteArray, keep: Int, needed: Int): ByteArray {
        var size = buffer.size
        // Doubles the size but caps it at MAX_PES; needed never exceeds MAX_PES, so the loop ends.
        // For example, 256 KiB needing 600 KiB becomes 1024 KiB.
        while (size < needed) size = minOf(size * 2, MAX_PES.toInt())
        val grown = ByteArray(size)
        System.arraycopy(buffer, 0, grown, 0, keep)
        return grown
    }

    private fun be16(b: ByteArray, at: Int): Int =
        (b[at].toInt() and 0xff shl 8) or (b[at + 1].toInt() and 0xff)

    /**
     * Returns a Long so that 32-bit fields are read as unsigned.
     */
    private fun be32(b: ByteArray, at: Int): Long =
        (b[at].toLong() and 0xff shl 24) or (b[at + 1].toLong() and 0xff shl 16) or
            (b[at + 2].toLong() and 0xff shl 8) or (b[at + 3].toLong() and 0xff)

    companion object {
        private const val STATE_LENGTH = 0
        private const val STATE_FIXED_HEADER = 1
        private const val STATE_SKIP_CSRC = 2
        private const val STATE_EXTENSION_HEADER = 3
        private const val STATE_SKIP_EXTENSION = 4
        private const val STATE_PAYLOAD = 5

        // The starting size of both pes and es.
        private const val INITIAL_BUFFER = 256 * 1024

        private const val PAYLOAD_TYPE = 96

        /** RTP 包长上限：超过显式拒绝，防恶意大报文放大内存。 */
        const val MAX_PACKET = 10L * 1024 * 1024

        /** PES 累计上限，超过即报错。 */
        const val MAX_PES = 10L * 1024 * 1024

        // Sequence numbers run from 0 to LAST_SEQUENCE; a received value above that range counts
        // as a gap with 0 packets lost.
        private const val SEQUENCE_COUNT = 65_000
        private const val LAST_SEQUENCE = 64_999
    }
}
