package io.github.zalroza.openhc.core.hisight

/** 投屏用到的三条连接：控制、视频、远控输入。 */
enum class HiSightChannel { CONTROL, VIDEO, REMOTE_CONTROL }
