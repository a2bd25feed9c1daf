package io.github.zalroza.openhc.connection

/** 屏幕参数：宽、高、密度与自动帧率。 */
data class ScreenSpec(
    val width: Int,
    val height: Int,
    val densityDpi: Int,
    val autoFps: Int,
)
