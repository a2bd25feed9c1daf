/*
 * Enumerates the three data-plane transports, each with a display label.
 */
package io.github.zalroza.openhc.core.dmsdp.audio

/** 音频流的传输路径。 */
enum class AudioTransport(val label: String) {
    /** TCP：顺序可靠送，但队头阻塞。 */
    TCP("TCP"),

    UDP("UDP"),

    /**
     * FillP。
     */
    FILLP("FillP"),
    ;
}
