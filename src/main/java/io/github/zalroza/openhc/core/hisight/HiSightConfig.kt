package io.github.zalroza.openhc.core.hisight

/**
 * 投屏接收端向手机声明的能力。
 *
 * @property screenWidth 车机屏幕宽（`scr-w`）
 * @property screenHeight 车机屏幕高（`scr-h`）
 * @property videoWidth 视频编码宽（`width`）
 * @property videoHeight 视频编码高（`height`）
 * @property gop 关键帧间隔；null 表示不声明
 * @property bitrate 码率；null 表示不声明
 * @property deviceType 接收端类型（`his_device_type`）
 */
class HiSightConfig(
    val screenWidth: Int,
    val screenHeight: Int,
    val videoWidth: Int,
    val videoHeight: Int,
    val fps: Int,
    val dpi: Int,
    val gop: Int? = null,
    val bitrate: Int? = null,
    val touchInput: Boolean,
    val keyInput: Boolean,
    val mediaKeyInput: Boolean,
    val textInput: Boolean = false,
    val deviceType: Int = 5,
) {
    init {
        listOf(screenWidth, screenHeight, videoWidth, videoHeight, fps, dpi).forEach {
            require(it > 0) { "投屏尺寸、帧率、dpi 必须是正整数" }
        }
    }
}
