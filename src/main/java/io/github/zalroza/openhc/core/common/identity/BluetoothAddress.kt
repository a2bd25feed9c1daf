/*
 * Converts between 6-byte Bluetooth addresses and their 17-character text form. parse checks the
 * length, the separators and every hex digit with require. format reuses the shared toHex helper
 * and inserts colons.
 */
package io.github.zalroza.openhc.core.common.identity

import io.github.zalroza.openhc.core.common.toHex

/**
 * 蓝牙地址的解析与格式化。解析接受 `:` 或 `-` 分隔（须一致），格式化输出大写、冒号分隔。
 */
object BluetoothAddress {
    const val SIZE = 6

    /** 取不到真实地址时使用的不可用占位地址。 */
    const val UNAVAILABLE = "02:00:00:00:00:00"

    private const val FORMAT_ERROR = "蓝牙地址格式应为 AA:BB:CC:DD:EE:FF"

    fun parse(text: String): ByteArray {
        require(text.length == 17) { FORMAT_ERROR }
        // The third character fixes the separator, and every later separator must match it, so
        // text mixing ':' and '-' is rejected.
        val separator = text[2]
        require(separator == ':' || separator == '-') { FORMAT_ERROR }
        val result = ByteArray(SIZE)
        for (i in 0 until SIZE) {
            if (i > 0) require(text[i * 3 - 1] == separator) { FORMAT_ERROR }
            val index = i * 3
            // Byte i sits at characters 3i and 3i+1; for example, byte 5 reads positions 15 and
            // 16.
            val high = hexDigit(text[index])
            val low = hexDigit(text[index + 1])
            require(high >= 0 && low >= 0) { FORMAT_ERROR }
            // For example, 'A' and 'b' give 10 and 11, which combine into 0xAB.
            result[i] = ((high shl 4) or low).toByte()
        }
        return result
    }

    /** 格式化为大写、冒号分隔的地址。 */
    fun format(address: ByteArray): String {
        require(address.size == SIZE) { "蓝牙地址应为 $SIZE 字节" }
        val hex = toHex(address, true)
        return buildString(17) {
            repeat(SIZE) { index ->
                if (index > 0) append(':')
                // hex has two characters per byte, so byte index maps to the characters from
                // 2·index up to 2·index+2.
                append(hex, index * 2, index * 2 + 2)
            }
        }
    }

    /**
     * -1 marks a character that is not a hex digit; the require in parse rejects it.
     */
    private fun hexDigit(c: Char): Int = when (c) {
        in '0'..'9' -> c - '0'
        in 'a'..'f' -> c - 'a' + 10
        in 'A'..'F' -> c - 'A' + 10
        else -> -1
    }
}
