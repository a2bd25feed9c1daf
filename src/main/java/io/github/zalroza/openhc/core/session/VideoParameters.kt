/*
 * Holds the negotiated video size, frame rate and input flags; `toString` gives, for example,
 * `1920x1080@60`.
 */
package io.github.zalroza.openhc.core.session

/** 已协商的视频参数。 */
class VideoParameters(val width: Int, val height: Int, val fps: Int, val touchInput: Boolean, val keyInput: Boolean, val textInput: Boolean) {
    override fun toString(): String = "${width}x${height}@$fps"
}
