package io.github.zalroza.openhc.core.nearby

/**
 * Wi-Fi **信道号 ↔ 中心频率（MHz）**换算，以及 5G 信道位图的编解码。
 */
object WifiChannels {
    /** 5G 信道位图的位序：第 i 位对应第 i 个信道号。 */
    val CHANNELS_5G: List<Int> =
        listOf(36, 40, 44, 48, 149, 153, 157, 161, 165)

    /**
     * 信道号 → 中心频率（MHz）：2.4G（1–13=2412..2472，14=2484）、5G（32–177 按 5 MHz 步）
     *
     * @throws IllegalArgumentException 号不在两段
     */
    fun frequencyOf(channel: Int): Int = when (channel) {
        in 1..13 -> 2407 + 5 * channel
        14 -> 2484
        in 32..177 -> 5000 + 5 * channel
        else -> throw IllegalArgumentException("不是 2.4 GHz 或 5 GHz 的信道号: $channel")
    }

    /** 中心频率（MHz）→ 信道号；对不上（介于/超出两段）回 null。 */
    fun channelOf(frequencyMhz: Int): Int? = when {
        frequencyMhz == 2484 -> 14
        // For example, 2437 → (2437 - 2407) / 5 = 6. 2414 fails the % 5 check and gives null.
        frequencyMhz in 2412..2472 && (frequencyMhz - 2407) % 5 == 0 -> (frequencyMhz - 2407) / 5
        // This is the exact range that frequencyOf produces for channels 32..177 (5160..5885 MHz),
        // so those round-trip.
        frequencyMhz in 5160..5885 && frequencyMhz % 5 == 0 -> (frequencyMhz - 5000) / 5
        else -> null
    }

    /** 该频率在不在 2.4G 段（并且能当成信道解出来）。 */
    fun is2g(frequencyMhz: Int): Boolean =
        frequencyMhz in 2412..2484 && channelOf(frequencyMhz) != null

    /** 该频率在不在 5G 段（并且能当成信道解出来）。 */
    fun is5g(frequencyMhz: Int): Boolean =
        frequencyMhz in 5160..5885 && channelOf(frequencyMhz) != null

    /**
     * 5G 信道位图 → 它置位的信道号集合。按 [CHANNELS_5G] 的序解，第 **i** 位对应第 i 个信道号。
     * 和 [bitmapOf] 对称。
     */
    fun channelsOf(bitmap: Long): Set<Int> {
        val out = LinkedHashSet<Int>()
        CHANNELS_5G.forEachIndexed { idx, ch ->
            if (bitmap and (1L shl idx) != 0L) out.add(ch)
        }
        return out
    }

    /**
     * 信道号集合 → 5G 信道位图，[CHANNELS_5G] 里找不到的信道号会报错
     *
     * @param channels 5G 信道号（都得是 [CHANNELS_5G] 里的值）
     */
    fun bitmapOf(channels: Collection<Int>): Long =
        channels.fold(0L) { acc, ch ->
            val idx = CHANNELS_5G.indexOf(ch)
            require(idx >= 0) { "信道 $ch 不在协商位图的位序里" }
            // A repeated channel sets the same bit again. An empty collection gives 0.
            acc or (1L shl idx)
        }
}
