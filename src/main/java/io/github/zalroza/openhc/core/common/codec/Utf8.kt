package io.github.zalroza.openhc.core.common.codec

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction

/**
 * 严格 UTF-8 解码：非法字节序列抛异常，不替换。
 */
object Utf8 {

    /**
     * 把 [data] 的 `[offset, offset+[length])` 按严格 UTF-8 解码。
     *
     * @throws CharacterCodingException 序列非法
     * @throws IllegalArgumentException 范围非法（调用方 bug）
     */
    @Throws(CharacterCodingException::class)
    fun decodeStrict(data: ByteArray, offset: Int = 0, length: Int = data.size - offset): String {
        require(offset >= 0 && length >= 0 && offset <= data.size - length) {
            "范围非法: offset=$offset length=$length size=${data.size}"
        }
        // A new decoder is made on each call because CharsetDecoder keeps state and cannot be
        // shared across threads.
        val decoder = Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
        // With REPORT, bad input throws CharacterCodingException instead of being replaced by
        // U+FFFD.
        return decoder.decode(ByteBuffer.wrap(data, offset, length)).toString()
    }
}
