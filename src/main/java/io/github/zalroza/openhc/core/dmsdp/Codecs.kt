/*
 * Byte-level helpers shared by the DMSDP code: strict UTF-8 decoding that reports bad text as
 * malformed wire data, an ASCII digit test, big-endian int32 writing and reading, and a bounds
 * check for slices.
 */
package io.github.zalroza.openhc.core.dmsdp

import io.github.zalroza.openhc.core.common.MalformedMessageException
import io.github.zalroza.openhc.core.common.codec.Utf8
import java.nio.charset.CharacterCodingException

/** 严格 UTF-8 解码，非法按线上畸形处理。 */
internal fun ByteArray.strictUtf8(offset: Int = 0, length: Int = size - offset, what: String): String =
    try {
        Utf8.decodeStrict(this, offset, length)
    } catch (error: CharacterCodingException) {
        // Decoding failures are rethrown as MalformedMessageException, with the field name in the
        // message, so callers handle them like any other malformed message.
        throw MalformedMessageException("$what 不是合法的 UTF-8", error)
    }

/** 非空且每个字符都在 `'0'..'9'`（ASCII 十进制）。 */
internal fun String.isAsciiDecimal(): Boolean =
    isNotEmpty() && all { it in '0'..'9' }


/** 按大端写入 int32。 */
internal fun ByteArray.putS32Be(offset: Int, value: Int) {
    // ushr followed by toByte keeps the low 8 bits of each shift, so 0x12345678 is written as the
    // bytes 12 34 56 78.
    this[offset] = (value ushr 24).toByte()
    this[offset + 1] = (value ushr 16).toByte()
    this[offset + 2] = (value ushr 8).toByte()
    this[offset + 3] = value.toByte()
}

/** 按大端读取 int32。 */
internal fun ByteArray.readS32Be(offset: Int): Int =
    ((this[offset].toInt() and 0xFF) shl 24) or
        ((this[offset + 1].toInt() and 0xFF) shl 16) or
        ((this[offset + 2].toInt() and 0xFF) shl 8) or
        (this[offset + 3].toInt() and 0xFF)

/** 校验 `[offset, offset + length)` 落在 [data] 内，否则抛 [IllegalArgumentException]。 */
internal fun checkRange(data: ByteArray, offset: Int, length: Int) {
    // The check is written as offset <= size - length rather than offset + length <= size, so that
    // a large length cannot overflow the sum. For example, with size 8, offset 4 and length 4
    // pass, while offset 5 fails.
    require(offset >= 0 && length >= 0 && offset <= data.size - length) {
        "范围非法: offset=$offset length=$length size=${data.size}"
    }
}
