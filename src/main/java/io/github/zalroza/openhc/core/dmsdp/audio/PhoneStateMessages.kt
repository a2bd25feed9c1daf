/*
 * Checks whether a module and type pair carries call or voice-assistant state, then reads that
 * state's integer from the JSON payload. The key is callState for type 504 and voiceState for any
 * other type. accepts should gate parse, because parse only uses type to choose the field name.
 */
package io.github.zalroza.openhc.core.dmsdp.audio

import io.github.zalroza.openhc.core.common.MalformedMessageException
import io.github.zalroza.openhc.core.common.codec.JsonCodec
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

object PhoneStateMessages {
    const val MODULE_CONTROL = 1L
    const val TYPE_CALL_STATE = 504
    const val TYPE_VOICE_STATE = 505

    /**
     * Either module 1 or module 4 may carry type 504 or 505.
     */
    fun accepts(module: Long, type: Int): Boolean =
        (module == MODULE_CONTROL || module == PhoneAudioFocus.MODULE_AUDIO) &&
            (type == TYPE_CALL_STATE || type == TYPE_VOICE_STATE)

    /**
     * data 是 UTF-8 的 JSON，`{"callState":0}` 或 `{"voiceState":0}`。只收 JSON 数字
     * 或 1..9 位的十进制数字串，别的返回 null。
     */
    fun parse(type: Int, data: ByteArray): Int? {
        val field = if (type == TYPE_CALL_STATE) "callState" else "voiceState"
        val obj = try {
            JsonCodec.parseObject(data.toString(Charsets.UTF_8), "通话或语音助手状态")
        } catch (_: MalformedMessageException) {
            return null
        }
        val primitive = obj[field] as? JsonPrimitive ?: return null
        primitive.intOrNull?.let { return it }
        val s = primitive.content
        return s.takeIf { it.length in 1..9 && it.all { c -> c in '0'..'9' } }?.toInt()
    }
}
