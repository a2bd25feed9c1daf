/*
 * Holds one audio frame for listener callbacks: RTP header fields, a slice of a shared buffer, and
 * routing tags such as bus, lane, usage and route. Every property is set only inside the module,
 * so outside code can only read them, and calls copyPayload when it needs to keep the bytes.
 */
package io.github.zalroza.openhc.core.dmsdp.audio

/**
 * 一帧音频 —— 也就是监听回调里看到的单位。
 *
 * 默认没有多余拷贝：[data] 直接指着收包缓冲区，有效部分是 [offset] 起的 [length] 字节。想留下，
 * 显式 [copyPayload]。
 */
class AudioPacket internal constructor(stream: AudioStreamInfo) {
    var stream: AudioStreamInfo = stream
        internal set

    /** 流内序号 */
    var sequence: Int = 0
        internal set

    /** RTP 时间戳 */
    var timestamp: Long = 0
        internal set
    var ssrc: Long = 0
        internal set

    /** 载荷类型 */
    var payloadType: Int = 0
        internal set
    var marker: Boolean = false
        internal set
    var data: ByteArray = EMPTY
        internal set
    var offset: Int = 0
        internal set
    var length: Int = 0
        internal set

    /**
     * 这一帧的字节序；默认 [PcmByteOrder.UNDECIDED]，探测完成后换。
     */
    var byteOrder: PcmByteOrder = PcmByteOrder.UNDECIDED
        internal set

    /**
     * 可播放：为 `false` 时放音层要跳过这一帧。默认 true。
     */
    var playable: Boolean = true
        internal set

    /**
     * 本帧用的编解码器；默认等于 [AudioStreamInfo.codec]。
     */
    var codec: AudioCodec = stream.codec
        /**
         * Read once from the constructor's stream, so assigning stream later leaves codec
         * unchanged.
         */
        internal set

    /**
     * 物理流号：第几路，从 0 起；还不知道就是 -1。
     */
    var bus: Int = -1
        internal set

    /** 物理流 SSRC */
    var lane: Long = 0
        internal set

    /**
     * 流用途。
     */
    var usage: Int = 0
        internal set

    /**
     * 会话内的控制路由；默认 [AudioRoute.MEDIA]。
     */
    var route: AudioRoute = AudioRoute.MEDIA
        internal set

    /** 载荷的独立副本；要攒下来供检索 / 后处理时用。 */
    fun copyPayload(): ByteArray = data.copyOfRange(offset, offset + length)

    override fun toString(): String =
        "AudioPacket(${AudioBus.label(bus)}，用途 $usage，${route.label}，序号 $sequence，" +
            "PT $payloadType，$length 字节)"

    private companion object {
        /**
         * A shared zero-length default, so data is never null and copyPayload on a fresh packet
         * (offset 0, length 0) returns an empty array.
         */
        val EMPTY = ByteArray(0)
    }
}
