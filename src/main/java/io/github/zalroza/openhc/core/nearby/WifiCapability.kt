package io.github.zalroza.openhc.core.nearby

import io.github.zalroza.openhc.core.common.toHex

/**
 * 对端的 **Wi-Fi 能力**。没能完整解析时，[unparsedFrom] 记录解不了的起始字节位置，
 * [incompleteRaw] 保留原始字节。
 */
class WifiCapability(
    /** 能否做组主。 */
    val canBeGroupOwner: Boolean? = null,
    /** 能否作为组成员接入。 */
    val canBeGroupClient: Boolean? = null,
    /** 是否支持 2.4G。 */
    val supports2g: Boolean? = null,
    /** 是否支持 5G（具体信道见 [channels5g]）。 */
    val supports5g: Boolean? = null,
    /** 对端支持的 5G 信道位图（见 [WifiChannels.CHANNELS_5G]）。 */
    val channelBitmap: Long? = null,
    /** 是否双频。 */
    val dualBand: Boolean? = null,
    /** 对端当前连接的频率（MHz）。 */
    val connectedFrequencyMhz: Int? = null,
    /** 没单独解语义的字段：tag → 值。 */
    otherFields: Map<Int, Long> = emptyMap(),
    /** 从第几个字节起解不了。 */
    val unparsedFrom: Int? = null,
    incompleteRaw: ByteArray? = null,
) {
    /** 没单独解语义的字段 tag → 值。构造时拷一份，调用方再动原 Map 不会穿透进来。 */
    val otherFields: Map<Int, Long> = LinkedHashMap(otherFields)

    /** 没能完整解析时保留的原始字节（每次取都是拷贝）。 */
    private val raw: ByteArray? = incompleteRaw?.copyOf()

    /**
     * Returns a new copy each time, so callers cannot change the stored bytes.
     */
    val incompleteRaw: ByteArray?
        get() = raw?.copyOf()

    /**
     * 对端支持的 5G 信道号集合，等同于 `channelBitmap?.let(WifiChannels::channelsOf)`。
     * 没给位图时为 **null**。
     */
    val channels5g: Set<Int>?
        get() = channelBitmap?.let(WifiChannels::channelsOf)

    /**
     * 参照这份能力能不能用 [frequencyMhz] 这个频率。
     *
     * @return 2.4G 频率：除非对方明确给了 `supports2g = false`，否则可用；
     *   5G 频率：须 `supports5g = true`，且给了信道集合时信道须在其中；其他频率不可用。
     */
    fun canUse(frequencyMhz: Int): Boolean = when {
        // Unknown 2.4G support (null) counts as usable. Only an explicit false rules it out.
        WifiChannels.is2g(frequencyMhz) -> supports2g != false
        // 5G needs supports5g == true. With no bitmap, any 5G channel passes. With one, the
        // channel must be set: 5180 MHz → channel 36.
        WifiChannels.is5g(frequencyMhz) ->
            supports5g == true &&
                (channels5g?.let { WifiChannels.channelOf(frequencyMhz) in it } ?: true)
        else -> false
    }

    override fun toString(): String = buildString {
        append("WifiCapability(组主=$canBeGroupOwner, 组成员=$canBeGroupClient, ")
        append("2.4G=$supports2g, 5G=$supports5g, 5G 信道=$channels5g, ")
        append("双频=$dualBand, 当前频率=$connectedFrequencyMhz, 其他 tag=$otherFields")
        if (unparsedFrom != null) {
            append("，第 ${unparsedFrom} 字节起解不了，原文 ${raw?.toHex()}")
        }
        append(")")
    }
}
