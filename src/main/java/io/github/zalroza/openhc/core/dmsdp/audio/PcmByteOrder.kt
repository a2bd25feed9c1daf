/*
 * Byte-order state for PCM: either undecided or one of the two endians, each with a label.
 */
package io.github.zalroza.openhc.core.dmsdp.audio

/**
 * PCM 字节序的判定状态，带显示标签。
 */
enum class PcmByteOrder(val label: String) {
    UNDECIDED("未判断"),
    LITTLE_ENDIAN("小端"),
    BIG_ENDIAN("大端");
}
