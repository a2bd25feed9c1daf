/*
 * Mirrors the session's video parameters in the connection layer; `of` copies width, height, fps
 * and touchInput field for field from a VideoParameters into an immutable VideoInfo value.
 */
package io.github.zalroza.openhc.connection

import io.github.zalroza.openhc.core.session.VideoParameters

/**
 * 会话建立后的视频参数。
 *
 * @property width/height 车机视频分辨率。
 * @property fps 目标帧率。
 * @property touchInput 是否启用触控输入。
 */
data class VideoInfo(
    val width: Int,
    val height: Int,
    val fps: Int,
    val touchInput: Boolean,
) {
    companion object {
        fun of(video: VideoParameters): VideoInfo = VideoInfo(
            width = video.width,
            height = video.height,
            fps = video.fps,
            touchInput = video.touchInput,
        )
    }
}
