package io.github.zalroza.openhc.core.hisight.control

/** 手机在 SETUP 时选定的视频格式。 */
data class VideoSelection(val width: Int, val height: Int, val fps: Int)
