/*
 * Outcomes that PcmCheck returns. failure is true for NO_DATA_SESSION and UNPLAYABLE and false for
 * WORKS.
 */
package io.github.zalroza.openhc.core.dmsdp.audio

/**
 * PCM 诊断的裁定，带显示标签和是否算失败。
 */
enum class PcmVerdict(val label: String, val failure: Boolean) {
    WORKS("PCM 能正常出声", false),
    NO_DATA_SESSION("手机想出声，却始终没有开数据会话", true),
    UNPLAYABLE("手机发来的 PCM 不像声音", true)
}
