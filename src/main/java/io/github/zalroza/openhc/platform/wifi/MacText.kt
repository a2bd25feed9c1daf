package io.github.zalroza.openhc.platform.wifi

import io.github.zalroza.openhc.core.common.toHex

/**
 * MAC 文本工具（无 Android 依赖）——只管显示 / 解析 / 规范化。
 */
object MacText {

    /** 无可用 MAC 时的占位文本。 */
    const val PLACEHOLDER: String = "02:00:00:00:00:00"

    private val MAC = Regex("[0-9a-f]{2}([:-][0-9a-f]{2}){5}")

    /**
     * 原始字符串 → 规范形式（去首尾空白、小写、`-` 换 `:`）。格式不符、属排除地址或
     * 组播位置位 → null。
     */
    fun normalize(text: String?): String? {
        val lower = text?.trim()?.lowercase() ?: return null
        if (!MAC.matches(lower)) return null
        val n = lower.replace('-', ':')
        if (n in setOf("00:00:00:00:00:00", "02:00:00:00:00:00", "ff:ff:ff:ff:ff:ff")) return null
        // 首字节最低位为组播位，置位的不是单播 MAC。
        val first = n.substring(0, 2).toInt(radix = 16)
        if ((first and 0x01) == 0x01) return null
        return n
    }

    /** 原始 6 字节 → 规范字符串（经 [normalize]）；null 或非 6 字节 → null。 */
    fun of(bytes: ByteArray?): String? {
        if (bytes == null || bytes.size != 6) return null
        return normalize(bytes.toHex().chunked(2).joinToString(":"))
    }

    /**
     * 仅当 16 字节地址是 `fe80::/64` 下**可逆的 EUI-64** 时，才从中反推 MAC；否则 null。
     * EUI-64 的 u/l 位被反转，故首字节需异或 0x02 还原。
     */
    fun fromLinkLocal(address: ByteArray?): String? {
        if (address == null || address.size != 16) return null
        if (address[0] != 0xfe.toByte() || address[1] != 0x80.toByte()) return null
        // 必须是 fe80::/64——第 2–7 字节须全为 0。
        for (i in 2..7) if (address[i].toInt() != 0) return null
        // 仅可逆 EUI-64 才反推：第 11–12 字节必须是 ff:fe（EUI-64 在 MAC 中间插入的固定标记）。
        if (address[11] != 0xff.toByte() || address[12] != 0xfe.toByte()) return null
        return of(
            byteArrayOf(
                (address[8].toInt() xor 0x02).toByte(), address[9], address[10],
                address[13], address[14], address[15],
            )
        )
    }

    /**
     * 日志里遮蔽 MAC：保留第 1 组与最后 2 组作关联线索，中间 3 组打 `**`。
     * null → 空串；非六组形态输出 `**`；占位原样返回。
     */
    fun mask(mac: String?): String {
        if (mac == null) return ""
        val g = mac.split(':')
        if (g.size != 6) return "**"
        if (mac.equals(PLACEHOLDER, ignoreCase = true)) return PLACEHOLDER
        return "${g[0]}:**:**:**:${g[4]}:${g[5]}"
    }
}
