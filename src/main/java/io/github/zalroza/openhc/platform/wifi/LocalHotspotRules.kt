/*
 * Holds pure inference rules for identifying a local hotspot. It finds the SoftAP interface and
 * its IPv4 by comparing address snapshots from before and after start-up, and estimates the
 * frequency from a reported value, a channel hint or a band default. It turns legacy band numbers
 * or description text into band hints, maps security codes, and chooses a BSSID through MacText.
 * pickInterface depends on rankOf and usableIpv4, and estimateFrequency depends on
 * isWifiChannelFrequency and frequencyOf. No state is shared, so the functions can be called in
 * any order.
 */
package io.github.zalroza.openhc.platform.wifi

import java.util.Locale

/**
 * 纯函数集合——热点识别的推断规则，无 Android 依赖，可直接 JVM 单测。
 */
object LocalHotspotRules {

    /**
     * 从热点起播前后的接口地址快照中定位 SoftAP 接口，返回（接口名, IPv4）。按可信度由高到低：
     * 1. 候选接口上**新出现**的可用 IPv4（排除站点地址 [stationIp]）；
     * 2. 起播后快照里 AP 级候选接口上的可用 IPv4（不要求新出现，排除站点地址）；
     * 3. [wlanFallback] 开启时，wlan 级候选接口上的可用 IPv4 恰好只有一个才取。
     *
     * 全无 → `null`。
     */
    fun pickInterface(
        before: Map<String, Set<String>>,
        after: Map<String, Set<String>>,
        stationIp: String? = null,
        wlanFallback: Boolean = true,
    ): Pair<String, String>? {
        // tier 1：候选接口上新出现的 IPv4，排除站点地址——首选。
        val tier1 = ArrayList<Triple<Int, String, String>>()
        // An interface missing from the before snapshot gets an empty seen set, so every one of
        // its addresses counts as new.
        for ((name, ips) in after) {
            // Excluded interfaces are skipped before any address is looked at.
            val rank = rankOf(name) ?: continue
            val seen = before[name].orEmpty()
            for (ip in ips) {
                if (ip !in seen && ip != stationIp && usableIpv4(ip)) tier1 += Triple(rank, name, ip)
            }
        }
        best(tier1)?.let { return it }
        // The all list ignores newness but still drops the station address and unusable literals.
        // Rank-2 entries collected here are never chosen later.
        val all = ArrayList<Triple<Int, String, String>>()
        for ((name, ips) in after) {
            val rank = rankOf(name) ?: continue
            for (ip in ips) {
                if (ip != stationIp && usableIpv4(ip)) all += Triple(rank, name, ip)
            }
        }
        // tier 2：AP 级接口带 IPv4 即候选（不要求「新出现」）。
        best(all.filter { it.first == RANK_AP })?.let { return it }
        // With the fallback off, a wlan-level interface can only be picked in tier 1, as a newly
        // appeared address.
        if (!wlanFallback) return null
        // tier 3：wlan 级接口上恰有唯一一个可用 IPv4 才取，多个则无从确定。
        all.filter { it.first == RANK_WLAN }.let { present ->
            if (present.size == 1) return Pair(present[0].second, present[0].third)
        }
        // Also reached when wlan-level interfaces carry two or more usable addresses, for example
        // wlan0 and wlan1 with one each.
        return null
    }

    /** 层内按 等级 + 名字 + IP 取最小（快照是 Map，无序；排序保证结果确定、可测）。 */
    private fun best(cands: List<Triple<Int, String, String>>): Pair<String, String>? =
        cands.sortedWith(compareBy({ it.first }, { it.second }, { it.third })).firstOrNull()?.let { Pair(it.second, it.third) }

    /** 接口候选等级：0 AP / 1 wlan / 2 其它；null = 排除（空名或命中排除前缀）。 */
    internal fun rankOf(name: String): Int? {
        // Locale.ROOT keeps the lowercasing independent of the device locale, so the prefix checks
        // behave the same everywhere.
        val lower = name.lowercase(Locale.ROOT)
        if (lower.isEmpty()) return null
        // Exclusion is checked before the AP and wlan prefixes, so a name such as p2p-wlan0 is
        // dropped rather than ranked.
        if (EXCLUDED_PREFIXES.any { lower.startsWith(it) }) return null
        if (AP_PREFIXES.any { lower.startsWith(it) }) return RANK_AP
        if (WLAN_PREFIXES.any { lower.startsWith(it) }) return RANK_WLAN
        // Any non-empty name that matches none of the lists, such as br0, gets rank 2.
        return RANK_OTHER
    }

    /**
     * IPv4 字面可用性：须为四段、每段 1–3 位 ASCII 数字且不大于 255。
     * 不可用：首段 0 / 回环 127.x / 链路本地 169.254.x / 224 起的多播与保留段。
     */
    fun usableIpv4(text: String): Boolean {
        // split keeps empty segments, so "1..2.3" yields an empty part and is rejected below.
        val parts = text.split('.')
        if (parts.size != 4) return false
        val octets = parts.map { p ->
            // 只收 ASCII 数字，其它数字字符一律拒掉。
            if (p.isEmpty() || p.length > 3 || p.any { it !in '0'..'9' }) return false
            p.toInt()
        }
        // "256" passes the digit check and is rejected only here.
        if (octets.any { it > 255 }) return false
        val a = octets[0]; val b = octets[1]
        return a != 0 && a != 127 && !(a == 169 && b == 254) && a < 224
    }

