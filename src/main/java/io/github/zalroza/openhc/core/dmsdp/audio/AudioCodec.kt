/*
 * Lists the two payload codecs with their on-wire numbers and labels.
 */
package io.github.zalroza.openhc.core.dmsdp.audio

/** 音频编码及其线上编号 */
enum class AudioCodec(val wire: Int, val label: String) {
    PCM(0, "PCM"),
    AAC(1, "AAC"),
}
