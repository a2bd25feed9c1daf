package io.github.zalroza.openhc.platform.wifi

import kotlin.random.Random

/**
 * 直连引擎的纯规则 —— 不碰 Android API，好做单测。
 */
object DirectGroupRules {

    /** 依次试的 5GHz 信道，顺序即偏好。 */
    val FIVE_GHZ = listOf(5745, 5180)

    /** 依次试的 2.4GHz 信道，顺序即偏好。 */
    val TWO_GHZ = listOf(2437, 2412, 2462)

    /**
     * 建组时依次尝试的频率。
     *
     * 车主频率未知（null 或不大于 0）→ 先试 [FIVE_GHZ]；车主在 5GHz → 只在能跟着用时试它的频率；
     * 车主在 2.4GHz → 先试 [FIVE_GHZ]，再在能对齐时试它的频率。之后一律试 [TWO_GHZ]，
     * 最后的 null 表示由系统定。
     */
    fun plan(stationMhz: Int?): List<Int?> {
        // Zero or a negative frequency is treated as unknown.
        val stationFreq = stationMhz?.takeIf { it > 0 }
        // An ordered set drops duplicates but keeps preference order. For example, plan(2437)
        // gives [5745, 5180, 2437, 2412, 2462, null].
        val five = linkedSetOf<Int?>()
        when {
            stationFreq == null -> five += FIVE_GHZ
            // A 5GHz station outside ALIGNABLE_5G adds nothing. For example, plan(5500) gives
            // [2437, 2412, 2462, null].
            isFiveGhz(stationFreq) -> if (stationFreq in ALIGNABLE_5G) five += stationFreq
            else -> {
                five += FIVE_GHZ
                if (isAlignable24(stationFreq)) five += stationFreq
            }
        }
        // null always comes last, so the system chooses only after every fixed channel fails.
        return (five + TWO_GHZ + null).toList()
    }

    /**
     * 必须指定信道时的尝试顺序：[plan] 去掉 null；[fiveGhz] 为 false 时再去掉 5GHz 信道。
     */
    fun pinnedPlan(stationMhz: Int?, fiveGhz: Boolean): List<Int> = plan(stationMhz).filterNotNull()
        .filter { fiveGhz || !isFiveGhz(it) }

    /** 2.4GHz 信道的中心频率：2412–2462，间隔 5MHz。 */
    private fun isAlignable24(mhz: Int) = mhz in 2412..2462 && (mhz - 2412) % 5 == 0

    fun isFiveGhz(mhz: Int) = mhz in 5150..5895

    /** 车主在 5GHz 时可以跟着用的信道。 */
    private val ALIGNABLE_5G = setOf(5180, 5200, 5220, 5240, 5745, 5765, 5785, 5805, 5825)

    // ── 组名与口令 ──

    private const val ALPHABET = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789"

    /** 组名："DIRECT-" 加两位随机字符，再加 "-OpenHC"。 */
    fun networkName(random: Random): String = "DIRECT-" + token(random, 2) + "-OpenHC"

    /** 16 位随机口令。 */
    fun passphrase(random: Random): String = token(random, 16)

    // ── 组主 MAC ──

    /** 依次取：网卡硬件地址、由链路本地地址反推的地址、系统组信息里的组主地址；都没有就用占位值。 */
    fun pickOwnerMac(interfaceMac: ByteArray?, ownerAddress: String?, linkLocalMac: String? = null):
        Pair<String, DirectMacSource> {
        MacText.of(interfaceMac)?.let { return it to DirectMacSource.INTERFACE }
        MacText.normalize(linkLocalMac)?.let { return it to DirectMacSource.LINK_LOCAL }
        MacText.normalize(ownerAddress)?.let { return it to DirectMacSource.GROUP_OWNER }
        return "02:00:00:00:00:00" to DirectMacSource.PLACEHOLDER
    }

    /**
     * ALPHABET leaves out l, o, I, O, 0 and 1, so the 56 symbols don't look alike.
     */
    private fun token(random: Random, length: Int): String = buildString(length) {
        repeat(length) { append(ALPHABET[random.nextInt(ALPHABET.length)]) }
    }
}
