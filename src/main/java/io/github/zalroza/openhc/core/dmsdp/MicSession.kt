package io.github.zalroza.openhc.core.dmsdp

import io.github.zalroza.openhc.core.dmsdp.DmsdpSession.Outputs
import io.github.zalroza.openhc.core.dmsdp.audio.MicCodec
import io.github.zalroza.openhc.core.dmsdp.audio.MicEndReason
import io.github.zalroza.openhc.core.dmsdp.audio.MicEvent
import io.github.zalroza.openhc.core.dmsdp.audio.MicPacketizer
import io.github.zalroza.openhc.core.dmsdp.audio.MicParameters
import io.github.zalroza.openhc.core.dmsdp.audio.describeHeaders
import io.github.zalroza.openhc.core.dmsdp.audio.MicStreamListener
import io.github.zalroza.openhc.core.dmsdp.audio.MicSummary

import java.security.SecureRandom

/**
 * The microphone data service (`ServiceType == "2"`).
 *
 * The phone triggers a session with a `SET_PARAMETER` whose `msdp_trigger_method` is `OPTIONS`; this
 * side answers it and sends its own capability OPTIONS. The phone then sends `SETUP` with its client
 * ports, which is answered once the mic listener is open. Captured audio is packed into RTP packets
 * (PCM or AAC) on the mic channel until a `TEARDOWN`/`CLOSE` trigger, a `TEARDOWN`, or the connection
 * closing ends the session. A `SET_PARAMETER` carrying only `AudioParameter` changes the format of the
 * running session in place.
 */
