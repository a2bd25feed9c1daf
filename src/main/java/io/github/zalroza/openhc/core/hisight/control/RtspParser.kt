/*
 * Parses one RTSP control message held in a byte array into an RtspMessage made of the first line,
 * a lowercase header map, a body and a CSeq. parse first runs a strict pass that splits the bytes
 * at CRLF, reads headers up to a blank line and sizes the body from Content-Length. When that pass
 * throws, parse tries a request that has no blank line at all, and rethrows the strict error if
 * that also fails. In the strict pass, a blank line either ends the message or lets known headers
 * continue after it. A message with no blank line is accepted only as a GET_PARAMETER keep-alive
 * or as a 200 OK reply whose Transport line is counted as the body. The Lines and HeaderTable
 * built by splitLines and readHeader carry byte offsets and line indexes between these steps.
 */
package io.github.zalroza.openhc.core.hisight.control

import io.github.zalroza.openhc.core.common.MalformedMessageException

/**
 * RTSP 控制消息解析器。
 *
 * 从单条控制消息的字节中提取首行、头字段和正文边界。遇到格式错误抛出
 * [MalformedMessageException]。
 */
internal object RtspParser {

    private const val CR: Byte = '\r'.code.toByte()
    private const val LF: Byte = '\n'.code.toByte()

    /**
     * 空行之后（未声明 Content-Length 且仍有剩余字节）继续读取的头，只允许是这些名字。
     */
    private val CONTINUATION_HEADERS = setOf(
        "date", "server", "cseq", "require", "public", "content-type",
        "content-length", "transport", "session", "authneg", "trigger",
    )

    /** 解析一条完整的 RTSP 控制消息。语法错误（非法请求行、缺少 CSeq 等）抛出异常。 */
    fun parse(payload: ByteArray): RtspMessage {
        // Errors from the fallback, such as a bad request line or an invalid CSeq, are swallowed,
        // so a failed parse reports the strict parser's error.
        return try {
            parseStrict(payload)
        } catch (e: MalformedMessageException) {
            // 严格解析失败时再尝试“整条消息没有空行”的请求；仍不成立则抛出原来的错误。
            val message = try {
                requestWithoutBlankLine(payload)
            } catch (ignored: MalformedMessageException) {
                null
            }
            message ?: throw e
        }
    }

    /**
     * 整条消息中没有空行的请求：头之后直接是正文，剩余字节数恰等于 Content-Length 时接受。
     */
    private fun requestWithoutBlankLine(p: ByteArray): RtspMessage? {
        // A CRLFCRLF pair means the message does have a blank line, so this path declines and the
        // strict error stands.
        for (i in 0..p.size - 4) {
            if (isCrlf(p, i) && isCrlf(p, i + 2)) return null
        }
        val lines = splitLines(p)
        val first = lines.items.firstOrNull() ?: return null
        if (!isAscii(p, first.start, first.end)) return null
        val firstLine = ascii(p, first.start, first.end)
        requestMethod(firstLine)

        val headers = LinkedHashMap<String, String>()
        for (i in 1..lines.items.size) {
            val bodyStart = if (i < lines.items.size) lines.items[i].start else lines.tailStart
            // decimal returns -1 for an invalid or over-five-digit length, so such a value never
            // matches.
            val declared = headers["content-length"]?.let { decimal(it, 5).toInt() }
            if (declared != null && declared > 0 && p.size - bodyStart == declared && "cseq" in headers) {
                return RtspMessage(firstLine, headers, p.copyOfRange(bodyStart, p.size), cseqOf(headers))
            }
            if (i == lines.items.size) return null
            val line = lines.items[i]
            if (!isAscii(p, line.start, line.end) || hasControlCharacter(p, line.start, line.end)) return null
            val text = ascii(p, line.start, line.end)
            val colon = text.indexOf(':')
            if (colon <= 0) return null
            val name = text.substring(0, colon).lowercase()
            if (!name.isHeaderName() || name in headers) return null
            headers[name] = text.substring(colon + 1).trimSpaceTab()
        }
        return null
    }

    /**
     * 缺少结束空行的 GET_PARAMETER 保活请求：恰有 Date 与 CSeq 两个头，最后一行以 CRLF 结束，
     * 且 CRLF 之外的字节都可打印。
     */
    private fun keepAliveWithoutBlankLine(p: ByteArray, lines: Lines, first: String, headers: HeaderTable): RtspMessage? {
        val values = headers.values
        // tailStart == p.size means the last line ends with CRLF and no unterminated bytes follow.
        // This runs only when the strict loop saw no blank line, so every line after the first was
        // read as a header.
        if (lines.tailStart != p.size ||
            !first.startsWith("GET_PARAMETER rtsp://") ||
            values.size != 2 ||
            "date" !in values || "cseq" !in values) return null
        if (!printableOutsideCrlf(p) || requestMethod(first) != "GET_PARAMETER") return null
        return RtspMessage(first, values, EMPTY, cseqOf(values))
    }

