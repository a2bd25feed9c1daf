/*
 * Lists the five playback purposes, each with its Chinese label.
 */
package io.github.zalroza.openhc.platform.media

enum class AudioUsage(val label: String) {
    MEDIA("媒体"),
    NAVIGATION("导航"),
    ASSISTANT("提示与语音"),
    CALL("通话"),
    RINGTONE("铃声"),
}
