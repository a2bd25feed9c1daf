/*
 * Collects end-of-run audio statistics, from the SETUP exchange through packet counts to the
 * detected byte order, and renders them as one human-readable line.
 */
package io.github.zalroza.openhc.core.dmsdp.audio

/**
 * 拿到的音频料子。给人看的。
 *
 * @property badFrames 坏帧数，为 0 才对。
 * @property byteOrder 手机用的字节序。[PcmByteOrder.UNDECIDED] 说明没定出来。
 */
class AudioSummary internal constructor(
    /** 逻辑数据会话名。 */
    val dataSessionId: String,
    /** SETUP 用的端口；0 说明这次根本没发 SETUP。 */
    val setupPort: Int,
    /** 手机的应答；null 表示没应答 */
    val setupAnswer: String?,
    val dataConnected: Boolean,
    val dataBytes: Long,
    /** 帧切分结果的描述 */
    val framing: String,
    val packets: Long,
    val rtcpPackets: Long,
    val sequenceGaps: Long,
    val badFrames: Long,
    val byteOrder: PcmByteOrder,
    /** 分路描述；空说明没有分路 */
    val streams: String,
) {
    /**
     * Fields are joined with fullwidth bars in a fixed order; setupPort 0, a null setupAnswer and
     * an empty streams each print fallback text instead of the value.
     */
    override fun toString(): String = buildString {
        // Local helper that turns the dataConnected flag into yes or no text.
        fun yesNo(b: Boolean) = if (b) "是" else "否"
        append("音频汇总：")
        append("会话 $dataSessionId")
        append("｜")
        append(if (setupPort == 0) "SETUP 没发出" else "SETUP 已发（端口 $setupPort）")
        append("｜")
        append(setupAnswer ?: "手机没有应答 SETUP")
        append("｜")
        append("手机连入数据端口${yesNo(dataConnected)}")
        append("｜")
        append("收到 $dataBytes 字节")
        append("｜")
        append(framing)
        append("｜")
        append("音频包 $packets（${streams.ifEmpty { "没有分路" }}；")
        append("RTCP $rtcpPackets，序号跳变 $sequenceGaps，坏帧 $badFrames）")
        append("｜")
        append("PCM 字节序 ${byteOrder.label}")
    }
}
