package io.github.zalroza.openhc.core.hisight

/** [HiSightReceiver] 交给运行层去做的事。 */
sealed class HiSightOutput {

    /** 在 [channel] 上发出 [bytes]。 */
    class Send(val channel: HiSightChannel, val bytes: ByteArray) : HiSightOutput() {
        override fun toString(): String = "Send($channel, ${bytes.size} 字节)"
    }

    /** 连上手机在 [port] 上的 [channel]。 */
    data class Connect(val channel: HiSightChannel, val port: Int) : HiSightOutput()

    /** 视频参数谈定。 */
    data class StreamNegotiated(
        val width: Int,
        val height: Int,
        val fps: Int,
        val touchInput: Boolean,
        val keyInput: Boolean,
        val textInput: Boolean,
    ) : HiSightOutput()

    /** 手机的 PLAY 已应答，开始推流。 */
    object PlayAccepted : HiSightOutput() {
        override fun toString(): String = "PlayAccepted"
    }

    /** 关掉投屏的全部连接。 */
    object CloseAll : HiSightOutput() {
        override fun toString(): String = "CloseAll"
    }

    /** 投屏结束。 */
    data class Ended(val reason: HiSightEndReason) : HiSightOutput()

    /** 一条诊断说明。 */
    data class Note(val text: String) : HiSightOutput()
}
