/*
 * Holds one immutable snapshot of connection progress, video geometry, decoder problems and
 * notices, so a change is made by building a new copy.
 */
package io.github.zalroza.openhc.connection

/**
 * 连接状态快照。单一不可变对象, 所有字段一起发布。
 */
data class ConnectionUiState(
    val phase: Phase = Phase.IDLE,
    val step: Step? = null,
    /** 配对码; toString 只显示有无, 不输出码本身。 */
    val pinCode: String? = null,
    val phoneConnected: Boolean = false,
    val video: VideoInfo? = null,
    val firstFrame: Boolean = false,
    val inputReady: Boolean = false,
    val videoWidth: Int = 0,
    val videoHeight: Int = 0,
    /** 解码链路不可用或启动失败时的可见原因；正常运行保持 null。 */
    val decoderProblem: String? = null,
    val notice: Notice? = null,
    /** 当前尝试的序号。 */
    val attempt: Int = 0,
    /** 是否仍在进行中。 */
    val active: Boolean = false,
) {
    /**
     * Leaves out phoneConnected, the video size and decoderProblem, and reports only whether
     * pinCode is present, so the code itself is never printed.
     */
    override fun toString(): String =
        "ConnectionUiState(phase=$phase, step=$step, attempt=$attempt, active=$active, video=$video, " +
            "firstFrame=$firstFrame, inputReady=$inputReady, notice=$notice, " +
            "连接码=${if (pinCode != null) "有" else "无"})"
}
