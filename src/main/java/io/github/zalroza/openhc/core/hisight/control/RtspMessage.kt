/*
 * Holds one parsed RTSP request or response. Header keys are stored in lower case, and the
 * content-type check needs an exact match, so "text/parameters; charset=x" fails it.
 */
package io.github.zalroza.openhc.core.hisight.control

/** 已解析的 RTSP 消息（请求/响应统一）。 */
internal class RtspMessage(
    val firstLine: String,
    val headers: Map<String, String>,   // key 已小写
    val body: ByteArray,
    val cseq: Int,
) {
    val isResponse: Boolean get() = firstLine.startsWith("RTSP/1.0 ")

    /**
     * Callers must pass a lowercase name, because the lookup does not fold case.
     */
    fun header(name: String): String? = headers[name]

    /** Content-Type（忽略大小写）恰好为 text/parameters。 */
    val isTextParameters: Boolean
        get() = headers["content-type"]?.lowercase().orEmpty() == TEXT_PARAMETERS

    companion object {
        const val TEXT_PARAMETERS = "text/parameters"
    }
}
