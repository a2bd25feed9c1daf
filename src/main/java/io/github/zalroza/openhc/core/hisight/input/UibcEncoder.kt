/*
 * Turns touch, key and text input into encrypted UIBC frames, checking each input against the
 * events and vendor features allowed for this session. Touch and key frames also update a record
 * of what is currently pressed: gesture holds the active touch points, and pressedKeys holds the
 * held keys with their modifier bits. That record changes only after a frame has been built.
 * release() uses the record to produce the matching UP frames, and clear() drops it without
 * producing any frames.
 */
package io.github.zalroza.openhc.core.hisight.input

import io.github.zalroza.openhc.core.hisight.HiSightInput
import io.github.zalroza.openhc.core.hisight.crypto.AesCtr

import java.nio.CharBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.security.SecureRandom

/** UIBC 输入编码器；每一帧都用会话密钥加密。 */
class UibcEncoder internal constructor(
    sessionKey: ByteArray,
    private val random: SecureRandom,
    private val events: Set<String>,
    private val vendors: Set<String>,
    private val sourceDeviceType: Int?,
) {
    private val cipher = AesCtr(sessionKey)
    /**
     * The map keeps insertion order so release() can lift keys in reverse press order. Pressing
     * the same code again overwrites its modifier bits.
     */
    private val pressedKeys = linkedMapOf<Int, Long>()
    private var gesture: Gesture? = null

    fun encode(input: HiSightInput): ByteArray =
        when (input) {
            is HiSightInput.Touch -> touch(input.action, input.points, input.width, input.height)
            is HiSightInput.Key -> key(input.action, input.keyCode, input.metaState)
            is HiSightInput.Text -> text(input.text)
        }

    /** 为仍按下的触点和按键补上 UP，不把屏幕或修饰键留在按下状态。 */
    fun release(): List<ByteArray> = buildList {
        // Only the first recorded point is lifted, and that UP clears the whole gesture.
        gesture?.let { active ->
            add(touch(HiSightInput.Touch.Action.UP, active.points.subList(0, 1), active.width, active.height))
        }
        // Iterates over a copy because each key UP removes its code from pressedKeys. For example,
        // pressing 24 and then 25 yields UP for 25 first, then UP for 24.
        pressedKeys.keys.toList().asReversed().forEach { code ->
            add(key(HiSightInput.Key.Action.UP, code, pressedKeys.getValue(code)))
        }
    }

    fun clear() {
        gesture = null
        pressedKeys.clear()
    }

    private fun touch(action: HiSightInput.Touch.Action, points: List<HiSightInput.Point>, width: Int, height: Int): ByteArray {
        val event = when (action) {
            HiSightInput.Touch.Action.DOWN -> "left_point_down"
            HiSightInput.Touch.Action.UP -> "left_point_up"
            HiSightInput.Touch.Action.MOVE -> "left_move"
        }
        require(event in events) { "触摸事件未经本次协商允许" }
        require(width in 1..65535 && height in 1..65535) { "视频宽高必须是 1..65535" }
        require(points.size in 1..MAX_POINTS) { "触点数必须是 1..10" }
        points.forEach { point ->
            require(point.id in 0..31 && point.x in 0 until width && point.y in 0 until height) {
                "触点编号或坐标超出范围"
            }
        }
        val ordered = points.sortedBy { it.id }
        require(ordered.map { it.id }.toSet().size == ordered.size) { "触点编号重复" }
        val previous = gesture
        // DOWN is accepted only when no gesture is active, and MOVE only when one is. UP is
        // accepted only for a single point that the gesture holds. Any UP then clears the whole
        // gesture, even if it held several points.
        when (action) {
            HiSightInput.Touch.Action.DOWN ->
                check(previous == null) { "还有按下的触点时不能再按下" }
            HiSightInput.Touch.Action.UP -> {
                require(ordered.size == 1) { "抬起只能带一个触点" }
                checkNotNull(previous) { "抬起的触点不在当前按下的触点里" }
                check(previous.points.any { it.id == ordered.single().id }) { "抬起的触点不在当前按下的触点里" }
            }
            HiSightInput.Touch.Action.MOVE ->
                checkNotNull(previous) { "移动前必须先按下" }
        }
        val typeCode = when (action) {
            HiSightInput.Touch.Action.DOWN -> 0
            HiSightInput.Touch.Action.UP -> 1
            HiSightInput.Touch.Action.MOVE -> 2
        }
        // 类型 1 字节 + 长度 2 字节 + 触点数 1 字节，每个触点 5 字节（编号、x、y），补齐到偶数长度
        val pad = (ordered.size * 5 + 4) % 2
        val inner = ByteArray(ordered.size * 5 + 4 + pad)
        inner[0] = typeCode.toByte()
        inner.putBe16(1, ordered.size * 5 + 1 + pad)
        inner[3] = ordered.size.toByte()
        var cursor = 4
        ordered.forEach { point ->
            inner[cursor] = point.id.toByte()
            inner.putBe16(cursor + 1, point.x)
            inner.putBe16(cursor + 3, point.y)
            cursor += 5
        }
        // The frame is built before gesture is updated, so a failure while sealing leaves the
        // state as it was.
        val frame = wrap(CATEGORY_GENERIC, inner)
        gesture = if (action == HiSightInput.Touch.Action.UP) {
            null
        } else {
            Gesture(width, height, ordered.map { HiSightInput.Point(it.id, it.x, it.y) })
        }
        return frame
    }

    private fun key(action: HiSightInput.Key.Action, code: Int, meta: Long): ByteArray {
        val event = if (action == HiSightInput.Key.Action.DOWN) "left_key_down" else "left_key_up"
        require(event in events) { "按键未经本次协商允许" }
        require(code in 0..65535 && meta in 0..0xffffffffL) { "键码或修饰位超出范围" }
        // Unless the source device type is SOURCE_ANDROID_KEYS, only codes in BASIC_KEY_CODES with
        // zero modifier bits are accepted.
        require(
            sourceDeviceType == SOURCE_ANDROID_KEYS ||
                (code in BASIC_KEY_CODES && meta == 0L),
        ) { "手机没选源设备类型 7，只能发基础键、修饰位为 0" }
        if (action == HiSightInput.Key.Action.UP) {
            check(code in pressedKeys) { "按键抬起前必须已经按下" }
        }
        // Byte 0 holds the type, 3 for down or 4 for up. Bytes 1-2 hold the length 9, which is 12
        // minus 3. Bytes 4-5 hold the key code and bytes 8-11 the modifier bits, while bytes 3, 6
        // and 7 stay zero.
        val inner = ByteArray(12)
        inner[0] = (if (action == HiSightInput.Key.Action.DOWN) 3 else 4).toByte()
        inner.putBe16(1, 9)
        inner.putBe16(4, code)
        // 修饰位按大端写入最后 4 字节
        for (i in 0 until 4) {
            inner[8 + i] = (meta ushr (24 - i * 8)).toByte()
        }
        return wrap(CATEGORY_GENERIC, inner).also {
            if (action == HiSightInput.Key.Action.DOWN) pressedKeys[code] = meta else pressedKeys.remove(code)
        }
    }

    private fun text(text: String): ByteArray {
        require(TEXT_VENDOR in vendors) { "成文输入未经本次协商允许" }
        require(!text.contains('\u0000')) { "成文输入不能含 NUL" }
        val encoder = Charsets.UTF_8.newEncoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
        // With REPORT set, an unpaired surrogate raises CharacterCodingException, which is
        // rethrown as IllegalArgumentException like the other checks here. An empty string passes
        // this step but fails the size check below.
        val bytes = try {
            val encoded = encoder.encode(CharBuffer.wrap(text))
            ByteArray(encoded.remaining()).also(encoded::get)
        } catch (_: CharacterCodingException) {
            throw IllegalArgumentException("成文输入含无法编码的字符")
        }
        require(bytes.size in 1..MAX_TEXT_BYTES) { "成文输入的 UTF-8 字节数必须是 1..472" }
        // Three bytes give 8, so pad is 0 and the length field is 5. Four bytes give 9, so pad is
        // 1, inner is 10 bytes and the length field is 7. Byte 0 stays zero.
        val pad = (5 + bytes.size) % 2
        val inner = ByteArray(5 + bytes.size + pad)
        inner.putBe16(1, bytes.size + 2 + pad)
        inner.putBe16(3, bytes.size)
        System.arraycopy(bytes, 0, inner, 5, bytes.size)
        return wrap(CATEGORY_VENDOR, inner)
    }

    /** 正文前加 6 字节 0xff 后加密，再加 4 字节头：类别与整帧长度。 */
    private fun wrap(category: Int, body: ByteArray): ByteArray {
        val plain = ByteArray(6 + body.size)
        for (i in 0 until 6) plain[i] = 0xff.toByte()
        System.arraycopy(body, 0, plain, 6, body.size)
        val encrypted = cipher.seal(plain, random)
        // Byte 0 stays zero, and the length field also counts the 4 header bytes. For example, a
        // 10-byte touch body makes 16 plain bytes, which become 32 once sealed with the IV, giving
        // a 36-byte frame.
        val frame = ByteArray(4 + encrypted.size)
        frame[1] = category.toByte()
        frame.putBe16(2, frame.size)
        System.arraycopy(encrypted, 0, frame, 4, encrypted.size)
        return frame
    }

    /**
     * Only the low 16 bits of value are written, high byte first.
     */
    private fun ByteArray.putBe16(at: Int, value: Int) {
        this[at] = (value ushr 8).toByte()
        this[at + 1] = value.toByte()
    }

    private class Gesture(val width: Int, val height: Int, val points: List<HiSightInput.Point>)

    companion object {
        const val SOURCE_ANDROID_KEYS = 7
        const val TEXT_VENDOR = "input_content"
        private const val MAX_POINTS = 10
        private const val MAX_TEXT_BYTES = 472
        private const val CATEGORY_GENERIC = 0
        private const val CATEGORY_VENDOR = 2
        val BASIC_KEY_CODES = setOf(
            4, 5, 6, 19, 20, 21, 22, 23, 24, 25, 85, 86, 87, 88, 89, 90, 126, 127,
        )
    }
}
