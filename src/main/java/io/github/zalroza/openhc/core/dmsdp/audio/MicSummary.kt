/*
 * Holds fixed totals for one mic session. toString renders them as a single line and shows
 * serverPort 0 as no SETUP reply.
 */
package io.github.zalroza.openhc.core.dmsdp.audio

/** 一次麦克风会话的汇总。 */
class MicSummary(
    val dataSessionId: String,
    val serverPort: Int,         // 0=没回 SETUP
    val connected: Boolean,
    val packets: Long,
    val bytes: Long,
    val audioMillis: Long,        // 音频时长（毫秒）
    val dropped: Long             // 丢弃的块数
) {
    override fun toString(): String {
        val port = if (serverPort == 0) "没回 SETUP" else "数据端口 $serverPort"
        return "麦克风汇总：会话 $dataSessionId｜$port｜手机连入：${if (connected) "是" else "否"}｜" +
            "送出 $packets 包 $bytes 字节、约 ${audioMillis}ms 声音｜丢弃 $dropped 块"
    }
}
