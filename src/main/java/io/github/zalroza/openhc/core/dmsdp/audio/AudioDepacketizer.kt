/*
 * Turns an audio channel's byte stream into RTP packets for an Output. While detecting, feed
 * appends to one buffer, and every Trial (each FrameKind, decrypted whole or read plain) advances
 * over that buffer without consuming it. The first trial whose single lane yields three
 * consecutive RTP packets is locked; finish may settle for two. lock then judges the real codec
 * and whether payloads carry another encrypted layer, and drain replays the buffer from its start,
 * so detection-time packets are delivered too. A bad header after locking, or no framing found at
 * all, switches to RAW.
 */
package io.github.zalroza.openhc.core.dmsdp.audio

import io.github.zalroza.openhc.core.common.codec.ReceiveBuffer
import io.github.zalroza.openhc.core.common.toHex
import io.github.zalroza.openhc.core.dmsdp.AesCtr

/** 解包结果：数据还不够 / 数据无效。 */
const val NEED_MORE = -1
/**
 * advance and drain test FrameKind.bodyLength against the literals -1 and -2, matching these two
 * values.
 */
const val INVALID = -2

/** 大端读取。 */
fun be16(data: ByteArray, at: Int) = (data[at].toInt() and 0xFF shl 8) or (data[at + 1].toInt() and 0xFF)

/**
 * Returns Long so that a full unsigned 32-bit value such as 0xFFFFFFFF stays positive.
 */
fun be32(data: ByteArray, at: Int) = (data[at].toLong() and 0xFF shl 24) or (data[at + 1].toLong() and 0xFF shl 16) or
        (data[at + 2].toLong() and 0xFF shl 8) or (data[at + 3].toLong() and 0xFF)

/**
 * 把音频通道的字节流拆成 RTP 包。
 *
 * 先对每种分帧（[FrameKind]）分别按整帧解密和帧内明文试解，哪种先在同一路上连续解出
 * [LOCK_PACKETS] 个 RTP 包就锁定哪种；锁定时按已解出的载荷判断实际的编码、载荷是否还要再解一层，
 * 之后逐帧拆包交给 [Output]。识别不出分帧或之后失步时只交原始字节。
 */