    /** 各频段在无信道信息时取的常见频率（MHz）。 */
    const val DEFAULT_2G_MHZ = 2437
    const val DEFAULT_5G_MHZ = 5745

    /**
     * 估算 SoftAP 频率及其来源：[reportedMhz] 是标准 Wi-Fi 信道频率（见 [isWifiChannelFrequency]）→
     * 照用且来源 REPORTED；否则走 [hint] 的标准信道映射（CONFIGURED）；否则按频段取常见频率
     * （ASSUMED_BAND），连频段都无 → 2.4G 常见频率（ASSUMED_DEFAULT）。
     */
    fun estimateFrequency(hint: HotspotBandHint?, reportedMhz: Int = 0): Pair<Int, HotspotFrequencySource> {
        // The default of 0 fails this check, so callers without a reported value fall through to
        // the hint.
        if (isWifiChannelFrequency(reportedMhz)) return reportedMhz to HotspotFrequencySource.REPORTED
        val band = hint?.band
        // A channel of 0 means unknown. A hint with a channel but no band cannot be mapped and
        // falls to the band defaults.
        if (hint != null && band != null && hint.channel > 0) {
            // If the channel is not valid for the band, for example 14 on 5 GHz, frequencyOf
            // returns null and the band default is used.
            frequencyOf(hint.channel, band)?.let { return it to HotspotFrequencySource.CONFIGURED }
        }
        return when (band) {
            // 5745 is channel 149 by frequencyOf (5000 + 149 × 5), and 2437 is channel 6 (2407 + 6
            // × 5).
            WifiBand.GHZ_5 -> DEFAULT_5G_MHZ to HotspotFrequencySource.ASSUMED_BAND
            WifiBand.GHZ_2 -> DEFAULT_2G_MHZ to HotspotFrequencySource.ASSUMED_BAND
            null -> DEFAULT_2G_MHZ to HotspotFrequencySource.ASSUMED_DEFAULT
        }
    }

    /**
     * MHz 是否为 Wi-Fi 标准信道中心频率：2.4G 的 2412–2472（步进 5）与 2484；
     * 5G 的 5160–5885（步进 5）。
     */
    fun isWifiChannelFrequency(mhz: Int): Boolean = when (mhz) {
        // 2484 is channel 14, which lies outside the 5 MHz grid of channels 1–13.
        2484 -> true
        in 2412..2472 -> (mhz - 2407) % 5 == 0
        in 5160..5885 -> (mhz - 5000) % 5 == 0
        else -> false
    }

    /** 信道号 + 频段 → 标准信道中心频率 MHz；信道不存在于该频段 → null。 */
    fun frequencyOf(channel: Int, band: WifiBand): Int? = when (band) {
        WifiBand.GHZ_2 -> when (channel) {
            in 1..13 -> 2407 + channel * 5
            14 -> 2484
            else -> null
        }
        // The range 32..177 maps onto exactly 5160..5885, the span isWifiChannelFrequency accepts.
        // For example, channel 36 gives 5180.
        WifiBand.GHZ_5 -> if (channel in 32..177) 5000 + channel * 5 else null
    }

    /**
     * 旧式频段提示：频段编号（0 = 2.4G，1 = 5G，其它 → 频段未知）+ 信道（缺省或负数按 0）。
     * 两者皆无 → null。
     */
    fun bandHintFromLegacy(apBand: Int?, apChannel: Int?): HotspotBandHint? {
        // One non-null argument is enough. A channel alone produces a hint with a null band.
        if (apBand == null && apChannel == null) return null
        val band = when (apBand) {
            LEGACY_BAND_2G -> WifiBand.GHZ_2
            LEGACY_BAND_5G -> WifiBand.GHZ_5
            else -> null
        }
        // A negative channel such as -1 becomes 0, meaning unknown.
        return HotspotBandHint(band = band, channel = (apChannel ?: 0).coerceAtLeast(0))
    }

    private const val LEGACY_BAND_2G = 0
    private const val LEGACY_BAND_5G = 1

