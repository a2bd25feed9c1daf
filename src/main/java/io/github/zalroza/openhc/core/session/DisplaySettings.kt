/*
 * Holds a session's video parameters. gop and bitrate may be null, and toString prints neither of
 * them.
 */
package io.github.zalroza.openhc.core.session

/**
 * 显示参数。
 */
class DisplaySettings(

    val width: Int,

    val height: Int,

    val fps: Int,

    val dpi: Int,

    val density: Double,

    val gop: Int? = null,
    val bitrate: Int? = null,

) {
    override fun toString(): String =
        "DisplaySettings(${width}x$height@$fps, dpi=$dpi, density=$density)"
}
