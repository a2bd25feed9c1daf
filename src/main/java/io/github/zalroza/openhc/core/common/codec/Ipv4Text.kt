package io.github.zalroza.openhc.core.common.codec

/**
 * 点分十进制 IPv4：4 段、每段十进制、无前导零、段值 0..255 的严格规则。
 */
object Ipv4Text {

    /**
     * 判断 [text] 是否为规范 IPv4。
     *
     * Kotlin 的 [Char.isDigit] 覆盖全部 Unicode 十进制数字，因此单独卡成 ASCII `0`..`9`
     * 范围，避免把阿拉伯-印度数字等非 ASCII 数字计入。
     */
    fun isCanonical(text: String): Boolean {
        // Split keeps empty segments, so inputs like "1..2.3" or a trailing dot fail the length
        // check.
        val parts = text.split('.')
        if (parts.size != 4) return false
        // At most three ASCII digits, so toInt cannot throw or overflow; "256" fails the bound.
        return parts.all { part ->
            (part.length in 1..3
                    && part.all { it in '0'..'9' }
                    && (part.length == 1 || part[0] != '0')
                    && part.toInt() <= 255)
        }
    }
}
