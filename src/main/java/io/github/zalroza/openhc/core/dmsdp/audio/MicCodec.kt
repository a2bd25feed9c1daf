/*
 * Codecs of the microphone link, each keyed by the value used in parameters.
 */
package io.github.zalroza.openhc.core.dmsdp.audio

/** 麦克风链路的编码。 */
enum class MicCodec(
    val paraValue: Int,
    val label: String,
) {
    AAC(0, "AAC"),
    PCM(1, "PCM"),
    ;

    /**
     * 1 for AAC, 0 for PCM.
     */
    val compressedFlag: Int get() = if (this == AAC) 1 else 0

    companion object {
        /**
         * Returns null for an unknown value.
         */
        fun fromPara(value: Int): MicCodec? = entries.firstOrNull { it.paraValue == value }
    }
}
