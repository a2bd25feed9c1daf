/*
 * Validates and parses text/parameters bodies used by capability queries. Every parser first calls
 * lines, which rejects non-ASCII and control bytes, requires a final CRLF and splits the body into
 * lines. queryNames checks the names in a request, and parameters builds an ordered name-to-value
 * map from a reply. integerFields then splits one value into numeric subfields, and trimSpaceTab
 * strips only spaces and tabs for all of them.
 */
package io.github.zalroza.openhc.core.hisight.control

import io.github.zalroza.openhc.core.common.MalformedMessageException
import java.io.IOException

/**
 * RTSP GET_PARAMETER 能力查询的 text/parameters 正文解析。
 */
internal object ParameterText {
    /** 8 个能力字段。 */
    val CAPABILITY_FIELDS = setOf(
        "his_version", "his_video_formats", "his_audio_codecs", "his_uibc_capability",
        "his_vtp", "his_feature", "his_device_type", "his_media_capability",
    )

    /** 其他可接受的已知字段名；不在已知集合中的名字进入 unknown。 */
    val METADATA_FIELDS = setOf(
        "his_audio_formats", "his_support_uwb", "his_support_temp_notify",
        "his_presentation_url", "his_extended_field", "his_player_controller_capability",
    )

    const val TRIGGER = "his_trigger_method"
    private const val UNKNOWN_VALUE_SHOWN = 80

    /** 按 CRLF 拆行；正文必须以 CRLF 结束，返回去掉末尾空行后的行列表。 */
    @Throws(MalformedMessageException::class)
    fun lines(body: ByteArray): List<String> {
        if (body.isEmpty()) return emptyList()
        for (byte in body) {
            val b = byte.toInt() and 0xFF
            if (b >= 0x80) {
                throw MalformedMessageException("参数正文含非 ASCII 字节")
            }
            // Tab, CR and LF are the only control bytes allowed here; where CR and LF may appear
            // is checked after the split.
            if ((b < 0x20 && b != 0x09 && b != 0x0D && b != 0x0A) || b == 0x7F) {
                throw MalformedMessageException("参数正文含控制字符")
            }
        }
        val text = String(body, Charsets.US_ASCII)
        if (!text.endsWith("\r\n")) throw MalformedMessageException("参数行必须以 CRLF 结束")
        // Drops the final CRLF before splitting, so "a\r\nb\r\n" gives ["a","b"], while
        // "a\r\n\r\n" gives ["a",""] and the loop below then removes the trailing empty line.
        val lines = text.substring(0, text.length - 2).split("\r\n").toMutableList()
        while (lines.isNotEmpty() && lines[lines.size - 1].isEmpty()) {
            lines.removeAt(lines.size - 1)
        }
        if (lines.isEmpty()) return lines
        // A lone CR or LF survives the CRLF split inside a line, and an empty line here means a
        // blank line in the middle of the body.
        if (lines.any { it.isEmpty() || it.contains('\r') || it.contains('\n') }) {
            throw MalformedMessageException("参数正文含空的中间行或单独的 CR/LF")
        }
        return lines
    }

    /** 请求正文：每行一个查询名（label 或 label:）。 */
    @Throws(MalformedMessageException::class)
    fun queryNames(body: ByteArray): List<String> {
        val names = ArrayList<String>()
        for (line in lines(body)) {
            // "his_version" and "his_version:" both give the same name, so sending both counts as
            // a duplicate.
            val name = if (line.endsWith(":")) line.substring(0, line.length - 1) else line
            val valid = name.isNotEmpty() &&
                name[0] in 'a'..'z' &&
                name.all { it in 'a'..'z' || it in '0'..'9' || it == '_' }
            if (!valid || name in names) throw MalformedMessageException("能力查询名格式错误或重复")
            names += name
        }
        return names
    }