    /**
     * 缺少结束空行的 `200 OK` 应答：Content-Type 为 text/parameters，Transport 紧跟 Content-Length
     * 且是最后一行，该行（含 CRLF）的长度恰为声明的正文长度。
     */
    private fun setupReplyWithoutBlankLine(p: ByteArray, lines: Lines, first: String, headers: HeaderTable): RtspMessage? {
        val values = headers.values
        if (first != OK_STATUS) return null
        if (values["content-type"].orEmpty().lowercase() != "text/parameters") return null
        // A missing or malformed length becomes -1, and the bodyLength <= 0 check below rejects
        // it.
        val bodyLength = decimal(values["content-length"] ?: "", 5).toInt()
        val contentLine = headers.lineOf["content-length"] ?: return null
        val transportLine = headers.lineOf["transport"] ?: return null
        val transport = lines.items[transportLine]
        // The declared length must measure the Transport line including its CRLF (next - start).
        // The returned body is still empty, and Transport stays a header. Example: "Transport:
        // RTP/AVP\r\n" is 20 bytes, so Content-Length must be 20.
        if (bodyLength <= 0 || transportLine != contentLine + 1 ||
            transportLine != lines.items.size - 1 || lines.tailStart != p.size ||
            bodyLength != transport.next - transport.start) return null
        return RtspMessage(first, values, EMPTY, cseqOf(values))
    }

    /**
     * Builds a readable preview for error messages from at most SHOWN_BYTES bytes. CR and LF are
     * escaped, other non-printable bytes become '.', and each run of 20 or more letters, digits,
     * '+' or '/' is replaced by a note of its length. When the payload is longer than the preview,
     * the total byte count is appended.
     */
    private fun shown(p: ByteArray): String {
        val shown = buildString {
            for (i in 0 until minOf(p.size, SHOWN_BYTES)) {
                val b = p[i].toInt() and 0xFF
                append(when {
                    b == '\r'.code -> "\\r"
                    b == '\n'.code -> "\\n"
                    b in 0x20..0x7E -> b.toChar().toString()
                    else -> "."
                })
            }
        }.replace(LONG_TOKEN) { "<隐去 ${it.value.length} 字符>" }
        val total = p.size
        return if (total > SHOWN_BYTES) "$shown…（共 $total 字节）" else shown
    }

    /**
     * Throws on the first malformed header. Without throwing, it returns either a message
     * completed at a blank line or one of the two no-blank-line forms checked after the loop.
     */
    private fun parseStrict(payload: ByteArray): RtspMessage {
        val lines = splitLines(payload)
        val first = lines.items.firstOrNull() ?: throw MalformedMessageException("控制消息缺少首行结束符")
        if (!isAscii(payload, first.start, first.end)) {
            throw MalformedMessageException("控制消息首行含非 ASCII 字节")
        }
        val firstLine = ascii(payload, first.start, first.end)

        val table = HeaderTable()
        // `200 OK` 首行原样重复一次时跳过第二行。
        val start = if (firstLine == OK_STATUS && 1 < lines.items.size &&
            sameContent(payload, lines.items[1], first)) 2 else 1
        var blanks = 0
        for (index in start until lines.items.size) {
            val line = lines.items[index]
            if (line.isBlank) {
                // firstBlank is true only for the first blank line, which alone may take the
                // Session/Range tail form. After a MoreHeaders result, later headers are limited
                // to CONTINUATION_HEADERS.
                when (val blank = atBlankLine(payload, firstLine, table, line.next, blanks == 0)) {
                    is AtBlank.Complete -> return blank.message
                    AtBlank.MoreHeaders -> blanks++
                }
            } else {
                readHeader(payload, line, index, table, blanks > 0)
            }
        }
        // A blank line was seen but no later blank line completed the message, so the bytes after
        // the last blank line are reported as a length mismatch.
        if (blanks > 0) throw lengthMismatch(payload.size - lastBlankEnd(lines))
        return keepAliveWithoutBlankLine(payload, lines, firstLine, table)
            ?: setupReplyWithoutBlankLine(payload, lines, firstLine, table)
            ?: throw MalformedMessageException("控制消息缺少头部结束空行：${shown(payload)}")
    }

