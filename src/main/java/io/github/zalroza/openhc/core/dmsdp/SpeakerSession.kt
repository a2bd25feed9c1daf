/*
 * Serves the speaker side of a data-session protocol: phone requests that arrive through onMessage
 * are checked and answered with 200, and each starts at most one current Stream. Listeners are
 * then opened for that Stream, and once listenersReady supplies a port a SETUP is sent and held in
 * setups by CSeq until onSetupAnswer claims it. Data-port bytes flow feed → Link →
 * AudioDepacketizer → Link.onPacket → router and listener, while control-connection audio takes
 * ControlChannelAudio → emitControlPcm. Each entry that takes an Outputs wraps its work in
 * using(out), so helpers reach the caller's Outputs only through the out field during that call.
 * The codec plan, peer and TCP-to-UDP fallback state outlive single data sessions.
 */
package io.github.zalroza.openhc.core.dmsdp

import io.github.zalroza.openhc.core.common.toHex
import io.github.zalroza.openhc.core.dmsdp.audio.AudioCodec
import io.github.zalroza.openhc.core.dmsdp.audio.AudioDepacketizer
import io.github.zalroza.openhc.core.dmsdp.audio.AudioEndReason
import io.github.zalroza.openhc.core.dmsdp.audio.AudioEvent
import io.github.zalroza.openhc.core.dmsdp.audio.AudioFraming
import io.github.zalroza.openhc.core.dmsdp.audio.AudioPacket
import io.github.zalroza.openhc.core.dmsdp.audio.AudioRoute
import io.github.zalroza.openhc.core.dmsdp.audio.AudioRouter
import io.github.zalroza.openhc.core.dmsdp.audio.AudioStreamInfo
import io.github.zalroza.openhc.core.dmsdp.audio.AudioStreamListener
import io.github.zalroza.openhc.core.dmsdp.audio.AudioSummary
import io.github.zalroza.openhc.core.dmsdp.audio.AudioTransport
import io.github.zalroza.openhc.core.dmsdp.audio.CarAudioFocus
import io.github.zalroza.openhc.core.dmsdp.audio.ControlChannelAudio
import io.github.zalroza.openhc.core.dmsdp.audio.PcmByteOrder
import io.github.zalroza.openhc.core.dmsdp.audio.PcmCheck
import io.github.zalroza.openhc.core.dmsdp.audio.PcmVerdict
import io.github.zalroza.openhc.core.dmsdp.audio.PhoneAudioFocus
import io.github.zalroza.openhc.core.dmsdp.audio.PhoneRef
import io.github.zalroza.openhc.core.dmsdp.audio.PhoneStateMessages
import io.github.zalroza.openhc.core.dmsdp.audio.SpeakerPlan

/**
 * DMSDP 扬声器服务：处理手机的数据会话请求（OPTIONS / TEARDOWN / 音频参数），
 * 向手机发 SETUP，把数据端口或控制连接上送来的声音交给 [AudioStreamListener]，
 * 并把过程报成 [AudioEvent]。
 *
 * 同一时刻只持有一个数据会话：手机触发新的数据会话时结束旧的。
 */
