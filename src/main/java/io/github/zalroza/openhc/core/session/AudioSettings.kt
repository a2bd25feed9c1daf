/*
 * Holds the binary audio channel's preferred transport, codec, multi-bus flag and two per-phone
 * sets. Both sets are copied with toSet() at construction, so later changes to the caller's sets
 * do not reach these fields.
 */
package io.github.zalroza.openhc.core.session

import io.github.zalroza.openhc.core.dmsdp.audio.AudioCodec
import io.github.zalroza.openhc.core.dmsdp.audio.AudioTransport

/**
 * 二进制音频通道的可配置项。
 *
 * - [transport]：优先使用的传输通道。
 * - [codec]：优先协商的编解码。
 * - [multiBus]：多声道分流开关。
 * - [aacPhones]：退回 AAC 的手机集合（构造时复制一份）。
 * - [udpPhones]：使用 UDP 的手机集合（构造时复制一份）。
 */
class AudioSettings(
    val transport: AudioTransport = AudioTransport.TCP,
    val codec: AudioCodec = AudioCodec.AAC,
    val multiBus: Boolean = true,
    aacPhones: Set<String> = emptySet(),
    udpPhones: Set<String> = emptySet(),
) {
    /** 退回 AAC 的手机集合。 */
    val aacPhones: Set<String> = aacPhones.toSet()

    /** 使用 UDP 的手机集合。 */
    val udpPhones: Set<String> = udpPhones.toSet()

    /**
     * Each phone set adds its clause only when it is non-empty, so the defaults print just
     * transport, codec and the on/off flag; with two AAC phones, for example, one clause with
     * count 2 is added.
     */
    override fun toString(): String =
        "AudioSettings(${transport.label}, ${codec.label}, 多声道分流${if (multiBus) "开" else "关"}" +
            (if (aacPhones.isEmpty()) "" else "，${aacPhones.size} 台手机退回 AAC") +
            (if (udpPhones.isEmpty()) "" else "，${udpPhones.size} 台手机用 UDP") + ")"
}
