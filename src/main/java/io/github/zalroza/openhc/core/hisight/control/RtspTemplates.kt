/*
 * Builds the exact text of the RTSP control frames exchanged with HiSight. Each frame is a block
 * of CRLF-terminated header lines closed by an empty line. Callers pass a sequence number and,
 * where a Date header appears, a string from date(), which formats a wall-clock time in a chosen
 * zone. Nothing here holds state, so the functions can be called in any order.
 */
package io.github.zalroza.openhc.core.hisight.control

import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * HiSight 需要逐字发送的 RTSP 控制帧。大小写、参数和换行都按固定文本拼出。
 */
internal object RtspTemplates {
    const val PUBLIC_METHODS = "hisight1.1, GET_PARAMETER, SET_PARAMETER"

    /**
     * This body is 55 characters including the trailing CRLF, which matches the Content-Length
     * written by hand into ANNOUNCE; changing either one means changing both.
     */
    const val ANNOUNCE_BODY = "encrypt_description: encrypt_list=aes128ctr;version=1\r\n"

    /** ANNOUNCE 第一帧，Content-Length 与 ANNOUNCE_BODY 的长度一致。 */
    val ANNOUNCE: String =
        "ANNOUNCE * RTSP/1.0\r\n" +
            "CSeq: 1\r\n" +
            "Content-Type: text/parameters\r\n" +
            "Content-Length: 55\r\n" +
            "\r\n" +
            ANNOUNCE_BODY

    /**
     * Responses spell the header Cseq, while the requests built here use CSeq, and the text is
     * sent exactly as written. The Public line is added only when withPublic is set.
     */
    fun ok(
        cseq: Int,
        date: String,
        withPublic: Boolean = false,
    ): String = buildString {
        append("RTSP/1.0 200 OK\r\n")
        append("Date: ")
        append(date)
        append("\r\n")
        append("Cseq: ")
        append(cseq)
        append("\r\n")
        if (withPublic) {
            append("Public: ")
            append(PUBLIC_METHODS)
            append("\r\n")
        }
        append("\r\n")
    }

    /**
     * With an empty body the reply has no Content-Type or Content-Length and ends at the blank
     * line. Otherwise Content-Length is body.length, which counts UTF-16 chars.
     */
    fun getParameterOk(
        cseq: Int,
        body: String,
    ): String = buildString {
        append("RTSP/1.0 200 OK\r\n")
        append("Cseq: ")
        append(cseq)
        append("\r\n")
        if (body.isNotEmpty()) {
            append("Content-Type: text/parameters\r\n")
            append("Content-Length: ")
            append(body.length)
            append("\r\n")
        }
        append("\r\n")
        append(body)
    }

    fun options(
        cseq: Int,
        date: String,
    ): String = buildString {
        append("OPTIONS * RTSP/1.0\r\n")
        append("Date: ")
        append(date)
        append("\r\n")
        append("Cseq: ")
        append(cseq)
        append("\r\n")
        append("Require: hisight1.1\r\n")
        append("\r\n")
    }

    fun setup(cseq: Int): String =
        buildString {
            append("SETUP * RTSP/1.0\r\n")
            append("CSeq: ")
            append(cseq)
            append("\r\n")
            append("Transport: RTP/AVP/UDP;unicast;client_port=0\r\n")
            append("\r\n")
        }

    fun play(cseq: Int): String =
        buildString {
            append("PLAY * RTSP/1.0\r\n")
            append("CSeq: ")
            append(cseq)
            append("\r\n")
            append("Transport: RTP/AVP/UDP;unicast;client_port=-1\r\n")
            append("\r\n")
        }

    fun teardown(cseq: Int): String =
        buildString {
            append("TEARDOWN * RTSP/1.0\r\n")
            append("CSeq: ")
            append(cseq)
            append("\r\n")
            append("\r\n")
        }

    /**
     * The output is yyyy-MM-dd HH:mm:ss followed by AM or PM and a weekday, and the hour stays in
     * 24-hour form. For example, 0 ms in UTC gives 1970-01-01 00:00:00 AM Thu, and 13:05 gives
     * 13:05:00 PM.
     */
    fun date(
        wallClockMillis: Long,
        timeZone: TimeZone,
    ): String =
        Calendar.getInstance(timeZone, Locale.US).let { calendar ->
            calendar.timeInMillis = wallClockMillis
            val hour24 = calendar.get(Calendar.HOUR_OF_DAY)
            val suffix = if (hour24 < 12) " AM " else " PM "
            // DAY_OF_WEEK runs from 1 for Sunday up to 7, hence the minus one to index WEEKDAYS.
            val weekday = WEEKDAYS[calendar.get(Calendar.DAY_OF_WEEK) - 1]
            "${calendar.get(Calendar.YEAR).pad(4)}-${(calendar.get(Calendar.MONTH) + 1).pad(2)}-" +
                "${calendar.get(Calendar.DAY_OF_MONTH).pad(2)} " +
                "${hour24.pad(2)}:${calendar.get(Calendar.MINUTE).pad(2)}:" +
                "${calendar.get(Calendar.SECOND).pad(2)}$suffix$weekday"
        }

    private val WEEKDAYS =
        arrayOf(
            "Sun",
            "Mon",
            "Tue",
            "Wed",
            "Thu",
            "Fri",
            "Sat",
        )

    /**
     * padStart only adds zeros, so a value wider than width, such as a five-digit year, is kept
     * whole.
     */
    private fun Int.pad(width: Int): String =
        toString().let { it.padStart(width, '0') }
}