internal class SpeakerSession(
    private val speaker: DmsdpConfig.Speaker,
    private val cipher: AesCtr,
    private val listener: AudioStreamListener,
    /** 发出文字消息（应答与 SETUP）。 */
    private val sendText: (text: ByteArray, out: DmsdpSession.Outputs) -> Unit,
    /** 下一个 CSeq（SETUP 用）。 */
    private val nextCSeq: () -> Int,
) {

    /**
     * Outputs of the call in progress, set only by using; between calls it is null, so helpers
     * writing through out?. do nothing there.
     */
    private var out: DmsdpSession.Outputs? = null
    /**
     * The single data session held; a new OPTIONS with another session ID replaces it, and end
     * clears it.
     */
    private var current: Stream? = null
    /**
     * Pending SETUPs keyed by CSeq as decimal text, so a response's CSeq header is looked up
     * directly; a resent SETUP leaves one stream under several keys.
     */
    private val setups = HashMap<String, Stream>()
    /**
     * Once set it is never cleared here: with TCP configured, transport() returns UDP for every
     * later data session.
     */
    private var udpFallback = false
    /**
     * First phone reported by onPeerDevice; later reports do not replace it.
     */
    private var peer: PhoneRef? = null
    /**
     * Filled lazily by plan() and then fixed, so a peer reported afterwards no longer changes the
     * codec.
     */
    private var plan: SpeakerPlan? = null
    /**
     * Created together with plan; until then every check?. call is skipped.
     */
    private var check: PcmCheck? = null
    /**
     * Sessions that ended with SETUP accepted but no data connection after
     * ACCEPTED_NO_CONNECT_MILLIS; end compares it with ACCEPTED_NO_CONNECT_SESSIONS and never
     * resets it.
     */
    private var answeredNoConnect = 0
    /**
     * One counter shared by every listener callback; it keeps counting, but only the first
     * MAX_LISTENER_FAILURE_NOTES failures produce an AudioNote.
     */
    private var listenerFailures = 0
    /**
     * One router shared by the data-connection and control-connection paths, so focus and bus
     * state from either affects both.
     */
    private val router = AudioRouter(speaker.multiBus)

    /** 应答按 CSeq 认领 SETUP；请求按服务 ID 认领。 */
    fun accepts(message: DmsdpMessage): Boolean {
        // A response is claimed only while its CSeq is still pending, so a second answer to the
        // same CSeq, or one after end dropped the stream, is refused.
        if (message.isResponse) {
            val cseq = message.header(CSEQ)
            return cseq != null && setups.containsKey(cseq)
        }
        // Exact match with the service ID that replies and SETUP also carry.
        return message.header(SERVICE_ID) == "speaker1"
    }

    fun onMessage(message: DmsdpMessage, nowMillis: Long, out: DmsdpSession.Outputs) = using(out) {
        if (message.isResponse) onSetupAnswer(message, nowMillis)
        else onRequest(message, nowMillis)
    }

    /** 记下对端手机（编码方案与传输方式按它定）。 */
    fun onPeerDevice(deviceId: String, name: String?, version: String? = null) {
        // Only the first device sticks; name and version are cut to MAX_NAME_CHARS and
        // MAX_VERSION_CHARS.
        if (peer == null)
            peer = PhoneRef(PhoneRef.keyOf(deviceId), name?.take(MAX_NAME_CHARS),
                version?.take(MAX_VERSION_CHARS))
    }

    /** 报给手机的音频 profile，按编码方案定。 */
    fun declaredProfile(): String {
        // Calling this fixes the plan and creates check if not done yet, so a peer reported after
        // this call does not change the declared profile.
        val plan = plan()
        return DmsdpConfig.audioProfile(plan.codec, plan.multiBus)
    }

    /** 手机音频焦点记录。 */
    fun onFocusRecord(type: Int, data: ByteArray, nowMillis: Long, out: DmsdpSession.Outputs) = using(out) {
        val focus = PhoneAudioFocus.parse(type, data)
        emit(AudioEvent.PhoneFocus(focus))
        // The router returns a text only when the focus changes something worth noting; only
        // REQUEST actions reach the PCM check, with their time.
        router.onFocus(focus)?.let { note(current?.info, it) }
        if (focus.action == PhoneAudioFocus.Action.REQUEST) check?.onFocusRequest(focus.focusType, nowMillis)
    }

    /** 手机通话（type 504）/语音助手状态。 */
    fun onPhoneState(module: Long, type: Int, data: ByteArray, out: DmsdpSession.Outputs) = using(out) {
        val status = PhoneStateMessages.parse(type, data)
        // A null parse means the payload did not fit; TYPE_CALL_STATE is labelled call state and
        // every other type voice assistant.
        if (status == null)
            note(current?.info, "手机的${if (type == PhoneStateMessages.TYPE_CALL_STATE) "通话" else "语音助手"}状态消息（module $module / type $type，${data.size} 字节）格式不对，忽略")
        else emit(if (type == PhoneStateMessages.TYPE_CALL_STATE) AudioEvent.PhoneCallState(status, module)
        else AudioEvent.PhoneVoiceState(status, module))
    }

    /** 我们发出的焦点通知。 */
    fun onCarFocusSent(change: CarAudioFocus, out: DmsdpSession.Outputs) = using(out) {
        emit(AudioEvent.CarFocusSent(change))
    }

    /** 音频监听就绪：还没发过 SETUP 就记下端口并发 SETUP。 */
    fun listenersReady(port: Int, nowMillis: Long, out: DmsdpSession.Outputs) = using(out) {
        // Listeners are opened after OPTIONS; if the stream ended meanwhile, nothing waits for the
        // port and the transport is closed.
        val stream = current
        if (stream == null) {
            // 没有数据会话在等端口：关掉监听。
            note(null, "音频端口开好时已经没有等它的数据会话，关掉")
            out.add(DmsdpAction.CloseAudioTransport)
        } else if (stream.port == 0) {
            stream.port = port
            sendSetup(stream, nowMillis)
        }
    }

    /** 音频监听起不来：报告并结束当前数据会话。 */
    fun listenersFailed(reason: String, out: DmsdpSession.Outputs) = using(out) {
        // A null time makes end skip the accepted-but-no-connect count; LISTEN_FAILED still makes
        // end queue CloseAudioTransport.
        current?.let { emit(AudioEvent.ListenFailed(it.info, reason)); end(it, AudioEndReason.LISTEN_FAILED, null) }
    }

    /** 手机连上数据端口：开拆包链。 */
    fun onConnected(nowMillis: Long, out: DmsdpSession.Outputs) = using(out) {
        val stream = current
        if (stream == null) note(null, "没有数据会话时手机连上了数据端口，忽略")
        else {
            // A reconnect on the same stream finishes the old Link so its depacketizer flushes
            // before a fresh one starts counting.
            stream.data?.finish()   // 先收掉旧连接
            stream.data = Link(stream)
            // Latency is measured from the latest SETUP; setupAtMillis is -1 when none went out,
            // which gives null.
            emit(AudioEvent.PeerConnected(stream.info, if (stream.setupAtMillis >= 0) nowMillis - stream.setupAtMillis else null))
        }
    }

    fun feed(data: ByteArray, offset: Int, length: Int, out: DmsdpSession.Outputs) = using(out) {
        val stream = current
        val link = stream?.data
        // Only finished stops delivery: a broken link still passes raw bytes to onAudioRawData,
        // and only Link.feed then declines to parse.
        if (stream != null && link != null && !link.finished) {
            // 回调异常只记前几次，不外传。
            try {
                listener.onAudioRawData(stream.info, data, offset, length)
            } catch (e: Exception) {
                if (++listenerFailures <= MAX_LISTENER_FAILURE_NOTES)
                    out.event(DmsdpEvent.AudioNote("音频回调 onAudioRawData 抛出异常：${e::class.java.simpleName}：${e.message}"))
            }
            link.feed(data, offset, length)
        }
    }

    /** 手机关了数据连接：收尾拆包链。 */
    fun onClosed(out: DmsdpSession.Outputs) = using(out) {
        val stream = current
        val link = stream?.data
        // finished makes this report once; the byte total is what the depacketizer counted on this
        // link.
        if (stream != null && link != null && !link.finished) {
            link.finish()
            emit(AudioEvent.PeerClosed(stream.info, link.depacketizer.bytes))
        }
    }

    /**
     * 手机经控制连接送来的声音：交给 [ControlChannelAudio] 拆组，每组交给回调；
     * 用上了就检查是否该让之后的数据会话改用 UDP。
     */
    fun onControlAudio(payload: ByteArray, nowMillis: Long, out: DmsdpSession.Outputs): Boolean {
        // used is set inside using and returned after out is restored; it is whatever
        // ControlChannelAudio.feed reports for this payload.
        var used = false
        using(out) {
            used = controlAudio.feed(payload) { group -> emitControlPcm(group) }
            if (used) checkControlInstead(nowMillis)
        }
        return used
    }

    /**
     * 手机应答了 TCP 方式的 SETUP，过了 [ACCEPTED_NO_CONNECT_MILLIS] 仍没连数据端口、
     * 声音却从控制连接送来：之后的数据会话改用 UDP。
     */
    private fun checkControlInstead(nowMillis: Long) {
        val stream = current ?: return
        // Example: SETUP answered 200 at 10_000 over TCP with no data link; control audio at
        // 14_000 is 4_000 short and returns, while audio at 15_000 triggers the fallback.
        if (udpFallback || speaker.transport != AudioTransport.TCP
            || stream.info.transport != AudioTransport.TCP || stream.data != null
            || stream.acceptedAtMillis < 0 || nowMillis - stream.acceptedAtMillis < ACCEPTED_NO_CONNECT_MILLIS
        ) return
        // Unlike end, this switches at once without counting sessions; the current stream keeps
        // TCP and only later OPTIONS pick UDP.
        udpFallback = true
        note(stream.info, "手机应答了 SETUP，${(nowMillis - stream.acceptedAtMillis) / 1000} " +
                "秒都没连数据端口，声音一直从控制连接送：之后的数据会话改用 UDP")
        emit(AudioEvent.TransportFallback(peer, "应答了 TCP 方式的 SETUP、却不连数据端口，把声音改从控制连接送"))
    }

    /** 控制连接上一路声音的状态（组数、上次通知的路由与 ssrc）。 */
    private class ControlStream(val info: AudioStreamInfo, val packet: AudioPacket) {
        var groups = 0L
        /**
         * The route and ssrc last reported for this key; a change in either yields another
         * StreamRouted event.
         */
        var lastRoute: AudioRoute? = null
        var lastSsrc = -1L
    }

    /**
     * Its groups counter spans all control keys, so FirstPacket and the first-group diagnostics
     * fire once per SpeakerSession, not once per key.
     */
    private val controlAudio = ControlChannelAudio()
    /**
     * add returns false for a service already seen, so each unknown service is noted once.
     */
    private val controlServicesNoted = HashSet<Int>(2)
    /**
     * Built once from the current session's rate and channels, or 48000 Hz stereo if none, then
     * reused for every control key even after the data session changes.
     */
    private var controlInfo: AudioStreamInfo? = null
    /** 控制连接声音按路记状态，最多 4 路（满了丢最早的）。 */
    private val controlStreams = LinkedHashMap<Long, ControlStream>()

    /** 一组控制连接声音 → 路由、诊断、交给回调。 */
    private fun emitControlPcm(group: ControlChannelAudio.Group) {
        // A new key with four stored evicts the oldest inserted one; a fifth key drops the first,
        // and a returning key starts again with groups at 0.
        val stream = controlStreams.getOrPut(group.stream) {
            if (controlStreams.size >= 4) controlStreams.remove(controlStreams.keys.first())
            val info = controlInfo ?: AudioStreamInfo("control",
                current?.info?.sampleRate ?: CONTROL_SAMPLE_RATE,
                current?.info?.channels ?: CONTROL_CHANNELS,
                PCM_BITS, null, AudioCodec.PCM, AudioTransport.TCP, "经控制连接").also {
                controlInfo = it
                note(it, "手机经控制连接送声音（没走音频数据连接），按 ${it.sampleRate}Hz / ${it.channels} 声道 / " +
                        "16 位小端 PCM 放")
            }
            ControlStream(info, AudioPacket(info))
        }.also { it.groups++ }
        val info = stream.info
        val packet = stream.packet
        if (group.service !in KNOWN_CONTROL_SERVICES && controlServicesNoted.add(group.service))
            note(info, "控制连接上来了服务类型 ${group.service} 的声音（含义未确定），按组头里的用途分路")
        packet.bus = group.bus
        packet.usage = group.usage
        // Bus -1 gives ssrc and lane 0; otherwise usage goes above bit 16 and bus+1000 below, e.g.
        // usage 1, bus 2 gives 65536 or 1002 = 66538 and lane 1002.
        packet.ssrc = if (group.bus == -1) 0L else ((group.usage.toLong() shl 16) or (group.bus + CONTROL_SSRC_BASE))
        packet.lane = if (group.bus == -1) 0L else group.bus + CONTROL_SSRC_BASE
        router.onBus(packet.bus)?.let { note(info, it) }
        // 服务类型 10 一律走通话路由，不看 bus/usage。
        val route = if (group.service == ControlChannelAudio.SERVICE_CALL_SPEAKER) AudioRoute.CALL else router.route(packet.bus, packet.usage)
        // Only a change of route or ssrc for this key is reported, not every group.
        if (stream.lastRoute != route || stream.lastSsrc != packet.ssrc) {
            stream.lastRoute = route; stream.lastSsrc = packet.ssrc
            emit(AudioEvent.StreamRouted(info, packet.ssrc, packet.bus, packet.usage, route))
        }
        packet.sequence = stream.groups.toInt()   // 组无 seq，给回调一个序号
        packet.codec = AudioCodec.PCM
        packet.playable = true
        packet.byteOrder = PcmByteOrder.LITTLE_ENDIAN
        packet.data = group.data
        packet.offset = group.offset
        packet.length = group.length
        packet.route = route
        // Uses the group counter that spans all keys, so only the very first control group in this
        // object emits FirstPacket.
        if (controlAudio.groups == 1L) emit(AudioEvent.FirstPacket(info, packet.payloadType, group.length))
        if (controlAudio.groups <= CONTROL_GROUPS_NOTED)   // 头几组把开头字节记进诊断
            // Bytes are shown from the array start, header included: offset 8 and length 20 show
            // 28 bytes, anything longer shows 32.
            note(info, "控制连接声音第 ${controlAudio.groups} 组：组头 ${group.offset} 字节、PCM ${group.length} 字节，" +
                    "开头 ${group.data.copyOf(minOf(group.offset + group.length, CONTROL_GROUP_HEAD_SHOWN)).toHex()}")
        check?.onPacket(AudioCodec.PCM, true)?.let(::verdict)
        // Same failure counting as emit; a throwing callback does not stop later groups.
        guard("onAudioPacket") { listener.onAudioPacket(packet) }
    }

    fun close(nowMillis: Long, out: DmsdpSession.Outputs) = using(out) {
        // SESSION_CLOSED stops end from queuing CloseAudioTransport; peer, plan and udpFallback
        // survive the close.
        current?.let { end(it, AudioEndReason.SESSION_CLOSED, nowMillis) }
        // Cleared so answers arriving after close are no longer claimed by accepts.
        setups.clear()
        check?.onClose(nowMillis)?.let(::verdict)
    }

    private fun onRequest(message: DmsdpMessage, nowMillis: Long) {
        if (message.method != SET_PARAMETER) {
            unhandled(message, "扬声器服务的 ${message.method} 请求没有实现，没有应答")
            return
        }
        // Trigger checks ignore case and win over AudioParameter when both are present; an unknown
        // trigger is echoed cut to 32 characters.
        val trigger = triggerMethod(message)
        when {
            trigger.equals(TRIGGER_OPTIONS, true) -> onOptions(message, nowMillis)
            trigger.equals(TRIGGER_TEARDOWN, true) ||
                    trigger.equals(TRIGGER_CLOSE, true) -> onTeardown(message, nowMillis)
            trigger != null -> unhandled(message,
                "手机触发了没实现的数据会话操作「${trigger.take(32)}」，没有应答")
            message.header(AUDIO_PARAMETER) != null -> onAudioParameter(message)
            else -> unhandled(message, "扬声器服务的 SET_PARAMETER 没有触发字段，没有应答")
        }
    }

    private fun onOptions(message: DmsdpMessage, nowMillis: Long) {
        // A bad CSeq or DataSessionID leaves the request unanswered; the helpers only log it.
        val cseq = validCSeq(message) ?: return
        val sessionId = validSessionId(message) ?: return
        if (message.header(SIMPLE) != "1") {   // 只接受精确的 "1"
            note(null, "手机要求非 simple 流程（Simple=${message.header(SIMPLE)?.take(8)}），没有实现，没有应答")
            return
        }
        // The 200 goes out first, even for a repeat of the current session.
        reply(sessionId, cseq)
        // Forcing plan() fixes the codec before the stream info is built and creates check, so
        // onTrigger below reaches it.
        val codec = plan().codec   // 先定编码方案
        check?.onTrigger()
        val existing = current
        // A repeat with a known port resends SETUP under a new CSeq; the old CSeq stays in setups,
        // so an answer to either is claimed.
        if (existing != null && existing.info.dataSessionId == sessionId) {
            note(existing.info, "手机重复触发同一个数据会话，已回 200${if (existing.port != 0) "，重发 SETUP" else ""}")
            if (existing.port != 0) sendSetup(existing, nowMillis)
            return
        }
        // REPLACED makes end queue CloseAudioTransport before OpenAudioListeners below, so the old
        // transport closes first in out.
        existing?.let { end(it, AudioEndReason.REPLACED, nowMillis) }
        // Missing ParaAudio becomes an empty string, which gives the 48 kHz / 2-channel / 16-bit
        // defaults.
        val stream = Stream(streamInfo(sessionId, message.header(PARA_AUDIO) ?: "",
            transport(), codec))
        current = stream
        emit(AudioEvent.Requested(stream.info))
        out?.add(DmsdpAction.OpenAudioListeners(stream.info.transport))
    }

    private fun onTeardown(message: DmsdpMessage, nowMillis: Long) {
        val cseq = validCSeq(message) ?: return
        val sessionId = validSessionId(message) ?: return
        // Answered with 200 even when the session is not the current one, which is then only
        // logged.
        reply(sessionId, cseq)
        val existing = current
        if (existing == null || existing.info.dataSessionId != sessionId) {
            note(null, "手机拆除的数据会话 $sessionId 不是当前的，已回 200")
            return
        }
        // PEER_TEARDOWN lets end switch to UDP at once when SETUP went unanswered.
        end(existing, AudioEndReason.PEER_TEARDOWN, nowMillis)
    }

    /**
     * 音频参数：回 200，参数只记进诊断、不改流。
     * 没有有效的 DataSessionID 时用当前会话的，都没有就用 "0"。
     */
    private fun onAudioParameter(message: DmsdpMessage) {
        val cseq = validCSeq(message) ?: return
        val sessionId = message.header(DATA_SESSION_ID)?.takeIf { it.matches(SESSION_ID) }
            ?: current?.info?.dataSessionId ?: "0"
        reply(sessionId, cseq)
        // Parameters only reach diagnostics, cut to 120 characters; the stream is unchanged.
        note(current?.info, "手机发来音频参数「${message.header(AUDIO_PARAMETER)?.take(120)}」，已回 200")
    }

    private fun onSetupAnswer(message: DmsdpMessage, nowMillis: Long) {
        val cseq = message.header(CSEQ) ?: return
        // remove makes each CSeq claimable once; an unknown CSeq is dropped silently.
        val stream = setups.remove(cseq) ?: return
        val elapsed = if (stream.setupAtMillis >= 0) nowMillis - stream.setupAtMillis else -1L
        stream.answer = message.startLine
        // acceptedAtMillis is recorded on 200 even for a stream that is no longer current.
        if (message.statusCode == STATUS_CODE_OK) stream.acceptedAtMillis = nowMillis
        emit(AudioEvent.SetupAnswered(stream.info, message.startLine, message.statusCode, message.headers, elapsed))
        if (stream !== current) {  note(stream.info, "这个应答属于已经结束的数据会话，忽略"); return  }
        if (message.statusCode != STATUS_CODE_OK) { note(stream.info, "手机没有接受 SETUP")  ; return  }
        // Established is reported only for the current stream with a 200.
        out?.event(DmsdpEvent.AudioSessionEstablished(stream.info.dataSessionId))
    }

    // ---- 方案与传输 ----

    private fun plan(): SpeakerPlan {
        // Cached after the first call, so the peer known at that moment decides the codec for
        // good.
        plan?.let { return it }
        val phone = peer
        // 配置为 PCM 时，列在 aacPhones 里的手机改用 AAC。
        val whitelisted = speaker.codec == AudioCodec.PCM && phone != null && speaker.aacPhones.contains(phone.key)
        val computed = SpeakerPlan(
            if (whitelisted) AudioCodec.AAC else speaker.codec,
            speaker.multiBus,
            phone,
            whitelisted,
        )
        plan = computed
        // The check is told whether PCM is expected, which its later verdicts are judged against.
        check = PcmCheck(computed.codec == AudioCodec.PCM)
        emit(AudioEvent.SpeakerDeclared(computed))
        return computed
    }

    private fun verdict(verdict: PcmVerdict) = emit(AudioEvent.CodecVerdict(plan?.phone, verdict))

    /**
     * Order: non-TCP config is returned as is, then a prior fallback, then the UDP list, then the
     * version test, else TCP.
     */
    private fun transport(): AudioTransport {
        // 配置不是 TCP 就照配置。
        if (speaker.transport != AudioTransport.TCP) return speaker.transport
        if (udpFallback) return AudioTransport.UDP
        val phone = peer
        // 配置里记着要用 UDP 的手机。
        if (phone != null && phone.listedIn(speaker.udpPhones)) {
            // Setting udpFallback here makes later sessions return UDP before the list lookup.
            udpFallback = true
            note(null, "${phone}（HiCar ${phone.version ?: "版本未知"}）记着要用 UDP，数据会话用 UDP")
            return AudioTransport.UDP
        }
        // HiCar 主版本号早于 TCP_MIN_HICAR_MAJOR 的直接用 UDP；版本未知的照用 TCP。
        val version = phone?.version
        // Only the part before the first dot counts: "14.2" gives 14 < 15 and UDP, "15.0" gives
        // TCP, and null or "abc" gives null and stays TCP.
        if (version?.substringBefore('.')?.toIntOrNull()?.let { it < TCP_MIN_HICAR_MAJOR } == true) {
            udpFallback = true
            note(null, "${phone}（HiCar ${version}）早于 ${TCP_MIN_HICAR_MAJOR}，数据会话直接用 UDP")
            return AudioTransport.UDP
        }
        return AudioTransport.TCP
    }

    /**
     * 结束数据会话。TCP 方式发过 SETUP 却没连上数据端口时记回退证据：
     * 手机不应答 SETUP 就拆除，立即改用 UDP；应答后 [ACCEPTED_NO_CONNECT_MILLIS] 以上仍不连，
     * 累计 [ACCEPTED_NO_CONNECT_SESSIONS] 次后改用 UDP。
     */
    private fun end(stream: Stream, reason: AudioEndReason, nowMillis: Long?) {
        // Eligible only for a TCP stream under TCP config, before any fallback, with a port
        // assigned and no data connection ever made.
        val fallbackEligible = stream.info.transport == AudioTransport.TCP && !udpFallback &&
                speaker.transport == AudioTransport.TCP && stream.port != 0 &&
                stream.data == null
        // A teardown with no answer recorded switches to UDP at once.
        if (fallbackEligible && reason == AudioEndReason.PEER_TEARDOWN && stream.answer == null) {
            udpFallback = true
            emit(AudioEvent.TransportFallback(peer, "不应答 TCP 方式的 SETUP"))
        } else if (fallbackEligible && nowMillis != null && stream.acceptedAtMillis >= 0 &&
            nowMillis - stream.acceptedAtMillis >= ACCEPTED_NO_CONNECT_MILLIS)
        {
            answeredNoConnect++
            note(stream.info, "手机应答了 SETUP，但 ${(nowMillis - stream.acceptedAtMillis) / 1000} 秒都没连数据端口" +
                    "（这次连接第 $answeredNoConnect 次）")
            if (answeredNoConnect >= ACCEPTED_NO_CONNECT_SESSIONS) {
                udpFallback = true
                emit(AudioEvent.TransportFallback(peer, "应答了 TCP 方式的 SETUP、却好几次都不连数据端口"))
            }
        }
        // Finishing first makes the depacketizer totals final before summary reads them.
        stream.data?.finish()
        // Ending a stale stream leaves the current one in place.
        if (current === stream) current = null
        // Drops every pending CSeq of this stream, including those from resent SETUPs.
        setups.entries.removeIf { it.value === stream }
        if (reason != AudioEndReason.SESSION_CLOSED)   // 整个会话关闭时不在这里关音频传输
            out?.add(DmsdpAction.CloseAudioTransport)
        out?.event(DmsdpEvent.AudioSessionTornDown(stream.info.dataSessionId, reason.label))
        emit(AudioEvent.Ended(stream.info, reason, summary(stream)))
    }

    // ---- 会话内部链式 ----

    private fun summary(stream: Stream): AudioSummary {
        // With no link the summary has zero counters, byte order UNDECIDED and a fixed
        // no-connection conclusion.
        val link = stream.data
        val dp = link?.depacketizer
        return AudioSummary(stream.info.dataSessionId, stream.port, stream.answer,
            dp != null, dp?.bytes ?: 0L, dp?.conclusion ?: "手机没有连数据端口",
            dp?.packets ?: 0L, dp?.rtcpPackets ?: 0L, dp?.sequenceGaps ?: 0L, dp?.badFrames ?: 0L,
            dp?.pcmByteOrder ?: PcmByteOrder.UNDECIDED, dp?.streams ?: "")
    }

    /** 数据连接的拆包链：拆包器的输出经它送到音频事件与回调。 */
    private inner class Link(val stream: Stream) : AudioDepacketizer.Output {
        /**
         * Link passes itself as the output, so each parse result returns into the overrides below.
         */
        val depacketizer = AudioDepacketizer(cipher, stream.info, this)
        var finished = false
        /** 拆包出过错：只记一次，之后不再拆包，只交原始字节。 */
        var broken = false
        private var firstPacket = true
        /**
         * Lanes already reported with their route; capped by MAX_ROUTED_STREAMS.
         */
        private val routed = HashMap<Long, AudioRoute>()   // 已通知过路由的 lane

        override fun onFraming(framing: AudioFraming) {
            emit(AudioEvent.FramingDetected(stream.info, framing))
            check?.onFraming(framing.payloadCodec, framing.playable)?.let(::verdict)
        }
        override fun onUnknown(reason: String, head: ByteArray) = emit(AudioEvent.FramingUnknown(stream.info, reason, head))
        override fun onNote(message: String) = note(stream.info, message)
        override fun onPacket(packet: AudioPacket) {
            // 按 bus/usage 定路由；每个 lane 路由变了才通知（最多记 MAX_ROUTED_STREAMS 个 lane）。
            router.onBus(packet.bus)?.let { note(stream.info, it) }
            val route = router.route(packet.bus, packet.usage)
            packet.route = route
            // Example: with 16 lanes stored, a 17th lane is still routed and delivered but never
            // reported; stored lanes keep reporting route changes.
            if (routed[packet.lane] != route && (routed.size < MAX_ROUTED_STREAMS || packet.lane in routed)) {
                routed[packet.lane] = route
                emit(AudioEvent.StreamRouted(stream.info, packet.ssrc, packet.bus, packet.usage, route))
            }
            // Per link, so a reconnect reports FirstPacket again.
            if (firstPacket) {
                firstPacket = false
                emit(AudioEvent.FirstPacket(stream.info, packet.payloadType, packet.length))
            }
            check?.onPacket(packet.codec, packet.playable)?.let(::verdict)
            // Same failure counting as emit, so a throwing listener does not stop parsing.
            try { listener.onAudioPacket(packet) } catch (e: Exception) {
                if (++listenerFailures <= MAX_LISTENER_FAILURE_NOTES)
                    out?.event(DmsdpEvent.AudioNote("音频回调 onAudioPacket 抛出异常：${e::class.java.simpleName}：${e.message}"))
            }
        }
        /** 收尾：只做一次。 */
        fun finish() {
            if (!finished) {
                finished = true
                if (!broken) try { depacketizer.finish() } catch (e: RuntimeException) {
                    broken = true
                    note(stream.info, "拆包出错（${e::class.java.simpleName}：${e.message}），之后只交原始字节")
                }
            }
        }

        fun feed(data: ByteArray, offset: Int, length: Int) {
            // Both flags stop parsing; finished also stops raw delivery in the outer feed.
            if (finished || broken) return
            parse { depacketizer.feed(data, offset, length) }
        }

        /** 拆包异常只断这条链：记一次，之后只交原始字节。 */
        private inline fun parse(block: () -> Unit) {
            try { block() } catch (e: RuntimeException) {
                broken = true
                note(stream.info, "拆包出错（${e::class.java.simpleName}：${e.message}），之后只交原始字节")
            }
        }
    }

    /**
     * Port 0 means no listener port yet; -1 times mean SETUP not sent or not accepted.
     */
    private inner class Stream(val info: AudioStreamInfo) {
        var port = 0
        var data: Link? = null
        var answer: String? = null       // SETUP 应答首行
        var setupAtMillis = -1L          // SETUP 发出时刻
        var acceptedAtMillis = -1L       // SETUP 得到 200 的时刻
    }

    private fun sendSetup(stream: Stream, nowMillis: Long) {
        // Without out nothing is recorded or sent, so no CSeq is used.
        val out = out ?: return
        // Each send takes a fresh CSeq and overwrites setupAtMillis, so latency counts from the
        // latest SETUP.
        val cseq = nextCSeq()
        setups[cseq.toString()] = stream
        stream.setupAtMillis = nowMillis
        sendText(setupMessage(stream.info.dataSessionId, cseq, stream.port,
            stream.info.transport, stream.info.codec), out)
        emit(AudioEvent.SetupSent(stream.info, stream.port, cseq, stream.info.codec))
    }

    /** 处理期间把 [out] 设为当前输出，之后恢复。 */
    private inline fun using(out: DmsdpSession.Outputs, block: () -> Unit) {
        val previous = this.out
        this.out = out
        try {
            block()
        } finally {
            this.out = previous
        }
    }

    private fun reply(sessionId: String, cseq: String) {
        // Silently skipped when no Outputs is active.
        sendText(replyMessage(sessionId, cseq), out ?: return)
    }

    private fun validCSeq(message: DmsdpMessage): String? {
        val cseq = message.header(CSEQ)
        // Example: "123" passes; "1234567890" (10 digits), "+5" and "" fail.
        if (cseq == null || cseq.length > MAX_CSEQ_DIGITS || !cseq.isAsciiDecimal()) {
            note(null, "数据会话消息缺少有效的 CSeq，没有应答")
            return null
        }
        return cseq
    }

    private fun validSessionId(message: DmsdpMessage): String? {
        val id = message.header(DATA_SESSION_ID)
        // matches needs the whole string: "-42" passes, while "" or 20 digits fail.
        if (id == null || !id.matches(SESSION_ID)) {
            note(null, "数据会话消息缺少有效的 DataSessionID，没有应答")
            return null
        }
        return id
    }

    private fun unhandled(message: DmsdpMessage, why: String) {
        // Hands the whole message up as unhandled and also notes the reason on the audio stream.
        out?.event(DmsdpEvent.UnhandledControlMessage(message))
        note(current?.info, why)
    }

    private fun note(stream: AudioStreamInfo?, message: String) = emit(AudioEvent.Note(stream, message))

    /** 音频事件回调：宿主抛出的异常不外传，只记前几次。 */
    private fun emit(event: AudioEvent) {
        // A throwing listener is counted and reported as an AudioNote at most
        // MAX_LISTENER_FAILURE_NOTES times, never rethrown.
        try { listener.onAudioEvent(event) } catch (e: Exception) {
            if (++listenerFailures <= MAX_LISTENER_FAILURE_NOTES)
                out?.event(DmsdpEvent.AudioNote(
                    "音频回调 onAudioEvent 抛出异常：${e::class.java.simpleName}：${e.message}"))
        }
    }

    /** 回调兜底（同 [emit]）。 */
    private inline fun guard(what: String, block: () -> Unit) {
        // Same counting and reporting as emit, for listener calls other than onAudioEvent.
        try { block() } catch (e: Exception) {
            if (++listenerFailures <= MAX_LISTENER_FAILURE_NOTES)
                out?.event(DmsdpEvent.AudioNote("音频回调 $what 抛出异常：${e::class.java.simpleName}：${e.message}"))
        }
    }

    companion object {
        /** HiCar 主版本号低于它的手机直接用 UDP。 */
        const val TCP_MIN_HICAR_MAJOR = 15

        /**
         * 应答 SETUP 后这么久仍没连数据端口，算一次“应答了却不连”；
         * 累计 [ACCEPTED_NO_CONNECT_SESSIONS] 次后改用 UDP。
         */
        const val ACCEPTED_NO_CONNECT_MILLIS = 5_000L
        const val ACCEPTED_NO_CONNECT_SESSIONS = 2

        /** 每条数据连接最多记多少个 lane 的路由。 */
        private const val MAX_ROUTED_STREAMS = 16


        /**
         * Longer CSeq headers are treated as invalid and left unanswered.
         */
        private const val MAX_CSEQ_DIGITS = 9
        private const val MAX_NAME_CHARS = 40
        private const val MAX_VERSION_CHARS = 32
        /** 流信息里保留的参数串长度上限。 */
        private const val MAX_PARAMETER_CHARS = 200

        /** 回调异常只记前几次。 */
        private const val MAX_LISTENER_FAILURE_NOTES = 3

        const val SERVICE_ID = "ServiceID"
        const val SERVICE_TYPE = "ServiceType"
        const val SET_PARAMETER = "SET_PARAMETER"
        const val CSEQ = "CSeq"
        const val AUDIO_PARAMETER = "AudioParameter"
        const val STATUS_OK = "DMSDP/1.0 200 OK"
        const val STATUS_CODE_OK = 200

        const val DATA_SESSION_ID = "DataSessionID"
        const val DATA_SERVICE_TYPE = "3"
        const val TRIGGER_FIELD = "msdp_trigger_method"
        const val TRIGGER_OPTIONS = "OPTIONS"
        const val TRIGGER_TEARDOWN = "TEARDOWN"
        const val TRIGGER_CLOSE = "CLOSE"

        /** 控制连接声音的流标识。 */
        const val CONTROL_SESSION_ID = "control"
        /** 控制连接声音的 ssrc/lane 基数（bus + 1000）。 */
        private const val CONTROL_SSRC_BASE = 1000L
        const val CONTROL_SAMPLE_RATE = 48000
        const val CONTROL_CHANNELS = 2
        const val PCM_BITS = 16
        /** 控制连接声音开头记进诊断的字节数上限。 */
        private const val CONTROL_GROUP_HEAD_SHOWN = 32
        /** 控制连接声音头几组记诊断。 */
        private const val CONTROL_GROUPS_NOTED = 3L

        private const val DEFAULT_SAMPLE_RATE = 48000
        private const val DEFAULT_CHANNELS = 2
        private const val DEFAULT_BITS = 16

        /** 控制连接上已知含义的服务类型，其余的首次出现时记诊断。 */
        private val KNOWN_CONTROL_SERVICES = setOf(ControlChannelAudio.SERVICE_SPEAKER, ControlChannelAudio.SERVICE_CALL_SPEAKER)

        /**
         * Example: "SampleRate=44100; ChannelNum=1" lowercases keys and gives 44100 Hz, 1 channel,
         * 16 bits, codec null; "samplerate=7000" is out of range and gives 48000.
         */
        fun streamInfo(
            sessionId: String, parameters: String, transport: AudioTransport, codec: AudioCodec,
        ): AudioStreamInfo {
            // 参数串为 key=value，以 ; 或 , 分隔；缺的按 48k / 双声道 / 16 位。
            val kv = HashMap<String, String>()
            for (pair in parameters.split(';', ',')) {
                val equals = pair.indexOf('=')
                // Pairs with no '=' or an empty key (equals at 0) are skipped; a repeated key
                // keeps its last value.
                if (equals > 0) kv[pair.substring(0, equals).trim().lowercase()] = pair.substring(equals + 1).trim()
            }
            fun number(key: String, range: IntRange): Int? = kv[key]
                ?.takeIf { it.length in 1..6 && it.isAsciiDecimal() }
                ?.toInt()?.takeIf { it in range }
            return AudioStreamInfo(sessionId,
                number("samplerate", 8000..192000) ?: DEFAULT_SAMPLE_RATE,
                number("channelnum", 1..8) ?: DEFAULT_CHANNELS,
                number("format", 8..32) ?: DEFAULT_BITS,
                number("codec", 0..99),
                codec, transport,
                parameters.take(MAX_PARAMETER_CHARS))
        }

        fun setupMessage(sessionId: String, cseq: Int, port: Int, transport: AudioTransport,
                         codec: AudioCodec): ByteArray {
            // Fillp is "1" only for FILLP, and the TCP header appears only for TCP; the port goes
            // into the Transport line.
            val headers = ArrayList<Pair<String, String>>(12)
            headers += SERVICE_ID to "speaker1"
            headers += SERVICE_TYPE to DATA_SERVICE_TYPE
            headers += DATA_SESSION_ID to sessionId
            headers += CSEQ to cseq.toString()
            headers += SIMPLE to "1"
            headers += "CryptoVer" to "1"
            headers += "CryptoAbility" to "222"
            headers += "CryptoAlg" to "aes128-ctr"
            headers += "Fillp" to if (transport == AudioTransport.FILLP) "1" else "0"
            if (transport == AudioTransport.TCP) headers += "TCP" to "1"
            headers += "Codec" to codec.wire.toString()
            headers += "Transport" to "RTP/AVP/UDP;unicast;client_port=$port--1"
            return DmsdpMessage.encode("SETUP * DMSDP/1.0", headers)
        }

        /**
         * The 200 reply echoes the request's session ID and CSeq under the speaker service
         * headers.
         */
        fun replyMessage(sessionId: String, cseq: String): ByteArray =
            DmsdpMessage.encode(STATUS_OK, listOf(
                SERVICE_ID to "speaker1", SERVICE_TYPE to DATA_SERVICE_TYPE,
                DATA_SESSION_ID to sessionId, CSEQ to cseq))

        /**
         * 取触发方式：先找消息体里的 `msdp_trigger_method: <X>` 行，
         * 没有再看同名消息头。
         */
        fun triggerMethod(message: DmsdpMessage): String? {
            // The body is read as ISO-8859-1, one char per byte; the first matching line wins, its
            // key ignores case, and trim drops a trailing \r.
            if (message.bodySize > 0) {
                String(message.body, Charsets.ISO_8859_1).split('\n').forEach { line ->
                    val separator = line.indexOf(':')
                    if (separator > 0 && line.substring(0, separator).trim().equals(TRIGGER_FIELD, true))
                        return line.substring(separator + 1).trim()
                }
            }
            // Used only when no body line matched; null means the request has no trigger.
            return message.header(TRIGGER_FIELD)
        }

        const val SIMPLE = "Simple"
        const val PARA_AUDIO = "ParaAudio"
        /**
         * Optional minus and 1–19 digits, checked with matches so the whole header must fit.
         */
        private val SESSION_ID = Regex("-?[0-9]{1,19}")

    }
}
