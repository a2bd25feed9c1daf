/*
 * Splits a byte stream into whole top-level JSON objects by tracking brace and bracket depth and
 * whether the scan is inside a string, without parsing values. Bytes build up in current from the
 * opening brace. When depth returns to zero, the buffer is strictly decoded as UTF-8, emitted, and
 * reset. State persists across feed calls, so one object may span several chunks and one chunk may
 * yield several objects.
 */
package io.github.zalroza.openhc.core.auth

import io.github.zalroza.openhc.core.common.MalformedMessageException
import io.github.zalroza.openhc.core.common.codec.Utf8
import java.io.ByteArrayOutputStream
import java.nio.charset.CharacterCodingException

/**
 * 认证 JSON 的流式分帧器。从传输层 feed 任意块；完成的对象逐个下发。
 *
 * 单条消息超过上限或不是合法 UTF-8 时抛出 [MalformedMessageException]。
 */
class AuthJsonFramer(private val maxMessageBytes: Int = MAX_MESSAGE_BYTES) {
    private val current = ByteArrayOutputStream()
    private var started = false
    private var depth = 0
    private var inString = false
    private var escaped = false

    /**
     * True from an object's opening brace until its matching close, that is, while a partial
     * message is buffered.
     */
    val hasPendingData: Boolean get() = started

    /** 喂入一段字节；返回本次完成的消息（通常为 0 或 1 条）。非法即抛。 */
    fun feed(bytes: ByteArray, offset: Int, length: Int): List<String> {
        require(offset >= 0 && length >= 0 && offset + length <= bytes.size) { "范围非法" }
        val out = mutableListOf<String>()
        for (i in offset until offset + length) {
            val c = bytes[i].toInt() and 0xFF
            // Between messages only whitespace is skipped; any other byte except an opening brace
            // throws.
            if (!started) {
                when (c) {
                    TAB, LF, CR, SPACE -> continue
                }
                if (c != OPEN_BRACE) throw MalformedMessageException("认证消息必须是 JSON 对象")
                started = true
                depth = 0
                inString = false
                escaped = false
            }
            current.write(c)
            // Checked after each byte, so a message of exactly maxMessageBytes passes and one more
            // byte throws before the object ends.
            if (current.size() > maxMessageBytes) {
                throw MalformedMessageException("认证消息超过 $maxMessageBytes 字节")
            }

            // Inside a string, braces and brackets are not counted; a backslash makes the next
            // byte, such as an escaped quote, non-terminating.
            if (inString) {
                when {
                    escaped -> escaped = false
                    c == BACKSLASH -> escaped = true
                    c == QUOTE -> inString = false
                }
                continue
            }
            when (c) {
                QUOTE -> inString = true
                // Braces and brackets share one counter: for {"a":[1]} depth goes 1, 2, 1, 0, and
                // the message is emitted at the final brace.
                OPEN_BRACE, OPEN_BRACKET -> depth++
                CLOSE_BRACE, CLOSE_BRACKET -> {
                    depth--
                    if (depth == 0) {
                        out += decodeUtf8(current.toByteArray())
                        current.reset()
                        started = false
                    }
                }
            }
        }
        return out
    }

    private fun decodeUtf8(data: ByteArray): String = try {
        Utf8.decodeStrict(data)
    } catch (_: CharacterCodingException) {
        throw MalformedMessageException("认证消息不是合法的 UTF-8")
    }

    companion object {
        const val MAX_MESSAGE_BYTES = 10 * 1024
        private const val TAB = 0x09
        private const val LF = 0x0A
        private const val CR = 0x0D
        private const val SPACE = 0x20
        private const val OPEN_BRACE = 0x7B   // {
        private const val CLOSE_BRACE = 0x7D  // }
        private const val OPEN_BRACKET = 0x5B // [
        private const val CLOSE_BRACKET = 0x5D// ]
        private const val QUOTE = 0x22
        private const val BACKSLASH = 0x5C
    }
}
