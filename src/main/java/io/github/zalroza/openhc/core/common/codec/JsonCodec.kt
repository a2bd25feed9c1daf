/*
 * Parses JSON text into kotlinx element trees and serializes elements back to UTF-8 bytes. Any
 * parse failure becomes a MalformedMessageException carrying the caller's label, and parseObject
 * adds a top-level object check on top of parse.
 */
package io.github.zalroza.openhc.core.common.codec

import io.github.zalroza.openhc.core.common.MalformedMessageException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * JSON 编解码。
 */
object JsonCodec {

    /** 解析为顶层 JSON 元素，畸形抛 [MalformedMessageException]，内含报错字段名。 */
    fun parse(text: String, what: String): JsonElement =
        try {
            Json.parseToJsonElement(text)
        } catch (e: Exception) {
            // Only the label reaches the message, and the caught exception is not attached.
            throw MalformedMessageException("$what 不是合法 JSON")
        }

    /** 解析为 JSON 对象，非对象抛 [MalformedMessageException]。 */
    fun parseObject(text: String, what: String): JsonObject =
        (parse(text, what) as? JsonObject)
            ?: throw MalformedMessageException("$what 不是 JSON 对象")

    /** 编码为 UTF-8 字节。 */
    fun encodeToUtf8(element: JsonElement): ByteArray =
        Json.encodeToString(JsonElement.serializer(), element).toByteArray(Charsets.UTF_8)
}