    /** 按 CRLF 切行；最后一个 CRLF 之后的字节从 tailStart 开始。 */
    private fun splitLines(p: ByteArray): Lines {
        // Line offsets exclude the CRLF, and a lone CR or LF stays inside a line. An empty
        // payload, or one without any CRLF, gives no lines and a tailStart of 0.
        val items = ArrayList<Line>()
        var i = 0
        var start = 0
        while (i + 1 < p.size) {
            if (p[i] == CR && p[i + 1] == LF) {
                items.add(Line(start, i))
                start = i + 2
                i = start
            } else {
                i++
            }
        }
        return Lines(items, start)
    }

    /**
     * The only caller runs this after counting a blank line, so a blank line exists and last finds
     * it.
     */
    private fun lastBlankEnd(lines: Lines): Int = lines.items.last { it.isBlank }.next

    private fun readHeader(p: ByteArray, line: Line, index: Int, headers: HeaderTable, onlyKnownNames: Boolean) {
        if (!isAscii(p, line.start, line.end)) throw MalformedMessageException("控制消息头含非 ASCII 字节")
        if (hasControlCharacter(p, line.start, line.end)) throw MalformedMessageException("控制消息头含控制字符")
        val text = ascii(p, line.start, line.end)
        val colon = text.indexOf(':')
        // A line without a colon is lowercased whole only so that the check below can run; such a
        // line is rejected.
        val name = if (colon >= 0) text.substring(0, colon).lowercase() else text.lowercase()
        if (colon < 0 || !name.isHeaderName()) throw MalformedMessageException("控制消息头格式错误")
        // Names are lowercased first, so "CSeq" and "cseq" count as duplicates.
        if (name in headers.values) throw MalformedMessageException("控制消息头重复")
        if (onlyKnownNames && name !in CONTINUATION_HEADERS) {
            throw MalformedMessageException("空行后出现未知的头")
        }
        headers.values[name] = text.substring(colon + 1).trimSpaceTab()
        // The line index lets setupReplyWithoutBlankLine check that Transport directly follows
        // Content-Length.
        headers.lineOf[name] = index
    }

    private fun atBlankLine(p: ByteArray, first: String, headers: HeaderTable, bodyStart: Int, firstBlank: Boolean): AtBlank {
        val values = headers.values
        val tail = p.size - bodyStart

        // At the first blank line, a 200 OK reply with none of these four headers may end in
        // LF-terminated Session and Range lines. Those lines are added as headers, with Range
        // fixed to npt=now-.
        if (firstBlank && first == OK_STATUS &&
            !values.containsKey("content-length") && !values.containsKey("content-type") &&
            !values.containsKey("session") && !values.containsKey("range")) {
            val sessionId = sessionRangeTail(p, bodyStart)
            if (sessionId != null) {
                val cseq = cseqOf(values)
                values["session"] = sessionId
                values["range"] = NPT_NOW
                return AtBlank.Complete(RtspMessage(first, values, EMPTY, cseq))
            }
        }

        val declared = values["content-length"]
        // Without Content-Length, a blank line at the very end completes an empty-body message,
        // and any remaining bytes are read as further headers.
        if (declared == null) {
            if (tail == 0) return AtBlank.Complete(RtspMessage(first, values, EMPTY, cseqOf(values)))
            return AtBlank.MoreHeaders
        }
        // decimal allows at most five digits and returns -1 for anything invalid, which fails
        // bodyLength < 0. In the footer case only bodyLength bytes are copied, so the extra CRLF
        // is dropped.
        val bodyLength = decimal(declared, 5).toInt()
        if (bodyLength < 0 || (tail != bodyLength &&
                !isSetParameterFooter(p, first, values, bodyStart, bodyLength))) {
            throw lengthMismatch(tail)
        }
        return AtBlank.Complete(
            RtspMessage(first, values, p.copyOfRange(bodyStart, bodyStart + bodyLength), cseqOf(values)),
        )
    }

    // text/parameters 的 SET_PARAMETER 正文以 CRLF 结尾，且声明长度之后还多一个 CRLF 时仍接受。
    private fun isSetParameterFooter(
        p: ByteArray, firstLine: String, headers: Map<String, String>, off: Int, length: Int,
    ): Boolean {
        // Example: Content-Length 10 with the body "param: 1\r\n" followed by one more "\r\n"
        // leaves 12 bytes after the blank line. Both CRLFs are found and the 10-byte body is kept.
        // A line starting with "SET_PARAMETER " but otherwise malformed makes requestMethod throw
        // rather than return false.
        return length >= 2 && p.size - off == length + 2 &&
            isCrlf(p, off + length - 2) && isCrlf(p, off + length) &&
            headers["content-type"].orEmpty().lowercase() == "text/parameters" &&
            firstLine.startsWith("SET_PARAMETER ") &&
            requestMethod(firstLine) == "SET_PARAMETER"
    }

