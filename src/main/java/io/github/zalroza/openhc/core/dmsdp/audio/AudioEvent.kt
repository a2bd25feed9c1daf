/*
 * Each subclass is an immutable record of one step on the projected audio link. It holds the
 * stream, phone or message data for that step and renders itself as a one-line readable
 * description through toString. Derived flags such as unknownUsage, accepted, phase and active are
 * computed from the stored numbers on each read rather than being stored. The raw bytes in
 * FramingUnknown are copied in and out, and SETUP answer header values are truncated, so the text
 * stays bounded.
 */
package io.github.zalroza.openhc.core.dmsdp.audio

import io.github.zalroza.openhc.core.common.toHex

/**
 * 投屏音频链路上发生过的一件事。一串 [AudioEvent] 拼起来，就是排障要看的「发生过什么」。
 *
 * 类型的 `when` 要穷举——加个新事件，诊断页和导出文件不会悄悄漏掉。
 */
sealed class AudioEvent {
    /** 扬声器安排的声明。 */
    class SpeakerDeclared(val plan: SpeakerPlan) : AudioEvent() {
        override fun toString() = plan.toString()
    }

    /** 某个子通道（SSRC）的声音放到哪个通道。 */
    class StreamRouted(
        val stream: AudioStreamInfo,
        val ssrc: Long,
        val bus: Int,
        val usage: Int,
        val route: AudioRoute,
    ) : AudioEvent() {
        /**
         * Usage 0 is never flagged. Any other value is flagged only when AudioRoute.ofUsage has no
         * route for it, for example a usage that returns null.
         */
        val unknownUsage get() = usage != 0 && AudioRoute.ofUsage(usage) == null
        /**
         * The unknown-usage note is appended only when unknownUsage holds; otherwise an empty
         * string is concatenated.
         */
        override fun toString() = "${AudioBus.label(bus)}（SSRC $ssrc，用途 $usage）的声音放到${route.label}通道" +
                if (unknownUsage) "（用途 $usage 不认识，按媒体放）" else ""
    }

    /** 音频端口开不了，没发 SETUP。 */
    class ListenFailed(val stream: AudioStreamInfo, val reason: String) : AudioEvent() {
        override fun toString() = "开不了音频端口，没发 SETUP：$reason"
    }

    /** 手机要开声音。 */
    class Requested(val stream: AudioStreamInfo) : AudioEvent() {
        override fun toString() = "手机要开声音：$stream，ParaAudio=${stream.parameters}"
    }

    /** 已向手机发出 SETUP 拨号。 */
    class SetupSent(
        val stream: AudioStreamInfo,
        val port: Int,
        val cseq: Int,
        val codec: AudioCodec,
    ) : AudioEvent() {
        override fun toString() = "已发 SETUP（CSeq $cseq，${stream.transport.label}，Codec=${codec.wire}，client_port=$port--1），等手机应答和连入"
    }

    /** 手机应答了SETUP。 */
    class SetupAnswered(
        val stream: AudioStreamInfo,
        val statusLine: String,
        val statusCode: Int?,
        val headers: List<Pair<String, String>>,
        val afterMillis: Long,
    ) : AudioEvent() {
        /**
         * Only an exact 200 counts as accepted. A null statusCode, from a status line that could
         * not be parsed into a number, or any other code gives false.
         */
        val accepted get() = statusCode == 200

        /**
         * Each header value is cut to MAX_VALUE_CHARS characters, so a 500-character value
         * contributes its first 200. Header names are kept whole.
         */
        override fun toString() = "手机应答 SETUP（${afterMillis}ms 后）：$statusLine；头部 " +
                headers.joinToString("；") { "${it.first}: ${it.second.take(MAX_VALUE_CHARS)}" }
    }

    /** 手机连上了数据端口。 */
    class PeerConnected(val stream: AudioStreamInfo, val afterSetupMillis: Long?) : AudioEvent() {
        /**
         * When afterSetupMillis is null, the elapsed-time parenthetical is omitted and only the
         * base text remains.
         */
        override fun toString() = "手机连上了数据端口" + (afterSetupMillis?.let { "（发 SETUP 后 ${it}ms）" } ?: "")
    }

    /** 数据端口的连接断开。 */
    class PeerClosed(val stream: AudioStreamInfo, val bytes: Long) : AudioEvent() {
        override fun toString() = "数据端口的连接断开（共收到 $bytes 字节）"
    }

