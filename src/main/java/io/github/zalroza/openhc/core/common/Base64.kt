/*
 * Converts between bytes and padded standard Base64 text. encode packs each 3 bytes into a 24-bit
 * value and emits four 6-bit table indexes, padding a short tail with '='. decode strips
 * whitespace, checks length and characters, and unpacks each 4-character block into up to 3 bytes.
 */
package io.github.zalroza.openhc.core.common

/**
 * Base64 编解码。
 *
 * 标准字符表（A–Z a–z 0–9 + /），带 '=' 填充。解码时容忍并跳过空白字符（换行/空格）。
 */
object Base64 {

    private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"

    /**
     * Reverse lookup from ASCII code to 6-bit value. Every code not in ALPHABET, including '=',
     * stays -1, so decode rejects it.
     */
    private val DECODE = IntArray(128) { -1 }.also { table ->
        ALPHABET.forEachIndexed { i, c -> table[c.code] = i }
    }

    /** 字节数组 → Base64 文本（无换行，带 '=' 填充） */
    fun encode(data: ByteArray): String {
        // This is the exact output length: 4 input bytes give (4 + 2) / 3 * 4 = 8 characters.
        val sb = StringBuilder((data.size + 2) / 3 * 4)
        var i = 0
        while (i + 3 <= data.size) {
            val v = (data[i].u() shl 16) or
                (data[i + 1].u() shl 8) or
                data[i + 2].u()
            sb.append(ALPHABET[v ushr 18])
            sb.append(ALPHABET[(v ushr 12) and 0x3F])
            sb.append(ALPHABET[(v ushr 6) and 0x3F])
            sb.append(ALPHABET[v and 0x3F])
            i += 3
        }
        when (data.size - i) {
            1 -> {
                val v = data[i].u() shl 16
                sb.append(ALPHABET[v ushr 18])
                sb.append(ALPHABET[(v ushr 12) and 0x3F])
                sb.append("==")
            }
            2 -> {
                val v = (data[i].u() shl 16) or (data[i + 1].u() shl 8)
                sb.append(ALPHABET[v ushr 18])
                sb.append(ALPHABET[(v ushr 12) and 0x3F])
                sb.append(ALPHABET[(v ushr 6) and 0x3F])
                sb.append('=')
            }
        }
        return sb.toString()
    }

    /**
     * Base64 文本 → 字节数组。跳过输入中的空白字符（空格、\r、\n、\t）。
     * 长度（去空白后）必须是 4 的倍数，否则抛 [IllegalArgumentException]。
     */
    fun decode(text: String): ByteArray {
        val clean = text.filter { !it.isWhitespace() }
        require(clean.length % 4 == 0) { "Base64 长度必须是 4 的倍数: ${clean.length}" }
        if (clean.isEmpty()) return ByteArray(0)

        val padding = when {
            clean.endsWith("==") -> 2
            clean.endsWith("=") -> 1
            else -> 0
        }
        val outSize = clean.length / 4 * 3 - padding
        val out = ByteArray(outSize)
        var o = 0

        for (block in 0 until clean.length / 4) {
            var v = 0
            for (k in 0 until 4) {
                val pos = block * 4 + k
                val c = clean[pos]
                val bits = when {
                    // '=' counts as zero bits only in the padding slots at the end of the last
                    // block. For "TQ==", T=19 and Q=16 give v=0x4D0000, and only the first byte
                    // 0x4D is kept because outSize is 1.
                    c == '=' && block == clean.length / 4 - 1 && k >= 4 - padding -> 0
                    c.code < 128 -> DECODE[c.code]
                    else -> -1
                }
                require(bits >= 0) { "不是 Base64 字符: 位置 $pos" }
                v = (v shl 6) or bits
            }
            // The o < outSize guards drop the zero bytes that came from padding slots.
            if (o < outSize) out[o++] = (v ushr 16).toByte()
            if (o < outSize) out[o++] = (v ushr 8).toByte()
            if (o < outSize) out[o++] = v.toByte()
        }
        return out
    }

    /**
     * Masks off the sign so a byte like -1 becomes 255. Without it, sign extension would set high
     * bits and push the table index out of range.
     */
    private fun Byte.u(): Int = this.toInt() and 0xFF
}