    private fun sameContent(p: ByteArray, a: Line, b: Line): Boolean {
        if (a.end - a.start != b.end - b.start) return false
        for (i in 0 until a.end - a.start) {
            if (p[a.start + i] != p[b.start + i]) return false
        }
        return true
    }

    /** 校验请求行 `方法 目标 RTSP/1.0` 并返回方法名。 */
    fun requestMethod(firstLine: String): String {
        // The target is everything between the first and last space, so a target containing a
        // space fails isRtspUri. Example: "OPTIONS * RTSP/1.0" returns "OPTIONS", while a
        // lowercase letter or digit in the method is rejected.
        val firstSpace = firstLine.indexOf(' ')
        val lastSpace = firstLine.lastIndexOf(' ')
        if (firstSpace <= 0 || lastSpace <= firstSpace) throw badRequestLine()
        val method = firstLine.substring(0, firstSpace)
        val target = firstLine.substring(firstSpace + 1, lastSpace)
        val version = firstLine.substring(lastSpace + 1)
        if (version != "RTSP/1.0") throw badRequestLine()
        for (c in method) {
            if (c !in 'A'..'Z' && c != '_') throw badRequestLine()
        }
        if (target != "*" && !isRtspUri(target)) throw badRequestLine()
        return method
    }

    /** `rtsp://` 开头、全为可见 ASCII，且主机部分非空、不含方括号。 */
    private fun isRtspUri(target: String): Boolean {
        if (!target.startsWith("rtsp://") || target.length == 7) return false
        for (c in target) {
            if (c < '!' || c >= '\u007f') return false
        }
        var hostEnd = target.length
        for (i in 7 until target.length) {
            val c = target[i]
            if (c == '#' || c == '/' || c == '?') {
                hostEnd = i
                break
            }
        }
        val host = target.substring(7, hostEnd)
        return host.isNotEmpty() && '[' !in host && ']' !in host
    }

    /**
     * 第一个空行之后紧跟以 LF 结尾的 `Session:` 与 `Range: npt=now-` 两行，且恰到消息末尾时，
     * 返回其中的会话标识；否则返回 null。
     */
    private fun sessionRangeTail(p: ByteArray, off: Int): String? {
        // The pattern text must be lowercase, because matchIgnoreCase folds only the payload
        // bytes. The ID is one or more bytes in 0x21..0x7E, ended by a bare LF.
        if (!matchIgnoreCase(p, off, "session: ")) return null
        var c = off + 9
        while (c < p.size && p[c] in 0x21..0x7E) c++
        if (c == off + 9 || c >= p.size || p[c] != LF) return null
        val id = ascii(p, off + 9, c)
        if (!matchIgnoreCase(p, c + 1, "range") || !matchExact(p, c + 6, ": npt=now-\n")) return null
        // 17 covers the LF (1), "range" (5) and ": npt=now-\n" (11). Example: "Session:
        // AB12\nRange: npt=now-\n" is 30 bytes; c moves from off + 13 to off + 30, which must be
        // the payload end.
        c += 17
        if (c != p.size) return null
        return id
    }

    /** 除成对的 CRLF 外，只允许制表符与可打印 ASCII。 */
    private fun printableOutsideCrlf(p: ByteArray): Boolean {
        var i = 0
        while (i < p.size) {
            val b = p[i]
            // A lone CR or LF falls through to the range check below and fails it.
            if (b == CR && i + 1 < p.size && p[i + 1] == LF) {
                i += 2
                continue
            }
            val value = b.toInt() and 0xFF
            if (value != '\t'.code && value !in 0x20..0x7E) return false
            i++
        }
        return true
    }

    /** CSeq 取 1..Int.MAX_VALUE 的十进制数，最多 10 位。 */
    private fun cseqOf(headers: Map<String, String>): Int {
        // A missing, zero or non-numeric value fails here, as does a ten-digit value above
        // Int.MAX_VALUE; for example, "2147483648" parses as a Long but exceeds 2147483647.
        val n = decimal(headers["cseq"] ?: "", 10)
        if (n < 1L || n > Int.MAX_VALUE.toLong()) {
            throw MalformedMessageException("控制消息缺少有效的 CSeq")
        }
        return n.toInt()
    }