class AudioDepacketizer(
    private val cipher: AesCtr,
    private val stream: AudioStreamInfo,
    private val out: Output,
) {

    // onFraming fires once at lock, onUnknown once on giving up, and onNote for diagnostics.
    // onPacket receives the same AudioPacket every time, refilled per packet; its data may be
    // payloadScratch, which the next packet overwrites.
    interface Output {
        fun onFraming(framing: AudioFraming)
        fun onPacket(packet: AudioPacket)
        fun onUnknown(reason: String, head: ByteArray)
        fun onNote(message: String)
    }

    // Counts delivered RTP packets only; RTCP, bad and skipped leading frames are not included.
    var packets = 0L
        private set
    var bytes = 0L
        private set
    var rtcpPackets = 0L
        private set
    var badFrames = 0L
        private set

    /** RTP 序号跳变次数（各路分开计）。 */
    var sequenceGaps = 0L
        private set

    /** 已剥掉的 12 字节 AAC 载荷头数量。 */
    var aacHeadersStripped = 0L
        private set

    /** 已剥掉的 PCM 载荷头数量。 */
    var pcmHeadersStripped = 0L
        private set

    /** 带包尾路号的包数量。 */
    var trailerBusPackets = 0L
        private set

    /** PCM 载荷无头包计数。 */
    var pcmWithoutHeader = 0L
        private set

    val pcmByteOrder: PcmByteOrder get() = byteOrder.order

    /** 已见的各路音频，格式化成一行。 */
    val streams: String
        get() = buildString {
            for ((lane, s) in lanes) {
                if (isNotEmpty()) append("、")
                append(AudioBus.laneLabel(lane)).append(' ').append(s.packets).append(" 包")
            }
            if (untrackedPackets > 0) append("、其余 $untrackedPackets 包没分路记")
        }

    private class LaneStats(var lastSequence: Int, val key: Long) {
        var packets = 1L

        /** SSRC 里的路号变了只记一次。 */
        var keyChangeNoted = false
    }

    private var untrackedPackets = 0L

    /** 按路统计包数和序号，最多记 [MAX_TRACKED_LANES] 路。 */
    private val lanes = LinkedHashMap<Long, LaneStats>()

    /** 拆包的结论。 */
    var conclusion: String = "没有收到数据"
        private set

    // Nothing is consumed while detecting, so the buffer holds everything since the first byte
    // until lock or giveUp.
    private val buffer = ReceiveBuffer(INITIAL_BUFFER)
    private var mode = Mode.DETECTING

    private val trials = ArrayList<Trial>()

    // Each FrameKind gets its sealed trial before its plain one. detect checks trials in this
    // order, so an earlier trial that locks on the same feed wins.
    init {
        for (kind in FrameKind.entries) {
            trials += Trial(kind, true)
            trials += Trial(kind, false)
        }
    }

    private var plan: Trial? = null
    // Counts how many of the locked trial's leading non-RTP frames onFrame has skipped so far.
    private var leadingSkipped = 0

    /** 连接最前面的 [HEAD_BYTES] 字节，留给诊断。 */
    private val head = ByteArray(HEAD_BYTES)
    private var headLength = 0

    // Set by decidePayload when each RTP payload starts with a 16-byte IV and the rest must be
    // decrypted once more.
    private var payloadEncrypted = false

    private var payloadCodec: AudioCodec = stream.codec
    // False only when the stream wants PCM and the payloads look like neither ADTS nor PCM; copied
    // into each packet.
    private var playable = true
    private var pcmTrailerNoted = false
    private var oddPcmNoted = false

    private class Lane(val ssrc: Long, val payloadType: Int, var lastSequence: Int) {
        val frames = ArrayList<Pair<Int, Int>>(LOCK_PACKETS)
    }

    /** 跟踪一种分帧布局的试解进度。 */
    private inner class Trial(val frame: FrameKind, val sealed: Boolean) {
        val rtpFrames = ArrayList<Pair<Int, Int>>(LOCK_PACKETS)
        val lanes = ArrayList<Lane>(2)
        /**
         * Offset of the next frame relative to buffer.start, recomputed against it on every pass.
         */
        var position = 0
        var leading = 0
        var rtcp = 0
        /**
         * Once set, advance never runs again for this trial, and detect skips it as a fallback.
         */
        var rejection: String? = null

        val locked: Boolean get() = lanes.any { it.frames.size >= LOCK_PACKETS }

        fun lockingLane(): Lane = lanes.maxByOrNull { it.frames.size } ?: Lane(-1L, -1, -1)

        val label: String
            get() = frame.label + if (sealed) "，整帧解密" else "，帧内明文"

        /** 推进试解，同一路解出 [LOCK_PACKETS] 个 RTP 就锁定，对不上就淘汰。 */
        fun advance() {
            while (rejection == null && !locked) {
                val frameAt = buffer.start + position
                // One-based ordinal of the current frame, used only in rejection messages.
                val number = leading + rtcp + rtpFrames.size + 1
                when (val bodyLength = frame.bodyLength(buffer.array, frameAt, buffer.end)) {
                    -1 -> return
                    -2 -> {
                        rejection = "第 $number 帧的帧头不对"
                        return
                    }
                    else -> {
                        val frameBytes = frame.headerBytes + bodyLength
                        // The header has been read but the body is incomplete, so the trial waits
                        // without moving position.
                        if (buffer.end - frameAt < frameBytes) return
                        val bodyAt = position + frame.headerBytes
                        if (!parseFrame(buffer.array, buffer.start + bodyAt, bodyLength, sealed)) {
                            // Up to two non-RTP frames are tolerated, and only before the first
                            // RTP packet; after that, a single one rejects the trial.
                            if (rtpFrames.isEmpty() && leading < MAX_LEADING) {
                                leading++
                                position += frameBytes
                                continue
                            }
                            rejection = "第 $number 帧不是 RTP"
                            return
                        }
                        if (rtp.isRtcp) {
                            rtcp++
                            position += frameBytes
                            continue
                        }
                        // A new SSRC opens a lane, up to four lanes. A known SSRC must keep its
                        // payload type and continue the sequence, e.g. 7 then 8, or 65535 then 0.
                        val lane = lanes.find { it.ssrc == rtp.ssrc }
                        if (lane == null && lanes.size >= MAX_LANES) {
                            rejection = "第 $number 帧又是新的一路（超过 $MAX_LANES 路）"
                            return
                        }
                        if (lane == null) {
                            lanes += Lane(rtp.ssrc, rtp.payloadType, rtp.sequence)
                                .also { it.frames += bodyAt to bodyLength }
                        } else if (
                            rtp.payloadType != lane.payloadType ||
                            !isNextSequence(lane.lastSequence, rtp.sequence)
                        ) {
                            rejection = "第 $number 帧的 RTP 头和同一路的前一包对不上"
                            return
                        } else {
                            lane.lastSequence = rtp.sequence
                            lane.frames += bodyAt to bodyLength
                        }
                        rtpFrames += bodyAt to bodyLength
                        position += frameBytes
                    }
                }
            }
        }
    }

    private enum class Mode { DETECTING, STREAMING, RAW }

    private val packet = AudioPacket(stream)
    private val rtp = RtpView()
    // Shared IV buffer: parseFrame, onFrame and decryptPayloadCopy each copy a fresh IV into it
    // before use.
    private val iv = ByteArray(16)
    private var frameScratch = ByteArray(INITIAL_SCRATCH)
    private var payloadScratch = ByteArray(INITIAL_SCRATCH)
    // Sized by channel count; every PCM payload is offered to it, and its current order is copied
    // into each packet.
    private val byteOrder = ByteOrderDetector(stream.channels)

    private var notes = 0

    fun feed(data: ByteArray, offset: Int, length: Int) {
        require(offset >= 0 && length >= 0 && offset <= data.size - length) { "范围非法" }
        if (length == 0) return
        bytes += length
        // Runs before the mode check, so the first 32 bytes are kept in every mode.
        keepHead(data, offset, length)
        when (mode) {
            Mode.RAW -> return
            Mode.DETECTING -> {
                buffer.append(data, offset, length)
                conclusion = "还没识别出分帧"
                detect(done = false)
            }
            Mode.STREAMING -> {
                buffer.append(data, offset, length)
                drain()
            }
        }
    }

    // With done set, detect may lock on only two packets. Leftover streaming bytes are only
    // reported, then dropped.
    fun finish() {
        if (mode == Mode.DETECTING && bytes > 0) detect(done = true)
        if (mode == Mode.STREAMING && buffer.size > 0) {
            note("连接结束时留下 ${buffer.size} 字节不完整的帧")
        }
        buffer.clear()
    }

    private fun detect(done: Boolean) {
        val maxed = buffer.size >= DETECT_LIMIT
        for (t in trials) {
            t.advance()
            if (t.locked) {
                lock(t)
                return
            }
        }
        // Only at end of stream is the first surviving trial whose best lane has at least two
        // packets accepted.
        if (done) {
            val fallback = trials.find { it.rejection == null && it.lockingLane().frames.size >= 2 }
            if (fallback != null) {
                lock(fallback)
                return
            }
        }
        // Rejection is permanent, so once every trial is rejected, more data cannot help.
        if (trials.none { it.rejection == null }) {
            giveUp("每种分帧都对不上（${trials.joinToString("；") { "${it.label}：${it.rejection}" }}）")
            return
        }
        when {
            maxed -> giveUp("前 ${buffer.size} 字节里没能识别出分帧")
            done -> giveUp("连接结束时还没识别出分帧（共 ${buffer.size} 字节）")
        }
    }

    // After this, feed only counts bytes and keeps the head; the buffered data is discarded.
    private fun giveUp(reason: String) {
        mode = Mode.RAW
        conclusion = "分帧识别不出来"
        buffer.clear()
        out.onUnknown(reason, head.copyOf(headLength))
    }

    // The order of checks decides ties: plain AAC, then decrypted AAC, then plain PCM, then
    // decrypted PCM. Majority means strictly more than half, so 2 of 3 or 2 of 2 payloads pass. If
    // all checks fail, the requested codec is kept, and playback is muted only when that codec is
    // PCM.
    private fun decidePayload(payloads: List<ByteArray>) {
        payloadEncrypted = false
        playable = true
        payloadCodec = stream.codec
        if (payloads.isEmpty()) return

        // 每包都能再解一层时才有解过的一组
        val candidates = payloads.map { it to decryptPayloadCopy(it) }
        // Stays null unless every payload is longer than the 16-byte IV, so one short payload
        // rules out the decrypted reading.
        val decrypted = candidates.mapNotNull { it.second }.takeIf { it.size == candidates.size }

        fun looksLikeAac(packet: ByteArray): Boolean =
            Adts.looksLike(packet, 0, packet.size) || PayloadHeader.adtsLength(packet, 0, packet.size) >= 0

        fun looksLikePcm(packet: ByteArray): Boolean =
            PcmProbe.looksLikePcm(packet, 0, packet.size, stream.channels)

        fun canJudgePcm(packets: List<ByteArray>): Boolean =
            packets.any { PcmProbe.canJudge(it.size, stream.channels) }

        /** 过半的包符合 [test]。 */
        fun majority(packets: List<ByteArray>, test: (ByteArray) -> Boolean): Boolean =
            packets.count(test) * 2 > packets.size

        when {
            majority(payloads, ::looksLikeAac) -> {
                payloadCodec = AudioCodec.AAC
            }
            decrypted != null && majority(decrypted, ::looksLikeAac) -> {
                payloadCodec = AudioCodec.AAC
                payloadEncrypted = true
            }
            canJudgePcm(payloads) && majority(payloads, ::looksLikePcm) -> {
                payloadCodec = AudioCodec.PCM
            }
            decrypted != null &&
                canJudgePcm(decrypted) &&
                majority(decrypted, ::looksLikePcm) -> {
                payloadCodec = AudioCodec.PCM
                payloadEncrypted = true
            }
            !canJudgePcm(payloads) -> {
                note("载荷太短、判断不了是不是 PCM，按车机要的 ${stream.codec.label} 处理")
            }
            else -> {
                note("载荷既不像 ADTS 也不像 PCM，按车机要的 ${stream.codec.label} 处理")
                playable = stream.codec != AudioCodec.PCM
            }
        }
    }

    // The first 16 bytes are the IV and the rest is decrypted into a new array, e.g. 180 bytes
    // give 164.
    private fun decryptPayloadCopy(payload: ByteArray): ByteArray? {
        if (payload.size <= 16) return null
        System.arraycopy(payload, 0, iv, 0, iv.size)
        val output = ByteArray(payload.size - 16)
        cipher.transform(iv, payload, 16, output.size, output, 0)
        return output
    }

    // rtp only holds the last parsed frame, so the locking lane's frames are parsed again from the
    // still-unconsumed buffer to collect copies of their payloads.
    private fun lock(trial: Trial) {
        plan = trial
        mode = Mode.STREAMING
        val lane = trial.lockingLane()
        var header = ""
        val payloads = lane.frames.mapNotNull { (bodyAt, bodyLength) ->
            if (parseFrame(buffer.array, buffer.start + bodyAt, bodyLength, trial.sealed)) {
                if (header.isEmpty()) header = rtp.describeHeader()
                rtp.data.copyOfRange(rtp.payloadStart, rtp.payloadEnd)
            } else null
        }
        decidePayload(payloads)
        // Reports the decrypted forms when decidePayload chose the extra layer, so payloadLengths
        // and payloadHead describe the inner data.
        val reportedPayloads = payloads.map { payload ->
            if (!payloadEncrypted) payload else decryptPayloadCopy(payload) ?: payload
        }
        val framing = AudioFraming(
            frame = trial.frame.label,
            frameEncrypted = trial.sealed,
            payloadEncrypted = payloadEncrypted,
            payloadCodec = payloadCodec,
            leadingFrames = trial.leading,
            ssrc = lane.ssrc,
            payloadType = lane.payloadType,
            rtpHeader = header,
            payloadLengths = reportedPayloads.map { it.size },
            playable = playable,
            head = head.copyOf(headLength),
            payloadHead = reportedPayloads.firstOrNull()
                ?.let { it.copyOf(minOf(it.size, 32)) } ?: ByteArray(0),
        )
        conclusion = "分帧=${trial.label}，载荷 ${payloadCodec.label}${
            if (payloadEncrypted) "，载荷再解一层" else ""
        }${if (playable) "" else "，载荷像噪声（静音）"}"
        out.onFraming(framing)
        note("手机实际发的是 ${payloadCodec.label}（按载荷判断；车机要的是 ${stream.codec.label}）")
        // Replays from the start of the buffer, so the packets seen during detection are delivered
        // too.
        drain()
    }

    private fun drain() {
        val trial = plan ?: return
        while (mode == Mode.STREAMING) {
            val bodyLength = trial.frame.bodyLength(buffer.array, buffer.start, buffer.end)
            if (bodyLength == -1) return
            // A bad header after locking means sync is lost. There is no resync; the rest of the
            // connection stays RAW.
            if (bodyLength == -2) {
                mode = Mode.RAW
                conclusion += "，之后失步"
                buffer.clear()
                note("帧头对不上了（失步），这条连接之后不再拆包，只交原始字节")
                return
            }
            val end = trial.frame.headerBytes + bodyLength
            if (buffer.size < end) return
            // The frame is handed over before consume, while its bytes are still in place.
            onFrame(trial, buffer.array, buffer.start + trial.frame.headerBytes, bodyLength)
            buffer.consume(end)
        }
    }

    private fun onFrame(trial: Trial, data: ByteArray, bodyAt: Int, bodyLength: Int) {
        if (!parseFrame(data, bodyAt, bodyLength, trial.sealed)) {
            // Parse failures before any RTP or RTCP are taken as the leading frames the trial
            // skipped, up to the trial's count; later ones count as bad frames.
            if (packets == 0L && rtcpPackets == 0L && leadingSkipped < trial.leading) {
                leadingSkipped++
                return
            }
            badFrames++
            noteLimited("一帧解不出 RTP，跳过（帧体 $bodyLength 字节）")
            return
        }
        if (rtp.isRtcp) {
            rtcpPackets++
            return
        }
        var array = rtp.data
        var pos = rtp.payloadStart
        var len = rtp.payloadEnd - pos

        // Payload layer: the 16-byte IV is stripped and the rest decrypted into payloadScratch,
        // which grows by doubling from 8 KiB and is reused for every packet.
        if (payloadEncrypted) {
            if (len <= 16) {
                badFrames++
                noteLimited("载荷只有 $len 字节，装不下 IV，跳过")
                return
            }
            System.arraycopy(array, pos, iv, 0, iv.size)
            len -= 16
            if (payloadScratch.size < len) payloadScratch = ByteArray(grow(len))
            cipher.transform(iv, array, pos + 16, len, payloadScratch, 0)
            array = payloadScratch
            pos = 0
        }

        // A trailer bus means a 12-byte header and a 4-byte trailer, e.g. a 1940-byte payload
        // leaves 1924 bytes starting at pos + 12.
        val trailerBus = PayloadHeader.trailerBus(array, pos, len)
        if (trailerBus >= 0) {
            // 去掉 12 字节头和末尾 4 字节包尾路号
            onTrailerBus(array, pos, len)
            pos += 12
            len -= 16
        } else if (payloadCodec == AudioCodec.AAC) {
            // Keeps only the declared ADTS frame after the 12-byte header, dropping trailing extra
            // bytes; payloads that do not match pass unchanged.
            val adtsLength = PayloadHeader.adtsLength(array, pos, len)
            if (adtsLength >= 0) {
                onAacHeader()
                pos += 12
                len = adtsLength
            }
        } else if (payloadCodec == AudioCodec.PCM) {
            val pcmLength = PayloadHeader.pcmLength(array, pos, len)
            if (pcmLength >= 0) {
                onPcmHeader(array, pos)
                // Example: a 1936-byte payload declaring 1920 leaves 4 extra trailer bytes, which
                // are noted once; only the 1920 bytes are delivered.
                val trailer = len - 12 - pcmLength
                if (trailer > 0 && !pcmTrailerNoted) {
                    pcmTrailerNoted = true
                    note(
                        "PCM 包尾比头里声明的多 $trailer 字节" +
                            "（序号 ${rtp.sequence}，载荷 $len 字节），" +
                            "只放声明的 $pcmLength 字节",
                    )
                }
                pos += 12
                len = pcmLength
            } else {
                pcmWithoutHeader++
                if (pcmHeadersStripped > 0 && pcmWithoutHeader == 1L) {
                    note(
                        "有 PCM 包对不上 12 字节头的规则，" +
                            "这样的包原样放（序号 ${rtp.sequence}，$len 字节）",
                    )
                }
            }
        }

        if (payloadCodec == AudioCodec.PCM) {
            if (byteOrder.offer(array, pos, len)) note("PCM 字节序判断为${byteOrder.order.label}")

            // Assumes 16-bit samples: stereo gives 4-byte frames, so a 1922-byte payload leaves 2
            // bytes over and is noted once per connection.
            val frameBytes = stream.channels.coerceAtLeast(1) * 2
            if (len % frameBytes != 0 && !oddPcmNoted) {
                oddPcmNoted = true
                note(
                    "PCM 载荷 $len 字节不是整帧（${frameBytes} 字节）的倍数" +
                        "：播放时每包的尾巴会被丢掉，可能错位成噪声",
                )
            }
        }

        // 分路映射：包尾有路号就按包尾（逻辑路），否则按 SSRC（原路）。
        val mappedLane = AudioBus.lane(rtp.ssrc, trailerBus)
        trackLane(mappedLane, rtp.ssrc, rtp.sequence, trailerBus)

        packet.sequence = rtp.sequence
        packet.timestamp = rtp.timestamp
        packet.ssrc = rtp.ssrc
        packet.lane = mappedLane
        packet.payloadType = rtp.payloadType
        packet.bus = AudioBus.ofLane(mappedLane)
        packet.usage = AudioBus.usageOf(rtp.ssrc)
        packet.marker = rtp.marker
        packet.data = array
        packet.offset = pos
        packet.length = len
        packet.byteOrder = byteOrder.order
        packet.playable = playable
        packet.codec = payloadCodec
        packets++
        out.onPacket(packet)
    }

    /**
     * 按路统计：新路记一次，已有的路查 SSRC 里的路号是否变了、序号是否连续。
     */
    private fun trackLane(lane: Long, ssrc: Long, sequence: Int, trailerBus: Long) {
        // Keyed by the mapped lane, so packets with the same trailer bus stay one lane even if
        // their SSRC changes; only the first such change is noted.
        val stats = lanes[lane]
        if (stats == null) {
            // Beyond sixteen lanes, new lanes are only counted in untrackedPackets, without
            // sequence checks.
            if (lanes.size >= MAX_TRACKED_LANES) {
                untrackedPackets++
                return
            }
            lanes[lane] = LaneStats(sequence, AudioBus.keyOf(ssrc))
            if (trailerBus >= 0) {
                note("出现一路：${AudioBus.laneLabel(lane)}（包尾路号 $trailerBus；SSRC $ssrc，SSRC 里是${AudioBus.label(AudioBus.of(ssrc))}），按包尾分路")
            } else if (lanes.size > 1) {
                note("这条连接上出现了新的一路：${AudioBus.laneLabel(lane)}（SSRC $ssrc），各路分开计序号")
            }
            return
        }
        if (!stats.keyChangeNoted) {
            if (AudioBus.keyOf(ssrc) != stats.key) {
                stats.keyChangeNoted = true
                note("${AudioBus.laneLabel(lane)}里 SSRC 的路号变了：${AudioBus.label(AudioBus.ofLane(stats.key))} → ${AudioBus.label(AudioBus.of(ssrc))}（SSRC $ssrc），包尾路号没变，还算同一路")
            }
        }
        // Wrap is accepted: 65535 then 0 by masking, and 65000 then 0 by the second clause; 100
        // then 102 counts as one gap.
        if (!isNextSequence(stats.lastSequence, sequence)) {
            sequenceGaps++
            noteLimited("${AudioBus.laneLabel(lane)} RTP 序号跳变：${stats.lastSequence} → $sequence")
        }
        stats.lastSequence = sequence
        stats.packets++
    }

    /**
     * 带包尾路号的包：首包说明格式，PCM 的前几包记下头，头里声明的长度和实际对不上时记一次。
     */
    private fun onTrailerBus(payload: ByteArray, from: Int, length: Int) {
        trailerBusPackets++
        val dataLength = length - 16
        if (trailerBusPackets == 1L) {
            conclusion += "，载荷去掉 12 字节头和 4 字节包尾路号"
            note(
                "载荷前有 12 字节头（第 2 字节为 1、第 3 字节不为 0）、末尾 4 字节是这一路的路号（小端）：去掉头和包尾再放，按包尾路号分路，SSRC 里的路号不算（序号 ${rtp.sequence}，载荷 $length 字节）",
            )
        }
        if (payloadCodec == AudioCodec.PCM && trailerBusPackets <= HEADER_SAMPLES) {
            note("PCM 头（第 ${packets + 1} 包，序号 ${rtp.sequence}）：${toHex(payload.copyOfRange(from, from + 12))}")
        }
        val declaredField = PayloadHeader.declaredField(payload, from)
        // A declared length that differs from the actual data is noted once, and the actual length
        // is still used.
        if (declaredField != dataLength && !trailerLengthNoted) {
            trailerLengthNoted = true
            note("带包尾路号的包，头里声明 $declaredField 字节、实际数据 $dataLength 字节，按实际的放（序号 ${rtp.sequence}）")
        }
    }

    private var trailerLengthNoted = false

    /**
     * PCM 载荷的 12 字节头：首次说明格式，前几包和之后每隔若干包记下头。
     */
    private fun onPcmHeader(payload: ByteArray, from: Int) {
        pcmHeadersStripped++
        if (pcmHeadersStripped == 1L) {
            conclusion += "，PCM 载荷去掉 12 字节头"
            note("PCM 载荷前有 12 字节头（第 10～11 字节按大端是其后的数据长度，包尾可能多几个字节），去掉头再放、只放声明的长度；对不上的包原样放")
        }
        val packetNo = packets + 1
        // The first three headers are always logged; later ones only on packet numbers divisible
        // by 500, e.g. 500 and 1000. packetNo adds 1 because packets is incremented after this
        // call.
        if (pcmHeadersStripped > HEADER_SAMPLES && packetNo % HEADER_SAMPLE_EVERY != 0L) return
        note("PCM 头（第 $packetNo 包，序号 ${rtp.sequence}）：${toHex(payload.copyOfRange(from, from + 12))}")
    }

    /**
     * AAC 载荷的 12 字节头：首次说明格式。
     */
    private fun onAacHeader() {
        aacHeadersStripped++
        if (aacHeadersStripped == 1L) {
            conclusion += "，AAC 载荷去掉 12 字节头"
            note("AAC 载荷前有 12 字节头（第 10～11 字节按大端是其后 ADTS 帧的长度，包尾可能多几个字节），只把头后的 ADTS 帧送解码器；对不上的包原样送")
        }
    }

    // Plain frames are parsed in place. Sealed ones need a 16-byte IV plus at least 8 bytes,
    // decrypted into frameScratch, so rtp refers to that scratch until the next parse.
    private fun parseFrame(data: ByteArray, bodyAt: Int, bodyLength: Int, sealed: Boolean): Boolean {
        if (!sealed) return rtp.parse(data, bodyAt, bodyAt + bodyLength)
        if (bodyLength < 24) return false
        val plain = bodyLength - iv.size
        if (frameScratch.size < plain) frameScratch = ByteArray(grow(plain))
        System.arraycopy(data, bodyAt, iv, 0, iv.size)
        cipher.transform(iv, data, bodyAt + iv.size, plain, frameScratch, 0)
        return rtp.parse(frameScratch, 0, plain)
    }

    private fun keepHead(data: ByteArray, offset: Int, length: Int) {
        if (headLength == HEAD_BYTES) return
        // Copies only what still fits, so a 10-byte feed after 28 kept bytes adds 4.
        val n = minOf(HEAD_BYTES - headLength, length)
        System.arraycopy(data, offset, head, headLength, n)
        headLength += n
    }

    private fun note(message: String) = out.onNote(message)

    // One counter serves all limited notes: the first 20 pass, the 21st becomes a single notice,
    // and the rest are dropped.
    private fun noteLimited(message: String) {
        notes++
        if (notes <= MAX_NOTES) note(message)
        else if (notes == MAX_NOTES + 1) {
            note("拆包的诊断信息太多，后面的不再逐条记录（见结束时的汇总）")
        }
    }

    /** 从初始大小起翻倍，直到放得下 [needed] 字节。 */
    private fun grow(needed: Int): Int {
        var size = INITIAL_SCRATCH
        while (size < needed) size *= 2
        return size
    }

    companion object {
        /** [next] 是否紧接着 [previous]（含回绕到 0）。 */
        fun isNextSequence(previous: Int, next: Int): Boolean =
            next == ((previous + 1) and 0xFFFF) || (next == 0 && previous >= 64999)

        /** 最多分开统计的路数。 */
        const val MAX_TRACKED_LANES = 16

        /** 载荷头先记前几包，之后每隔这么多包记一次。 */
        private const val HEADER_SAMPLES = 3
        private const val HEADER_SAMPLE_EVERY = 500L

        private const val INITIAL_BUFFER = 16 * 1024
        private const val INITIAL_SCRATCH = 8 * 1024
        private const val MAX_NOTES = 20
        const val MAX_LANES = 4
        /** 试解时允许跳过的前导非 RTP 帧数。 */
        const val MAX_LEADING = 2

        /**
         * Three consecutive packets in one lane lock a trial; DETECT_LIMIT caps the bytes buffered
         * while detecting.
         */
        const val LOCK_PACKETS = 3
        const val DETECT_LIMIT = 256 * 1024

        const val HEAD_BYTES = 32
    }
}