    /** 手机走不通 TCP 方式，之后的数据会话改用 UDP。 */
    class TransportFallback(
        val phone: PhoneRef?,
        val reason: String = NO_ANSWER,
    ) : AudioEvent() {
        /**
         * These are the preset reason texts for the fallback. The constructor defaults to
         * NO_ANSWER when no reason is given.
         */
        companion object {
            const val NO_ANSWER = "不应答 TCP 方式的 SETUP"
            const val ACCEPTED_NO_CONNECT = "应答了 TCP 方式的 SETUP、却好几次都不连数据端口"
            const val CONTROL_INSTEAD = "应答了 TCP 方式的 SETUP、却不连数据端口，把声音改从控制连接送"
        }

        /**
         * A null phone is shown as a fixed placeholder instead of the text "null".
         */
        override fun toString() =
            "手机（${phone ?: "认不出是哪台手机"}）$reason，之后的数据会话改用 UDP"
    }

    /** PCM 判定。 */
    class CodecVerdict(val phone: PhoneRef?, val verdict: PcmVerdict) : AudioEvent() {
        /**
         * The hint about switching to AAC on the next connection is added only when the verdict
         * reports failure.
         */
        override fun toString() = "PCM 判定（${phone ?: "认不出是哪台手机"}）：${verdict.label}" +
                if (verdict.failure) "，下次连接这台手机可能改用 AAC" else ""
    }

    /** 手机的通话状态变了。 */
    class PhoneCallState(val state: Int, val module: Long) : AudioEvent() {
        /**
         * PhoneCallPhase.of may return null for an unrecognised state. toString then shows a fixed
         * "unknown value" text alongside the raw number.
         */
        val phase get() = PhoneCallPhase.of(state)
        override fun toString() =
            "手机通话状态：${phase?.label ?: "不认识的取值"}（callState $state，module $module）"
    }

    /** 已把车机的音频焦点变化告诉手机。 */
    class CarFocusSent(val change: CarAudioFocus) : AudioEvent() {
        override fun toString() = "已告诉手机：$change"
    }

    /** 手机语音助手的状态。 */
    class PhoneVoiceState(val state: Int, val module: Long) : AudioEvent() {
        /**
         * Every nonzero state counts as active, not just one specific value.
         */
        val active get() = state != 0
        override fun toString() =
            "手机语音助手状态：${if (active) "在用" else "空闲"}（voiceState $state，module $module）"
    }

    /** 手机开始拿/放车的音频 */
    class PhoneFocus(val message: PhoneAudioFocus) : AudioEvent() {
        override fun toString() = message.toString()
    }

    /** 播放端收到的第一包。 */
    class FirstPacket(
        val stream: AudioStreamInfo,
        val payloadType: Int,
        val payloadLength: Int,
    ) : AudioEvent() {
        override fun toString() = "收到第一包音频（PT $payloadType，载荷 $payloadLength 字节）"
    }

    /** 分帧已经识别。 */
    class FramingDetected(
        val stream: AudioStreamInfo,
        val framing: AudioFraming,
    ) : AudioEvent() {
        override fun toString() = "分帧识别成功：$framing"
    }

    /** 分帧识别不出来，带上开头的原始字节。 */
    class FramingUnknown(
        val stream: AudioStreamInfo,
        val reason: String,
        head: ByteArray,
    ) : AudioEvent() {
        /**
         * The bytes are copied at construction and again on every read of head. Later changes to
         * the caller's array, or to a returned array, cannot alter what this event reports.
         */
        private val headBytes = head.copyOf()
        val head: ByteArray get() = headBytes.copyOf()
        override fun toString() = "分帧识别不出来：$reason；前 ${headBytes.size} 字节=${headBytes.toHex()}"
    }

    /** 数据会话结束。 */
    class Ended(
        val stream: AudioStreamInfo,
        val reason: AudioEndReason,
        val summary: AudioSummary,
    ) : AudioEvent() {
        override fun toString() = "数据会话结束（${reason.label}）；$summary"
    }

    /** 其他不适合单独建模的音频消息。 */
    class Note(val stream: AudioStreamInfo?, val message: String) : AudioEvent() {
        override fun toString() = message
    }

    /**
     * This is private to AudioEvent but still reachable from the nested subclasses, such as
     * SetupAnswered.
     */
    private companion object {
        /** 应答头部每个值在文字里最多保留的字符数。 */
        const val MAX_VALUE_CHARS = 200
    }
}
