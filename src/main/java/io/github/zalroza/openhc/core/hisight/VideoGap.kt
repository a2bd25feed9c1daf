package io.github.zalroza.openhc.core.hisight

/**
 * 画面数据里的一处序号缺口。
 *
 * @property expectedSequence 按序号推算本该收到的序号
 * @property receivedSequence 实际收到的序号
 * @property jumps 序号共跳变的次数
 * @property packetsLost 按序号推算手机少发的包数
 * @property packetsDiscarded 本机丢掉的包数
 */
class VideoGap(
    val expectedSequence: Int,
    val receivedSequence: Int,
    val jumps: Int,
    val packetsLost: Long,
    val packetsDiscarded: Long,
) {
    override fun toString(): String = buildString {
        append("序号 ").append(expectedSequence)
        append(" 处收到 ").append(receivedSequence)
        // The jump count is shown only when the sequence jumped more than once, because a single
        // jump is already implied by the two sequence numbers.
        if (jumps > 1) append("（共跳变 ").append(jumps).append(" 次）")
        append("，按序号推算手机少发 ").append(packetsLost).append(" 包")
        append("，本机丢掉 ").append(packetsDiscarded).append(" 包")
    }
}