    /** 解析不带符号的十进制数；为空、超过 [maxDigits] 位或含非数字字符时返回 -1。 */
    fun decimal(text: String, maxDigits: Int): Long {
        // The callers in this file pass 5 or 10 as maxDigits, and numbers of that length fit in a
        // Long without overflow.
        if (text.isEmpty() || text.length > maxDigits) return -1L
        var acc = 0L
        for (c in text) {
            if (c !in '0'..'9') return -1L
            acc = acc * 10 + (c - '0')
        }
        return acc
    }

    /**
     * Names reach this check already lowercased, so uppercase letters never appear here.
     */
    private fun String.isHeaderName(): Boolean {
        if (isEmpty()) return false
        for (c in this) {
            if (c !in 'a'..'z' && c !in '0'..'9' && c != '_' && c != '-') return false
        }
        return true
    }

    /**
     * Tab is allowed; other bytes below 0x20 and DEL count as control characters.
     */
    private fun hasControlCharacter(p: ByteArray, from: Int, to: Int): Boolean {
        for (i in from until to) {
            val b = p[i].toInt() and 0xFF
            if ((b < 0x20 && b != '\t'.code) || b == 0x7F) return true
        }
        return false
    }

    private fun lengthMismatch(bodyLength: Int): MalformedMessageException =
        MalformedMessageException("控制消息正文长度与 Content-Length 不一致（空行后剩余 $bodyLength 字节）")

    private fun badRequestLine(): MalformedMessageException =
        MalformedMessageException("控制请求首行的方法、目标或版本格式无效")

    private fun isCrlf(p: ByteArray, at: Int): Boolean =
        at >= 0 && at + 1 < p.size && p[at] == CR && p[at + 1] == LF

    /**
     * Kotlin bytes are signed, so >= 0 means 0x00..0x7F.
     */
    private fun isAscii(p: ByteArray, from: Int, to: Int): Boolean =
        (from until to).all { p[it] >= 0 }

    private fun ascii(p: ByteArray, from: Int, to: Int): String =
        String(p, from, to - from, Charsets.US_ASCII)

    private fun matchExact(p: ByteArray, at: Int, text: String): Boolean {
        if (text.length + at > p.size) return false
        for (i in text.indices) {
            if (p[at + i].toInt() != text[i].code) return false
        }
        return true
    }

    /**
     * Only A–Z in the payload are folded to lowercase; the pattern text is compared as given.
     */
    private fun matchIgnoreCase(p: ByteArray, at: Int, text: String): Boolean {
        if (text.length + at > p.size) return false
        for (i in text.indices) {
            var value = p[at + i].toInt() and 0xFF
            if (value in 'A'.code..'Z'.code) value += 32
            if (value != text[i].code) return false
        }
        return true
    }

    /** 去首尾空格/水平制表符。 */
    private fun String.trimSpaceTab(): String {
        var start = 0
        var end = length
        while (start < end && (this[start] == ' ' || this[start] == '\t')) start++
        while (end > start && (this[end - 1] == ' ' || this[end - 1] == '\t')) end--
        return substring(start, end)
    }

    /**
     * The result of a blank line: either a finished message, or a signal to keep reading headers
     * after it.
     */
    private sealed class AtBlank {
        class Complete(val message: RtspMessage) : AtBlank()
        object MoreHeaders : AtBlank()
    }

    /**
     * values keeps header order for the message, and lineOf maps each name to its index in
     * Lines.items.
     */
    private class HeaderTable {
        val values = LinkedHashMap<String, String>()
        val lineOf = HashMap<String, Int>()
    }

    /**
     * start and end exclude the CRLF; next is the offset just after it, where the following line
     * or body begins.
     */
    private class Line(val start: Int, val end: Int) {
        val isBlank: Boolean get() = start == end
        val next: Int get() = end + 2
    }

    /**
     * tailStart is the offset after the last CRLF and equals the payload size when the payload
     * ends with CRLF.
     */
    private class Lines(val items: List<Line>, val tailStart: Int)

    private const val NPT_NOW = "npt=now-"
    private const val OK_STATUS = "RTSP/1.0 200 OK"
    private const val SHOWN_BYTES = 160
    private val EMPTY = ByteArray(0)
    /**
     * Runs of 20 or more characters from this set are hidden in shown previews.
     */
    private val LONG_TOKEN = Regex("[0-9A-Za-z+/]{20,}")
}
