package io.github.zalroza.openhc.core.dmsdp

import io.github.zalroza.openhc.core.common.MalformedMessageException

/**
 * A single DMSDP control message after header extraction.
 *
 * [body] is whatever followed the first blank line. Body contents are not interpreted here.
 */
class DmsdpMessage(
    /** The first line of the message. */
    val startLine: String,
    val headers: List<Pair<String, String>>,
    body: ByteArray
) {
    private val bodyBytes = body.copyOf()

    val body: ByteArray get() = bodyBytes.copyOf()
    val bodySize: Int get() = bodyBytes.size

    /** Whether the first token of the start line marks a response. */
    val isResponse: Boolean get() = firstToken == VERSION

    /** The request method, or null when it is a response. */
    val method: String? get() = if (isResponse) null else firstToken

    /** The status code decoded from the start line, or null when it is a request. */
    val statusCode: Int?
        get() {
            if (!isResponse) return null
            val token = startLine.split(' ').getOrNull(1) ?: return null
            // 只接受恰好三位的 ASCII 数字。
            if (token.length != 3 || !token.isAsciiDecimal()) return null
            return token.toInt()
        }

    fun header(name: String): String? =
        headers.firstOrNull { it.first.equals(name, ignoreCase = true) }?.second

    private val firstToken: String get() = startLine.substringBefore(' ')

    /** Never includes the body. */
    override fun toString(): String =
        "" + startLine + ", " + headers.size + "" + bodyBytes.size + ""

    companion object {
        const val VERSION = "DMSDP/1.0"

        private const val VERSION_PREFIX = "DMSDP/"

        private const val CR: Byte = 0x0D
        private const val LF: Byte = 0x0A

        // 非 ASCII 字节（负数）必然不可打印，因此这里不必再判别符号。
        private val PRINTABLE = 0x20..0x7E

        fun parse(payload: ByteArray): DmsdpMessage {
            // bodyStart 可以等于 payload.size：此时内容为空。
            val (headerEnd, bodyStart) = headerEnd(payload)

            // 控制区必须是 ASCII：出现负字节即拒绝。
            for (i in 0 until headerEnd) if (payload[i] < 0) throw MalformedMessageException("")
            val head = String(payload, 0, headerEnd, Charsets.US_ASCII)
            val lines = head.split('\n').map { it.removeSuffix("\r") }

            val headers = ArrayList<Pair<String, String>>(lines.size - 1)
            for (i in 1 until lines.size) {
                val line = lines[i]
                if (line.isEmpty()) continue
                val colon = line.indexOf(':')
                if (colon < 0) throw MalformedMessageException("控制消息头部第 $i" + "")
                headers.add(line.substring(0, colon).trimControl() to line.substring(colon + 1).trimControl())
            }
            val body = payload.copyOfRange(bodyStart, payload.size)
            return DmsdpMessage(lines[0], headers, body)
        }

        // returns index where the first blank line starts and the index where content begins
        private fun headerEnd(payload: ByteArray): Pair<Int, Int> {
            val crlfcrlf = indexOfBlankLine(payload)
            if (crlfcrlf >= 0) return crlfcrlf to crlfcrlf + 4
            // 未找到 CRLF-CRLF 时再找 LF-LF。
            val lflf = payload.indices.firstOrNull { it + 1 < payload.size && payload[it] == LF && payload[it + 1] == LF }
            if (lflf != null) return lflf to lflf + 2
            // 没有空行但含换行：消息必须以 LF 结束，末尾的 CRLF 或 LF 之前是控制区，内容为空。
            for (b in payload) if (b == LF) {
                if (payload.last() != LF) throw MalformedMessageException("控制消息缺少头部结束的空行")
                val headerEnd = when {
                    payload.size >= 2 && payload[payload.size - 2] == CR -> payload.size - 2
                    else -> payload.size - 1
                }
                return headerEnd to payload.size
            }
            // 没有换行：整个负载都是控制区，内容为空。
            return payload.size to payload.size
        }

        /**
         * Heuristic: the first line must look like a DMSDP start line. Used to decide
         * whether a payload is a "text-like" control message, not whether it is a
         * *normal* one.
         */
        fun looksLikeText(payload: ByteArray): Boolean {
            // 只检查起始行，任何控制字符一律拒绝。
            var searchEnd = 0
            for (i in payload.indices) {
                val b = payload[i]
                if (b == CR || b == LF) {
                    searchEnd = i
                    break
                }
                if (b !in PRINTABLE) return false
                searchEnd = i + 1
            }
            if (searchEnd == 0) return false
            val firstLine = String(payload, 0, searchEnd, Charsets.US_ASCII)
            if (firstLine.startsWith(VERSION_PREFIX)) return true
            val firstLineTokens = firstLine.split(' ')
            if (firstLineTokens.size >= 3 && firstLineTokens[0].length > 0 &&
                firstLineTokens[0].all { c -> c in 'A'..'Z' || c == '_' } &&
                firstLineTokens.last().startsWith(VERSION_PREFIX)) return true
            return false
        }

        fun encode(
            startLine: String,
            headers: List<Pair<String, String>>,
            body: ByteArray = ByteArray(0)
        ): ByteArray {
            val sb = StringBuilder()
            sb.append(startLine).append("\r\n")
            for ((k, v) in headers) sb.append(k).append(": ").append(v).append("\r\n")
            sb.append("\r\n")
            val header = sb.toString().toByteArray(Charsets.UTF_8)
            return if (body.isEmpty()) header else header + body
        }

        private fun indexOfBlankLine(data: ByteArray): Int {
            val n = data.size - 4
            if (n < 0) return -1
            for (i in 0..n) if (data[i] == CR && data[i + 1] == LF && data[i + 2] == CR && data[i + 3] == LF) return i
            return -1
        }

        private fun String.trimControl(): String {
            var lo = 0
            var hi = length - 1
            while (lo <= hi && this[lo] <= ' ') lo++
            while (hi >= lo && this[hi] <= ' ') hi--
            return substring(lo, hi + 1)
        }
    }
}
