/*
 * Decodes one phone audio-focus message into a record. parse picks a decoder by type: legacy reads
 * a bare decimal usage, while split and policy read a JSON object through parseJson. Input in the
 * wrong shape is not rejected; it becomes Action.OTHER or a null usage, plus a problem note. The
 * record keeps only a short head of the raw bytes, which toString joins with the action, focus
 * label and route label into one line.
 */
package io.github.zalroza.openhc.core.dmsdp.audio

import io.github.zalroza.openhc.core.common.MalformedMessageException
import io.github.zalroza.openhc.core.common.codec.JsonCodec
import io.github.zalroza.openhc.core.common.toHex
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/**
 * 手机的音频焦点（dmsdp module 4）：
 * - 要焦点：type 1..4（焦点类型就是 type，数据是十进制用途号）；type 14/16 带 JSON
 *   （focusType/usage/contentType）。
 * - 放焦点：type 5，或 14/16 带 focusType=5；type 57 记成 ABANDON_ALL。
 * - 策略：type 15，JSON 里的 multiPolicy 非空表示手机在分流。
 */
class PhoneAudioFocus(
    val type: Int,
    val action: Action,
    val split: Boolean,
    val focusType: Int?,
    val usage: Int?,
    val contentType: Int?,
    val multiPolicy: Boolean,
    /** 数据没按假设的格式来时的说明。 */
    val problem: String?,
    data: ByteArray,
) {
    enum class Action(val label: String) {
        REQUEST("要焦点"),
        ABANDON("放弃焦点"),
        ABANDON_ALL("放弃全部焦点"),
        POLICY("多路策略"),
        OTHER("未解释"),
    }

    /** 摘要只留前 16 字节 + 总长。 */
    private val head = data.copyOf(minOf(data.size, MAX_SHOWN_BYTES))
    /**
     * The full length is kept apart from head so toString can report it and add an ellipsis when
     * bytes were cut off.
     */
    private val size = data.size

    /** 按 usage 映射出的路由；没有 usage 时为 null。 */
    val route: AudioRoute?
        get() = usage?.let { AudioRoute.ofUsage(it) }

    override fun toString(): String = buildString {
        append("手机音频焦点（module 4 / type ").append(type)
        if (split) append("，分流")
        append("）：").append(action.label)
        focusType?.let { ft ->
            append("，类型 ").append(ft).append("（").append(focusLabel(ft)).append("）")
        }
        // Inside this block usage is set, so the unknown label appears only when
        // AudioRoute.ofUsage yields no route.
        usage?.let { u ->
            append("，用途 ").append(u).append(
                route?.let { "（${it.label}）" } ?: "（未知）",
            )
        }
        contentType?.let { append("，内容类型 ").append(it) }
        if (action == Action.POLICY) {
            append(if (multiPolicy) "，带 multiPolicy（手机在分流）" else "，没带 multiPolicy")
        }
        problem?.let { append("；").append(it) }
        // 策略消息和分流消息不附字节摘要。
        if (action != Action.POLICY && !split) {
            // Example: 20 bytes of data keep a 16-byte head, so this prints 20, then 16 hex bytes,
            // then the ellipsis.
            append("（").append(size).append(" 字节：").append(head.toHex())
            if (size > head.size) append("…")
            append("）")
        }
    }

    companion object {
        const val MODULE_AUDIO = 4L
        const val TYPE_ABANDON = 5
        const val TYPE_SPLIT = 14
        const val TYPE_POLICY = 15
        const val TYPE_SPLIT_2 = 16
        const val TYPE_ABANDON_ALL = 57

        private const val MAX_SHOWN_BYTES = 16
        private const val MAX_USAGE_DIGITS = 4

        /**
         * For types 1..4 the focus type is the message type itself, so legacy receives type twice.
         * Type 57 and unrecognised types read no payload fields.
         */
        fun parse(type: Int, data: ByteArray): PhoneAudioFocus = when (type) {
            in 1..4 -> legacy(type, Action.REQUEST, type, data)
            TYPE_ABANDON -> legacy(type, Action.ABANDON, null, data)
            TYPE_SPLIT, TYPE_SPLIT_2 -> split(type, data)
            TYPE_POLICY -> policy(data)
            TYPE_ABANDON_ALL -> PhoneAudioFocus(type, Action.ABANDON_ALL, false, null, null, null, false, null, data)
            else -> PhoneAudioFocus(type, Action.OTHER, false, null, null, null, false, null, data)
        }

        fun focusLabel(focusType: Int): String = when (focusType) {
            1 -> "长期"
            2 -> "短暂"
            3 -> "短暂，压低别人"
            4 -> "短暂，独占"
            else -> "未知"
        }

        /**
         * ISO-8859-1 maps each byte to one char. Only 1 to 4 ASCII digits count as a usage, so the
         * bytes "1","2" give usage 12, while empty data or "12a" give null and the problem note.
         * The 4-digit cap keeps toInt in range.
         */
        private fun legacy(type: Int, action: Action, focusType: Int?, data: ByteArray): PhoneAudioFocus {
            val raw = String(data, Charsets.ISO_8859_1)
            val usage = raw.takeIf { raw.length in 1..MAX_USAGE_DIGITS && raw.all { it in '0'..'9' } }
                ?.toInt()
            return PhoneAudioFocus(
                type, action, false, focusType, usage, null, false,
                problem = if (usage == null) "数据不是十进制用途号，用途按未知处理" else null,
                data = data,
            )
        }

        /**
         * The result is OTHER unless the JSON object has an integer usage. focusType 1..4 maps to
         * REQUEST and 5 to ABANDON; any other or missing focusType gives OTHER, with its value in
         * the note. split is true on every path.
         */
        private fun split(type: Int, data: ByteArray): PhoneAudioFocus {
            val obj = parseJson(data) ?: return PhoneAudioFocus(
                type, Action.OTHER, true, null, null, null, false,
                problem = "数据不是 JSON 对象",
                data = data,
            )
            val focusType = intField(obj, "focusType")
            val usage = intField(obj, "usage")
            val contentType = intField(obj, "contentType")
            if (usage == null) return PhoneAudioFocus(
                type, Action.OTHER, true, null, null, contentType, false,
                problem = "缺少整数 usage",
                data = data,
            )
            return when {
                focusType in 1..4 -> PhoneAudioFocus(
                    type, Action.REQUEST, true, focusType, usage, contentType, false, null, data,
                )
                focusType == 5 -> PhoneAudioFocus(
                    type, Action.ABANDON, true, null, usage, contentType, false, null, data,
                )
                else -> PhoneAudioFocus(
                    type, Action.OTHER, true, null, usage, contentType, false,
                    problem = "focusType ${focusType ?: "缺失"} 不认识",
                    data = data,
                )
            }
        }

        private fun policy(data: ByteArray): PhoneAudioFocus {
            val obj = parseJson(data) ?: return PhoneAudioFocus(
                type = TYPE_POLICY, action = Action.OTHER, split = false, focusType = null,
                usage = null, contentType = null, multiPolicy = false,
                problem = "策略不是 JSON 对象",
                data = data,
            )
            // A missing key or JSON null gives false. A primitive counts by its text, so "" is
            // false but 0 or false is true. Objects and arrays count by being non-empty.
            val multiPolicy = when (val v: JsonElement? = obj["multiPolicy"]) {
                null, JsonNull -> false
                is JsonPrimitive -> v.content.isNotEmpty()
                is JsonObject -> v.isNotEmpty()
                is JsonArray -> v.isNotEmpty()
            }
            return PhoneAudioFocus(TYPE_POLICY, Action.POLICY, false, null, null, null, multiPolicy, null, data)
        }

        /**
         * Only MalformedMessageException becomes null, which split and policy report as not a JSON
         * object.
         */
        private fun parseJson(data: ByteArray): JsonObject? = try {
            JsonCodec.parseObject(String(data, Charsets.UTF_8), "音频焦点消息")
        } catch (_: MalformedMessageException) {
            null
        }

        /** 整数字段：JSON 数字或 1..9 位的十进制数字串都收，别的按缺失处理。 */
        private fun intField(json: JsonObject, name: String): Int? {
            // Objects and arrays give null. intOrNull is tried first, and the digit check caps
            // strings at 9 digits so toInt always fits in Int.
            val primitive = json[name] as? JsonPrimitive ?: return null
            primitive.intOrNull?.let { return it }
            val s = primitive.content
            return s.takeIf { it.length in 1..9 && it.all { c -> c in '0'..'9' } }?.toInt()
        }
    }
}