internal class MicSession(
    private val config: DmsdpConfig.Mic,
    private val cipher: AesCtr,
    private val random: SecureRandom,
    private val listener: MicStreamListener,
    private val sendText: (ByteArray, Outputs) -> Unit,
    private val nextCSeq: () -> Int,
    private val phoneClockUs: (nowMillis: Long) -> Long?,
) {
    private enum class State { NEGOTIATING, SETTING_UP, LISTENING, STREAMING }

    /** State of one microphone session. */
    private inner class Stream(
        var parameters: MicParameters,
    ) {
        val packetizer = MicPacketizer(cipher, random)
        var state: State = State.NEGOTIATING
        var setupCSeq: String? = null
        var clientRtpPort = 0
        var clientRtcpPort: Int = -1
        var serverPort: Int = 0
        var connected = false
        var peerBytesNoted = false
        var oversizeNoted = false
        /** RTP timestamp origin, in 90 kHz ticks. */
        var timestampBase = 0L
        /** Samples since [timestampBase]; multiplied out so there is no per-buffer rounding drift. */
        var samples = 0L
        var totalMillis = 0L
        var dropped = 0L

        /** Current RTP timestamp in 90 kHz ticks. */
        val timestamp: Long get() = timestampBase + samples * RTP_CLOCK / parameters.sampleRate
    }

    private var listenerFailures = 0
    private val pendingOptions = HashSet<String>()
    private var current: Stream? = null
    private var out: Outputs? = null

    /**
     * Whether this service takes [message]. A response belongs here only if it answers a capability
     * OPTIONS this session sent; a request only if its `ServiceID` is the mic service's.
     */
    fun accepts(message: DmsdpMessage): Boolean = if (message.isResponse) {
        message.header(CSEQ)?.let(pendingOptions::contains) == true
    } else message.header(SERVICE_ID) == DmsdpConfig.MIC_SERVICE_ID

    fun onMessage(message: DmsdpMessage, nowMillis: Long, out: Outputs) {
        val previous = this.out
        this.out = out
        try {
            if (message.isResponse) onResponse(message) else onRequest(message)
        } finally {
            this.out = previous
        }
    }

    /**
     * The mic listener is open on [port]: the pending SETUP is answered with it, or the transport is
     * closed again when no SETUP is waiting for it.
     */
    fun listenerReady(port: Int, out: Outputs) {
        val previous = this.out
        this.out = out
        try {
            val stream = current
            if (stream == null || stream.state != State.SETTING_UP) {
                note(stream?.parameters, "麦克风端口开好时已经没有等它的 SETUP，关掉")
                out.add(DmsdpAction.CloseMicTransport)
                return
            }
            stream.serverPort = port
            stream.state = State.LISTENING
            sendText(setupReply(stream, port), out)
            emit(MicEvent.SetupAnswered(stream.parameters, port))
        } finally {
            this.out = previous
        }
    }

    fun listenerFailed(reason: String, out: Outputs) {
        val previous = this.out
        this.out = out
        try {
            val stream = current ?: return
            note(stream.parameters, "开不了麦克风数据端口，没回 SETUP：$reason")
            end(stream, MicEndReason.LISTEN_FAILED)
        } finally {
            this.out = previous
        }
    }

    fun onConnected(nowMillis: Long, out: Outputs) {
        val previous = this.out
        this.out = out
        try {
            val stream = current
            if (stream == null) {
                note(null, "没有麦克风会话时手机连上了麦克风数据端口，忽略")
                return
            }
            if (stream.state != State.LISTENING) {
                note(stream.parameters, "手机在回 200 之前就连上了麦克风数据端口")
            }
            stream.state = State.STREAMING
            stream.connected = true
            // Microseconds to 90 kHz RTP ticks, from the phone's clock when it gives one, else ours.
            val phoneNowUs = phoneClockUs(nowMillis)
            stream.timestampBase = (phoneNowUs ?: nowMillis * 1000) * 9 / 100
            stream.samples = 0
            out.event(DmsdpEvent.MicSessionEstablished(stream.parameters.dataSessionId))
            emit(MicEvent.Started(stream.parameters))
        } finally {
            this.out = previous
        }
    }

    fun feed(length: Int, out: Outputs) {
        val previous = this.out
        this.out = out
        try {
            val stream = current ?: return
            if (!stream.peerBytesNoted) {
                stream.peerBytesNoted = true
                note(stream.parameters, "手机在麦克风连接上发来 $length")
            }
        } finally {
            this.out = previous
        }
    }

    fun onClosed(out: Outputs) {
        val previous = this.out
        this.out = out
        try {
            val stream = current ?: return
            if (stream.connected) end(stream, MicEndReason.PEER_CLOSED)
        } finally {
            this.out = previous
        }
    }

    /**
     * Packs captured audio into RTP packets on the mic channel. PCM goes in whole frames, at most 4096
     * bytes per packet; AAC goes one access unit per packet. Audio before the phone is connected, and AAC
     * units that do not fit one packet, are counted as dropped.
     */
    fun sendAudio(data: ByteArray, offset: Int, length: Int, out: Outputs) {
        val previous = this.out
        this.out = out
        try {
            val stream = current ?: return
            if (!stream.connected) {
                stream.dropped += 1
                return
            }
            val parameters = stream.parameters
            when (parameters.codec) {
                MicCodec.PCM -> {
                    val frameBytes = parameters.frameBytes
                    val whole = length - length % frameBytes
                    val maxSlice = MicPacketizer.MAX_PCM_BUFFER - MicPacketizer.MAX_PCM_BUFFER % frameBytes
                    var position = 0
                    while (position < whole) {
                        val slice = minOf(maxSlice, whole - position)
                        for (frame in stream.packetizer.pcm(data, offset + position, slice, stream.timestamp)) {
                            out.send(DmsdpChannel.MIC, frame)
                        }
                        advance(stream, slice / frameBytes)
                        position += slice
                    }
                }
                MicCodec.AAC -> {
                    if (length !in 1..MicPacketizer.MAX_AAC_FRAME) {
                        stream.dropped += 1
                        if (!stream.oversizeNoted) {
                            stream.oversizeNoted = true
                            note(parameters, "$length 字节放不进一个包，丢掉（之后同类不再记）")
                        }
                        return
                    }
                    out.send(DmsdpChannel.MIC, stream.packetizer.aac(data, offset, length, stream.timestamp))
                    advance(stream, AAC_FRAME_SAMPLES)
                }
            }
        } finally {
            this.out = previous
        }
    }

    fun close(out: Outputs) {
        val previous = this.out
        this.out = out
        try {
            current?.let { end(it, MicEndReason.SESSION_CLOSED) }
            pendingOptions.clear()
        } finally {
            this.out = previous
        }
    }

    // ---- trigger flow --------------------------------------------------------------------------

    private fun onRequest(message: DmsdpMessage) {
        when (message.method) {
            SETUP -> onSetup(message)
            SET_PARAMETER -> {
                val trigger = triggerMethod(message)
                when {
                    trigger.equals(TRIGGER_OPTIONS, ignoreCase = true) -> onTriggerOptions(message)
                    trigger.equals(TRIGGER_TEARDOWN, ignoreCase = true) ||
                        trigger.equals(TRIGGER_CLOSE, ignoreCase = true) -> onTeardown(message)
                    trigger != null ->
                        unhandled(message, "手机触发了没实现的麦克风操作「${trigger.take(32)}」，没有应答")
                    // A SET_PARAMETER without a trigger but with `AudioParameter` changes the format.
                    message.header(AUDIO_PARAMETER) != null -> onAudioParameter(message)
                    else -> unhandled(message, "麦克风服务的 SET_PARAMETER 没有触发字段，没有应答")
                }
            }
            TEARDOWN -> onTeardown(message)
            else -> unhandled(message, "麦克风服务的 ${message.method} 请求没有实现，没有应答")
        }
    }

    /**
     * Answers the phone's `OPTIONS` trigger and starts a session for it, sending the capability OPTIONS.
     * Only the simple flow is supported; other flows, and parameters that cannot be parsed, get no answer.
     */
    private fun onTriggerOptions(message: DmsdpMessage) {
        val cseq = validCSeq(message) ?: return
        val sessionId = validSessionId(message) ?: return
        val simple = message.header(SIMPLE)
        if (simple != "1") {
            note(null, "手机要求非 simple 的麦克风流程（Simple=${simple?.take(8)}），没有实现，没有应答")
            return
        }
        reply(sessionId, cseq)

        val existing = current
        if (existing != null && existing.parameters.dataSessionId == sessionId) {
            // A repeated trigger for the same session re-sends the capability OPTIONS while still
            // negotiating; later it is only acknowledged.
            if (existing.state == State.NEGOTIATING) {
                note(existing.parameters, "手机重复触发同一个麦克风会话，已回 200，重发能力协商")
                sendOptions(existing)
            } else {
                note(existing.parameters, "手机重复触发同一个麦克风会话，已回 200")
            }
            return
        }
        existing?.let { end(it, MicEndReason.REPLACED) }

        val parameters = parse(sessionId, message.header(PARA_AUDIO)) ?: return
        val stream = Stream(parameters)
        current = stream
        emit(MicEvent.Requested(parameters))
        sendOptions(stream)
    }

    private fun sendOptions(stream: Stream) {
        val out = this.out ?: return
        val cseq = nextCSeq()
        pendingOptions.add(cseq.toString())
        sendText(optionsMessage(stream.parameters.dataSessionId, cseq, stream.parameters.codec), out)
    }

    /**
     * The transport `SETUP` for the current session. Its `Transport` header names the client ports
     * `(RTP, RTCP)`; the answer waits until the mic listener is open. A SETUP for another session, or
     * without usable client ports, is not answered.
     */
    private fun onSetup(message: DmsdpMessage) {
        val cseq = validCSeq(message) ?: return
        val sessionId = validSessionId(message) ?: return
        val stream = current
        if (stream == null || stream.parameters.dataSessionId != sessionId) {
            note(stream?.parameters, "手机 SETUP 的数据会话 $sessionId 不是当前的麦克风会话，没有应答")
            return
        }
        val ports = clientPorts(message.header(TRANSPORT))
        if (ports == null) {
            note(stream.parameters, "手机的麦克风 SETUP 没有可用的 client_port，没有应答")
            return
        }
        stream.setupCSeq = cseq
        stream.clientRtpPort = ports.first
        stream.clientRtcpPort = ports.second
        pendingOptions.clear()
        when (stream.state) {
            State.NEGOTIATING -> {
                stream.state = State.SETTING_UP
                emit(MicEvent.SetupReceived(stream.parameters, ports.first, message.headers))
                val out = this.out ?: return
                out.add(DmsdpAction.OpenMicListener)
            }
            // A repeated SETUP while the listener is still opening is answered once the port is up.
            State.SETTING_UP -> note(stream.parameters, "手机重复发麦克风 SETUP，端口还在开")
            State.LISTENING, State.STREAMING -> {
                note(stream.parameters, "手机重复发麦克风 SETUP，按已开的端口 ${stream.serverPort}")
                val out = this.out ?: return
                sendText(setupReply(stream, stream.serverPort), out)
            }
        }
    }

    /**
     * `TEARDOWN` (or a teardown trigger). Always answered; only a matching session identifier ends the
     * current stream.
     */
    private fun onTeardown(message: DmsdpMessage) {
        val cseq = validCSeq(message) ?: return
        val sessionId = validSessionId(message) ?: return
        reply(sessionId, cseq)
        val stream = current
        if (stream == null || stream.parameters.dataSessionId != sessionId) {
            note(null, "手机拆除的麦克风会话 $sessionId 不是当前的，已回 200")
            return
        }
        end(stream, MicEndReason.PEER_TEARDOWN)
    }

    /**
     * A re-sent `AudioParameter` for the mic service. A differing format is taken over in place, with the
     * RTP timestamp carried on from where it stands.
     */
    private fun onAudioParameter(message: DmsdpMessage) {
        val cseq = validCSeq(message) ?: return
        val stream = current
        // An unusable id is answered against the session held, else "0".
        val sessionId = message.header(DATA_SESSION_ID)?.takeIf(SESSION_ID::matches)
            ?: stream?.parameters?.dataSessionId ?: "0"
        reply(sessionId, cseq)
        if (stream == null || stream.parameters.dataSessionId != sessionId) {
            note(null, "手机给不是当前的麦克风会话设参，已回 200")
            return
        }
        val parameters = parse(sessionId, message.header(AUDIO_PARAMETER)) ?: return
        if (parameters.sameFormat(stream.parameters)) {
            note(stream.parameters, "手机重发了相同的麦克风参数，已回 200")
            return
        }
        stream.timestampBase = stream.timestamp
        stream.samples = 0
        stream.parameters = parameters
        emit(MicEvent.ParametersChanged(parameters))
    }

    private fun onResponse(message: DmsdpMessage) {
        val cseq = message.header(CSEQ) ?: return
        pendingOptions.remove(cseq)
        // The answer to the capability OPTIONS is only noted.
        note(current?.parameters, "手机应答了麦克风能力协商：${message.startLine}${describeHeaders(message.headers)}")
    }

    // ---- helpers -------------------------------------------------------------------------------

    private fun reply(sessionId: String, cseq: String) {
        sendText(replyMessage(sessionId, cseq), out ?: return)
    }

    private fun setupReply(stream: Stream, serverPort: Int): ByteArray = setupReplyMessage(
        stream.parameters.dataSessionId,
        checkNotNull(stream.setupCSeq),
        stream.clientRtpPort,
        stream.clientRtcpPort,
        serverPort,
    )

    private fun advance(stream: Stream, samples: Int) {
        stream.samples += samples
        stream.totalMillis += samples.toLong() * 1000 / stream.parameters.sampleRate
    }

    private fun end(stream: Stream, reason: MicEndReason) {
        if (current === stream) current = null
        pendingOptions.clear()
        if (reason != MicEndReason.SESSION_CLOSED) out?.add(DmsdpAction.CloseMicTransport)
        out?.event(DmsdpEvent.MicSessionTornDown(stream.parameters.dataSessionId, reason.label))
        emit(MicEvent.Stopped(stream.parameters, reason, MicSummary(
            dataSessionId = stream.parameters.dataSessionId,
            serverPort = stream.serverPort,
            connected = stream.connected,
            packets = stream.packetizer.packets,
            bytes = stream.packetizer.bytes,
            audioMillis = stream.totalMillis,
            dropped = stream.dropped,
        )))
    }

    /** Parses the phone's mic parameters, noting when they are not supported. */
    private fun parse(sessionId: String, encoded: String?): MicParameters? =
        MicSession.parseParameters(sessionId, encoded.orEmpty()).also {
            if (it == null) note(null, "手机要的麦克风参数不支持（${encoded?.take(MAX_PARAMETER_CHARS)}），只支持 16 位单/双声道")
        }

    /** Runs [block] with [out] as the outputs being filled. */
    private fun using(out: Outputs, block: () -> Unit) {
        val previous = this.out
        this.out = out
        try {
            block()
        } finally {
            this.out = previous
        }
    }

    private fun validCSeq(message: DmsdpMessage): String? {
        val cseq = message.header(CSEQ)
        if (cseq == null || cseq.length > MAX_CSEQ_DIGITS || !cseq.isAsciiDecimal()) {
            note(null, "麦克风会话消息缺少有效的 CSeq，没有应答")
            return null
        }
        return cseq
    }

    private fun validSessionId(message: DmsdpMessage): String? {
        val sessionId = message.header(DATA_SESSION_ID)
        if (sessionId == null || !SESSION_ID.matches(sessionId)) {
            note(null, "麦克风会话消息缺少有效的 DataSessionID，没有应答")
            return null
        }
        return sessionId
    }

    private fun unhandled(message: DmsdpMessage, why: String) {
        out?.event(DmsdpEvent.UnhandledControlMessage(message))
        note(current?.parameters, "$why${message.startLine}${describeHeaders(message.headers)}")
    }

    private fun note(parameters: MicParameters?, message: String) {
        emit(MicEvent.Note(parameters, message))
    }

    private fun emit(event: MicEvent) {
        try {
            listener.onMicEvent(event)
        } catch (e: Exception) {
            // A throwing listener must not break the session; only the first few failures are reported.
            listenerFailures++
            if (listenerFailures > MAX_LISTENER_FAILURE_NOTES) return
            out?.event(DmsdpEvent.AudioNote("${e.javaClass.simpleName}${e.message}"))
        }
    }

    companion object {
        // ServiceType of the mic data service.
        const val DATA_SERVICE_TYPE = "2"

        const val DATA_SESSION_ID = "DataSessionID"

        const val SERVICE_ID = "ServiceID"

        const val SERVICE_TYPE = "ServiceType"

        const val STATUS_OK = "DMSDP/1.0 200 OK"

        /** The field naming the triggered sub-operation, read from the body or else from the header. */
        private const val TRIGGER_FIELD = "msdp_trigger_method"

        // Header names.
        const val CSEQ = "CSeq"
        const val TRANSPORT = "Transport"
        const val PARA_AUDIO = "ParaAudio"
        const val AUDIO_PARAMETER = "AudioParameter"
        const val SIMPLE = "Simple"

        const val TRIGGER_OPTIONS = "OPTIONS"

        const val SETUP = "SETUP"

        const val SET_PARAMETER = "SET_PARAMETER"

        const val TEARDOWN = "TEARDOWN"

        const val TRIGGER_TEARDOWN = "TEARDOWN"
        const val TRIGGER_CLOSE = "CLOSE"

        /** Samples per AAC access unit. */
        const val AAC_FRAME_SAMPLES = 1024

        /** RTP clock rate of the mic stream. */
        const val RTP_CLOCK = 90_000L

        /** Used when the phone names no sample rate. */
        private const val DEFAULT_SAMPLE_RATE = 48_000

        /** Used when the phone names no channel count. */
        private const val DEFAULT_CHANNELS = 2

        /** Used when the phone names no sample format. */
        private const val DEFAULT_BITS = 16

        /** Formats up to this many bits per second are sent as PCM, larger ones as AAC. */
        private const val PCM_BITRATE_LIMIT = 520_000

        /** Bounds the phone-chosen parameter text kept in parameters and notes. */
        private const val MAX_PARAMETER_CHARS = 200

        /** Longest CSeq accepted, in digits. */
        private const val MAX_CSEQ_DIGITS = 9

        private const val MAX_LISTENER_FAILURE_NOTES = 3

        private val SESSION_ID = Regex("-?[0-9]{1,19}")

        fun replyMessage(sessionId: String, cseq: String): ByteArray = DmsdpMessage.encode(
            STATUS_OK,
            listOf(
                SERVICE_ID to DmsdpConfig.MIC_SERVICE_ID,
                SERVICE_TYPE to DATA_SERVICE_TYPE,
                DATA_SESSION_ID to sessionId,
                CSEQ to cseq,
            ),
        )

        fun optionsMessage(sessionId: String, cseq: Int, codec: MicCodec): ByteArray = DmsdpMessage.encode(
            "OPTIONS * DMSDP/1.0",
            listOf(
                SERVICE_ID to DmsdpConfig.MIC_SERVICE_ID,
                SERVICE_TYPE to DATA_SERVICE_TYPE,
                DATA_SESSION_ID to sessionId,
                CSEQ to cseq.toString(),
                "CryptoVer" to "1",
                "CryptoAbility" to "222",
                "CryptoAlg" to "aes128-ctr",
                "Fillp" to "0",
                "TCP" to "1",
                "Codec" to codec.compressedFlag.toString(),
                SIMPLE to "1",
            ),
        )

        fun setupReplyMessage(
            sessionId: String,
            cseq: String,
            clientRtp: Int,
            clientRtcp: Int,
            serverPort: Int,
        ): ByteArray = DmsdpMessage.encode(
            STATUS_OK,
            listOf(
                SERVICE_ID to DmsdpConfig.MIC_SERVICE_ID,
                SERVICE_TYPE to DATA_SERVICE_TYPE,
                DATA_SESSION_ID to sessionId,
                CSEQ to cseq,
                TRANSPORT to "RTP/AVP/UDP;unicast;client_port=$clientRtp-$clientRtcp;server_port=$serverPort--1",
            ),
        )

        /** The trigger method from a `msdp_trigger_method: value` body line, else from that header. */
        fun triggerMethod(message: DmsdpMessage): String? {
            if (message.bodySize > 0) {
                for (line in String(message.body, Charsets.ISO_8859_1).split('\n')) {
                    val colon = line.indexOf(':')
                    if (colon > 0 && line.substring(0, colon).trim().equals(TRIGGER_FIELD, ignoreCase = true)) {
                        return line.substring(colon + 1).trim()
                    }
                }
            }
            return message.header(TRIGGER_FIELD)
        }

        /** The `client_port=RTP-RTCP` pair of a `Transport` header; RTCP is -1 when absent. */
        fun clientPorts(transport: String?): Pair<Int, Int>? {
            if (transport == null) return null
            val entry = transport.split(';').map { it.trim() }
                .firstOrNull { it.startsWith("client_port=", ignoreCase = true) } ?: return null
            val range = entry.substringAfter('=')
            val dash = range.indexOf('-', 1)
            val rtpText = if (dash < 0) range else range.substring(0, dash)
            val rtp = rtpText.takeIf { it.length in 1..5 && it.isAsciiDecimal() }
                ?.toInt()?.takeIf { it in 1..65535 } ?: return null
            if (dash < 0) return rtp to -1
            var rtcpText = range.substring(dash + 1)
            val negative = rtcpText.startsWith('-')
            if (negative) rtcpText = rtcpText.substring(1)
            if (rtcpText.length !in 1..5 || !rtcpText.isAsciiDecimal()) return null
            val rtcp = rtcpText.toInt()
            return rtp to if (negative) -rtcp else rtcp
        }

        /** Parses `key=value` pairs separated by `;` or `,`; only 16-bit mono or stereo at 8-48 kHz. */
        fun parseParameters(sessionId: String, text: String): MicParameters? {
            val fields = HashMap<String, String>()
            for (part in text.split(';', ',')) {
                val eq = part.indexOf('=')
                if (eq > 0) {
                    fields[part.substring(0, eq).trim().lowercase()] = part.substring(eq + 1).trim()
                }
            }

            fun number(key: String): Int? =
                fields[key]?.takeIf { it.length in 1..6 && it.isAsciiDecimal() }?.toInt()

            val sampleRate = number("samplerate") ?: DEFAULT_SAMPLE_RATE
            val channels = number("channelnum") ?: DEFAULT_CHANNELS
            val bits = number("format") ?: DEFAULT_BITS
            if (sampleRate !in 8000..48000 || channels !in 1..2 || bits != 16) return null
            val codec = when {
                "codec" in fields -> MicCodec.fromPara(number("codec") ?: return null) ?: return null
                sampleRate.toLong() * channels * bits <= PCM_BITRATE_LIMIT -> MicCodec.PCM
                else -> MicCodec.AAC
            }
            return MicParameters(sessionId, sampleRate, channels, bits, codec, text.take(MAX_PARAMETER_CHARS))
        }
    }
}