    /** 解析 'label: value' 行（名字转小写，值去首尾 space/tab）；缺少冒号、名字重复或未知则抛错。
     *  传入 `unknown` 时，未知名连同只保留可打印字符并截断的值记入其中，不再抛错。 */
    @Throws(IOException::class)
    fun parameters(body: ByteArray, unknown: MutableList<String>? = null): Map<String, String> {
        val result = LinkedHashMap<String, String>()
        for (line in lines(body)) {
            val colon = line.indexOf(':')
            val name = if (colon >= 0) line.substring(0, colon) else line
            val folded = name.lowercase()
            val known = folded in CAPABILITY_FIELDS ||
                folded in METADATA_FIELDS || folded == TRIGGER
            // A line with no colon always throws. An unknown name takes this branch only when a
            // list is supplied, and is then recorded instead of stored.
            if (colon < 0 || (!known && unknown != null)) {
                if (colon >= 0 && unknown != null && folded !in result) {
                    val rawValue = trimSpaceTab(line.substring(colon + 1))
                    // Keeps printable ASCII only and at most 80 characters, so "X_Foo: bar" is
                    // recorded as "x_foo: bar".
                    val printable = rawValue.filter { it.code in 32..126 }
                    unknown += "$folded: ${printable.take(UNKNOWN_VALUE_SHOWN)}"
                    continue
                }
                throw MalformedMessageException("能力参数缺少冒号、名字未知或重复")
            }
            // Names are compared after lowercasing, so a repeated known name throws even when its
            // letter case differs.
            if (!known || folded in result) {
                throw MalformedMessageException("能力参数缺少冒号、名字未知或重复")
            }
            result[folded] = trimSpaceTab(line.substring(colon + 1))
        }
        return result
    }

    /**
     * 按 ';' 切分的 '<name> <decimal>' 列表 → 映射。known 成员需恰好两个 token 且不得重复，
     * 否则抛错；lenient 成员格式不符或值越界时跳过，重复时保留首次的值；其他名字抛错。
     */
    @Throws(MalformedMessageException::class)
    fun integerFields(value: String, known: Set<String>, lenient: Set<String> = emptySet()): Map<String, Int> {
        val parts = value.split(";").toMutableList()
        // One trailing ';' is allowed: "a 1;b 2;" splits into three parts, and the empty last part
        // is dropped.
        if (parts[parts.size - 1].isEmpty()) parts.removeAt(parts.size - 1)
        val result = LinkedHashMap<String, Int>()
        for (part in parts) {
            val tokens = trimSpaceTab(part).split(' ', '\t').filter { it.isNotEmpty() }
            val head = tokens.firstOrNull()
            // Lenient names are tested before known ones, so a name in both sets is handled
            // leniently.
            if (head != null && head in lenient) {
                // Any token count other than two gives -1, which fails the range check and is
                // skipped silently.
                val number = if (tokens.size == 2) RtspParser.decimal(tokens[1], 10) else -1L
                if (number in 0..0x7fff_ffffL && head !in result) result[head] = number.toInt()
                continue
            }
            // "width 1920" passes, while "width" or "width 1 2" throws.
            if (tokens.size != 2 || tokens[0] !in known) {
                throw MalformedMessageException("参数子字段未知、重复或格式错误")
            }
            if (tokens[0] in result) throw MalformedMessageException("参数子字段未知、重复或格式错误")
            val number = RtspParser.decimal(tokens[1], 10)
            // The check runs on the wide result, so values above Int.MAX_VALUE throw instead of
            // wrapping in toInt.
            if (number < 0 || number > Int.MAX_VALUE) throw MalformedMessageException("参数子字段不是有效的非负整数")
            result[tokens[0]] = number.toInt()
        }
        return result
    }

    /**
     * Unlike Kotlin's trim, this strips only space and tab and keeps any other whitespace.
     */
    fun trimSpaceTab(s: String): String {
        var start = 0
        var end = s.length
        while (start < end && (s[start] == ' ' || s[start] == '\t')) start++
        while (end > start && (s[end - 1] == ' ' || s[end - 1] == '\t')) end--
        return s.substring(start, end)
    }
}
