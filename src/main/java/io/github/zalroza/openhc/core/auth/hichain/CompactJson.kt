/*
 * Turns kotlinx JSON trees and plain string maps into compact JSON text with no whitespace.
 * Entries are written in the order the source iterates them, so the same input always gives the
 * same bytes. write recurses through objects and arrays with the private append. Every string and
 * key goes through the private quote, which escapes quotes, backslashes and control characters. No
 * state is shared between calls: each call builds its own StringBuilder.
 */
package io.github.zalroza.openhc.core.auth.hichain

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * 紧凑的 JSON 序列化：不带空白，按元素原有顺序写出。
 */
internal object CompactJson {

    private const val HEX = "0123456789abcdef"

    fun write(element: JsonElement): String = StringBuilder().also { append(it, element) }.toString()

    /** 写出一个字符串到字符串的映射：{"k1":"v1","k2":"v2"}，按映射的迭代顺序。 */
    fun writeStringMap(map: Map<String, String>): String = buildString {
        append('{')
        // The flag puts a comma before every entry except the first, so an empty map gives "{}".
        var first = true
        for ((key, value) in map) {
            if (!first) {
                append(',')
            }
            quote(this, key)
            append(':')
            quote(this, value)
            first = false
        }
        append('}')
    }

    /** 把字符串写成带引号的 JSON 字符串（转义引号、反斜杠、控制字符）。 */
    fun quote(value: String): String = StringBuilder().also { quote(it, value) }.toString()

    private fun append(sb: StringBuilder, element: JsonElement) {
        when (element) {
            is JsonObject -> {
                sb.append('{')
                // Same first-entry comma rule as writeStringMap; an empty object gives "{}".
                var first = true
                for ((key, value) in element) {
                    if (!first) {
                        sb.append(',')
                    }
                    quote(sb, key)
                    sb.append(':')
                    append(sb, value)
                    first = false
                }
                sb.append('}')
            }
            is JsonArray -> {
                sb.append('[')
                // A comma goes only before items with index above 0, so an empty array gives "[]".
                element.forEachIndexed { index, item ->
                    if (index > 0) {
                        sb.append(',')
                    }
                    append(sb, item)
                }
                sb.append(']')
            }
            is JsonNull -> sb.append("null")
            is JsonPrimitive -> {
                // 字符串要加引号；数字和布尔值原样写出（kotlinx 原样输出数字字面量）。
                if (element.isString) {
                    quote(sb, element.content)
                } else {
                    sb.append(element.content)
                }
            }
        }
    }

    private fun quote(sb: StringBuilder, value: String) {
        sb.append('"')
        for (ch in value) {
            when (ch) {
                '"' -> sb.append("\\\"")
                '\\' -> sb.append("\\\\")
                '\b' -> sb.append("\\b")
                '\u000C' -> sb.append("\\f")
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                '\t' -> sb.append("\\t")
                else -> if (ch.code < 0x20) {
                    sb.append("\\u00")
                    sb.append(HEX[ch.code shr 4])
                    sb.append(HEX[ch.code and 0xF])
                } else {
                    sb.append(ch)
                }
            }
        }
        sb.append('"')
    }
}
