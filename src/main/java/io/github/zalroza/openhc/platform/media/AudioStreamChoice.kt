/*
 * Holds the stream setting: 0 means automatic and 1 to 20 fixes a stream.
 */
package io.github.zalroza.openhc.platform.media

object AudioStreamChoice {
    // 0 = 自动；1..20 = 固定用指定的声道号。
    const val AUTO = 0
    const val MIN = 1
    const val MAX = 20

    fun label(value: Int): String = if (value == AUTO) "自动" else "$value 号"

    /**
     * Out-of-range values such as -1 or 25 become AUTO.
     */
    fun normalize(value: Int): Int = if (value in MIN..MAX) value else AUTO
}
