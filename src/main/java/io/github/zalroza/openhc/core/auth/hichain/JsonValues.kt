package io.github.zalroza.openhc.core.auth.hichain

import io.github.zalroza.openhc.core.common.codec.JsonCodec
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Reading dynamic JSON without throwing: a missing, wrong-typed or unparsable value reads as null.
 *
 * Object field names match ASCII case-insensitively; [exactString] reads a field by its exact
 * spelling.
 */

internal fun parseJsonObject(text: String, what: String): JsonObject =
    JsonCodec.parseObject(text, what)

/**
 * When several keys differ only in case, the first entry in iteration order wins. The length check
 * lets a wrong-length key skip the per-character compare.
 */
internal fun JsonObject.field(name: String): JsonElement? =
    entries.firstOrNull { entry ->
        entry.key.length == name.length &&
            entry.key.indices.all { i -> asciiLower(entry.key[i]) == asciiLower(name[i]) }
    }?.value

internal fun JsonObject.intValue(name: String): Int? = field(name).numberAsInt()

/**
 * Saturating conversion of a JSON number to Int; fractions truncate toward zero. Strings, null and
 * NaN read as null.
 */
internal fun JsonElement?.numberAsInt(): Int? {
    // JsonNull is itself a JsonPrimitive, so the next line has to exclude it by name.
    val primitive = this as? JsonPrimitive ?: return null
    if (primitive is JsonNull || primitive.isString) return null
    // Quoted numbers such as "5" are refused above. Booleans fail to parse here and read as null.
    // Exponent forms parse, so 1e3 reads as 1000.
    val value = primitive.content.toDoubleOrNull() ?: return null
    if (value.isNaN()) return null
    return when {
        // For example, 3e9 gives 2147483647, -5e9 gives -2147483648 and -2.7 gives -2.
        value >= Int.MAX_VALUE -> Int.MAX_VALUE
        value <= Int.MIN_VALUE -> Int.MIN_VALUE
        else -> value.toInt()
    }
}

/** The number as Int only when it is integral and within Int range; otherwise null. */
internal fun JsonElement?.strictInt(): Int? {
    val primitive = this as? JsonPrimitive ?: return null
    if (primitive is JsonNull || primitive.isString) return null
    val value = primitive.content.toDoubleOrNull() ?: return null
    // Infinity equals its own floor and passes this check. The range test on the next line rejects
    // it.
    if (value.isNaN() || value != kotlin.math.floor(value)) return null
    if (value > Int.MAX_VALUE || value < Int.MIN_VALUE) return null
    return value.toInt()
}

internal fun JsonObject.stringValue(name: String): String? = field(name).stringOrNull()

internal fun JsonObject.objectValue(name: String): JsonObject? = field(name) as? JsonObject

/** Exact-case read, for fields whose member name must match exactly. */
internal fun JsonObject.exactString(name: String): String? = this[name].stringOrNull()

/** Content of a JSON string primitive, else null. */
private fun JsonElement?.stringOrNull(): String? = (this as? JsonPrimitive)?.takeIf { it.isString }?.content

internal fun JsonObject.hexValue(name: String, maxBytes: Int): ByteArray? =
    stringValue(name)?.let { hex -> decodeHex(hex, maxBytes) }

/** Length-bounded hex: returns null instead of throwing on malformed or oversized peer input. */
internal fun decodeHex(text: String, maxBytes: Int): ByteArray? {
    // An odd length is rejected. With maxBytes 16, at most 32 hex characters are accepted.
    if (text.length % 2 != 0 || text.length / 2 > maxBytes) return null
    return ByteArray(text.length / 2) { i ->
        val hi = Character.digit(text[i * 2], 16)
        val lo = Character.digit(text[i * 2 + 1], 16)
        // Character.digit also accepts non-ASCII digits, such as fullwidth ones. The 0x7F test
        // keeps the input to ASCII hex only.
        if (hi < 0 || lo < 0 || text[i * 2] > '\u007F' || text[i * 2 + 1] > '\u007F') return null
        ((hi shl 4) or lo).toByte()
    }
}

/**
 * Returns the index one past the JSON object that starts at [start], or -1. Braces and brackets
 * inside strings are ignored.
 */
internal fun jsonObjectEnd(text: CharSequence, start: Int): Int {
    if (start >= text.length || text[start] != '{') return -1
    var depth = 0
    var inString = false
    var escaped = false
    for (i in start until text.length) {
        val c = text[i]
        when {
            inString -> when {
                escaped -> escaped = false
                c == '\\' -> escaped = true
                c == '"' -> inString = false
            }
            // Only a quote outside a string opens one. Inside a string, escapes are tracked so
            // that \" does not close it.
            c == '"' -> inString = true
            // Braces and brackets share one depth counter, so the object ends when the depth
            // returns to zero.
            c == '{' || c == '[' -> depth++
            c == '}' || c == ']' -> if (--depth == 0) return i + 1
        }
    }
    // An unterminated object, or one cut off inside a string, gives -1.
    return -1
}

// ASCII-only lowercase, so non-ASCII letters never fold onto ASCII ones.
private fun asciiLower(c: Char): Char = if (c in 'A'..'Z') c + ('a' - 'A') else c
