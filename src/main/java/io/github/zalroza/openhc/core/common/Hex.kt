/*
 * Converts byte arrays to and from hexadecimal text, two characters per byte with the high nibble
 * first, offered both as extensions and as plain functions.
 */
package io.github.zalroza.openhc.core.common

/*
 * 十六进制编解码。
 */

private const val LOWER_DIGITS = "0123456789abcdef"
private const val UPPER_DIGITS = "0123456789ABCDEF"

/** 将字节数组编码为十六进制字符串（默认小写，无分隔符） */
fun ByteArray.toHex(upperCase: Boolean = false): String {
    val digits = if (upperCase) UPPER_DIGITS else LOWER_DIGITS
    val chars = CharArray(size * 2)
    for (i in indices) {
        // Masking gives 0..255, so byte -1 becomes 0xFF and is written as "ff".
        val v = this[i].toInt() and 0xFF
        chars[i * 2] = digits[v ushr 4]
        chars[i * 2 + 1] = digits[v and 0xF]
    }
    return String(chars)
}

/** [ByteArray.toHex] 的函数写法。 */
@JvmName("hexOf")
fun toHex(bytes: ByteArray, upperCase: Boolean = false): String = bytes.toHex(upperCase)

/**
 * 十六进制字符串 → 字节数组（大小写都接受，必须是偶数长度）。
 *
 * 长度为奇数或含非十六进制字符时抛 [IllegalArgumentException]。
 */
fun String.hexToBytes(): ByteArray {
    require(length % 2 == 0) { "十六进制长度必须是偶数: $length" }
    val out = ByteArray(length / 2)
    for (i in out.indices) {
        // Character.digit returns -1 for a non-hex character, which the check below rejects. Both
        // cases of a-f are accepted.
        val hi = Character.digit(this[i * 2], 16)
        val lo = Character.digit(this[i * 2 + 1], 16)
        require(hi >= 0 && lo >= 0) { "不是十六进制字符: 位置 ${i * 2}" }
        out[i] = ((hi shl 4) or lo).toByte()
    }
    return out
}

/** [String.hexToBytes] 的函数写法。 */
@JvmName("bytesOfHex")
fun hexToBytes(text: String): ByteArray = text.hexToBytes()
