/*
 * Pure arithmetic on SSRCs: the low 12 bits give the stream key, bits 16 to 31 give the usage
 * value, and keys 1000 to 1063 map back to bus numbers 0 to 63.
 */
package io.github.zalroza.openhc.core.dmsdp.audio

/**
 * 音频路号、流键与路键之间的换算。
 *
 *  - **路号**（0..63）：只用作显示和换算；
 *  - **流键**（[keyOf]）：ssrc 的低 12 位；
 *  - **路键**（[lane]）：1000 + 路号，取低 12 位。
 */
internal object AudioBus {
    const val MUSIC = 8

    const val SPLIT = 0

    /** 不对应任何一路。 */
    const val UNKNOWN = -1

    private const val KEY_BITS = 12
    private const val KEY_MASK = (1L shl KEY_BITS) - 1
    private const val LOW_MASK = 0xFFFFL
    private const val BASE = 1000L
    private const val MAX_BUS = 63

    /** ssrc 对应的路号；不在路号段返回 [UNKNOWN]。 */
    fun of(ssrc: Long): Int = ofLane(keyOf(ssrc))

    fun label(bus: Int) =
        if (bus == UNKNOWN) "未知路号" else "第 $bus 路"

    /** 路键：没有尾部路号时用流键，否则为 1000 + 路号（取低 12 位）。 */
    fun lane(ssrc: Long, trailerBus: Long) =
        if (trailerBus < 0) keyOf(ssrc) else (BASE + trailerBus) and KEY_MASK

    /**
     * An SSRC whose low 12 bits are 0x3EA (1002) is labelled bus 2; key 5 falls outside 1000..1063
     * and is labelled as a source.
     */
    fun laneLabel(lane: Long) =
        if (ofLane(lane) == UNKNOWN) "源 ${lane}" else "第 ${lane - BASE} 路"

    /** 流键：ssrc 的低 12 位。 */
    fun keyOf(ssrc: Long): Long = ssrc and KEY_MASK

    /** 路键 → 路号；不落在路号段就是 [UNKNOWN]。 */
    fun ofLane(lane: Long) = if (lane in BASE..BASE + MAX_BUS) (lane - BASE).toInt() else UNKNOWN

    fun usageOf(ssrc: Long) = ((ssrc ushr USAGE_SHIFT) and LOW_MASK).toInt()

    private const val USAGE_SHIFT = 16
}