    /**
     * 描述文本 → 频段提示。先匹配 [CHANNELS_ENTRY]（组 1 频段位、组 2 信道）；无匹配时取
     * [BAND_FIELD] 的频段位与 [CHANNEL_FIELD] 的信道。频段位 1 = 2.4G、2 = 5G，其它 → 频段未知；
     * 空文本、无任何匹配或频段位不是数字 → null；信道缺失 → 0。
     */
    fun bandHintFromDescription(text: String?): HotspotBandHint? {
        if (text.isNullOrEmpty()) return null
        // Only the first band=channel pair inside the braces is read. For example,
        // "Channels={2=36, ...}" gives 5 GHz with channel 36.
        val entry = CHANNELS_ENTRY.find(text)
        val bandBits: Int
        val channel: Int
        if (entry != null) {
            // The groups are digits only, so the conversion fails only on overflow, which makes
            // the whole result null.
            bandBits = entry.groupValues[1].toIntOrNull() ?: return null
            channel = entry.groupValues[2].toIntOrNull() ?: 0
        } else {
            // The word boundary and the = after "Channel" keep a "Channels={" entry from matching
            // here. For example, "Band=1 Channel=6" gives 2.4 GHz with channel 6.
            bandBits = BAND_FIELD.find(text)?.groupValues?.get(1)?.toIntOrNull() ?: return null
            channel = CHANNEL_FIELD.find(text)?.groupValues?.get(1)?.toIntOrNull() ?: 0
        }
        val band = when (bandBits) {
            BAND_BIT_2G -> WifiBand.GHZ_2
            BAND_BIT_5G -> WifiBand.GHZ_5
            else -> null
        }
        // An unrecognized band value such as 3 still returns a hint, with a null band and the
        // channel kept.
        return HotspotBandHint(band, channel.coerceAtLeast(0))
    }

    private const val BAND_BIT_2G = 1
    private const val BAND_BIT_5G = 2
    private val CHANNELS_ENTRY = Regex("\\bChannels\\s*=\\s*\\{\\s*(\\d+)=(\\d+)")
    private val BAND_FIELD = Regex("\\bBand\\s*=\\s*(\\d+)")
    private val CHANNEL_FIELD = Regex("\\bChannel\\s*=\\s*(\\d+)")

    /** 热点安全类型编号 → [HotspotSecurity]；null 或未知编号 → UNKNOWN。 */
    fun securityOf(type: Int?): HotspotSecurity = when (type) {
        1, 2 ->
            HotspotSecurity.OK
        3 ->
            HotspotSecurity.WPA3_ONLY
        0, 4, 5 ->
            HotspotSecurity.NO_PASSPHRASE
        else -> HotspotSecurity.UNKNOWN
    }

    /**
     * BSSID 选用。优先级：配置的 BSSID → 上报的 BSSID → 接口硬件 MAC → 链路本地推得的 MAC → 占位。
     * 各来源先经 [MacText] 规范化，不合格即跳过。
     */
    fun pickBssid(
        configBssid: String?,
        interfaceMac: ByteArray?,
        reportedBssid: String? = null,
        linkLocalMac: String? = null,
    ): Pair<String, HotspotMacSource> {
        // Sources are tried in order, and the first one that normalizes to a valid unicast MAC
        // wins. A malformed or multicast value falls through to the next source.
        MacText.normalize(configBssid)?.let { return it to HotspotMacSource.CONFIG }
        MacText.normalize(reportedBssid)?.let { return it to HotspotMacSource.REPORTED }
        // The interface MAC is used only when it is exactly six bytes long.
        MacText.of(interfaceMac)?.let { return it to HotspotMacSource.INTERFACE }
        MacText.normalize(linkLocalMac)?.let { return it to HotspotMacSource.LINK_LOCAL }
        return MacText.PLACEHOLDER to HotspotMacSource.PLACEHOLDER
    }

    /**
     * 从系统给的 SSID 取可上报的名字，或 null（无可靠名 → 调用方走占位）。剥外层引号；
     * null / 剥引号后为空 / `<unknown ssid>` 都返 null。
     */
    fun networkName(raw: String?): String? {
        // For example, "\"Home\"" becomes Home, and a bare "\"\"" strips to empty and gives null.
        val name = raw?.let { stripQuotes(it) }?.takeIf { it.isNotEmpty() } ?: return null
        // This comparison runs after stripping, so a quoted "<unknown ssid>" is rejected too.
        if (name == UNKNOWN_SSID) return null
        return name
    }

    private const val UNKNOWN_SSID = "<unknown ssid>"

    /**
     * Quotes are removed only when both ends have one, so a lone quote character stays as it is.
     */
    private fun stripQuotes(s: String): String =
        if (s.length >= 2 && s.startsWith('"') && s.endsWith('"')) s.substring(1, s.length - 1) else s

    // --- 接口候选规则 ---------------------------

    /** 接口候选等级（小者优）。 */
    private const val RANK_AP = 0
    private const val RANK_WLAN = 1
    private const val RANK_OTHER = 2

    /** 排除的接口名前缀。 */
    private val EXCLUDED_PREFIXES = listOf(
        "lo", "dummy", "ppp", "rmnet", "r_rmnet", "ccmni", "ccemni", "seth", "clat", "v4-", "tun", "ipsec", "ip6tnl", "ip_vti",
        "ip6_vti", "sit", "gre", "ifb", "bond", "teql", "eth", "usb", "rndis", "bt-pan", "p2p", "aware",
    )

    /** AP 级接口名前缀。 */
    private val AP_PREFIXES = listOf("ap", "swlan", "softap", "uap")

    /** wlan 级接口名前缀。 */
    private val WLAN_PREFIXES = listOf("wlan", "wifi", "mlan")
}
