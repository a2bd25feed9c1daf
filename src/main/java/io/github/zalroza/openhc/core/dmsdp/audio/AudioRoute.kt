/*
 * Names the in-session control routes with display labels and maps usage codes onto them; a route
 * is separate from the bus number.
 */
package io.github.zalroza.openhc.core.dmsdp.audio

/**
 * 会话内控制路由。注意它不是物理流号。
 */
enum class AudioRoute(val label: String) {
    MEDIA("媒体"),
    NAVIGATION("导航"),
    VOICE("提示与语音"),
    CALL("通话"),
    RINGTONE("铃声");

    companion object {
        const val USAGE_MEDIA = 1
        const val USAGE_CALL = 2
        const val USAGE_CALL_SIGNALLING = 3
        const val USAGE_RINGTONE = 6
        const val USAGE_NAVIGATION = 12
        const val USAGE_GAME = 14

        /** Android AudioAttributes usage → 控制路由；未知用途返回 null。 */
        fun ofUsage(usage: Int): AudioRoute? = when (usage) {
            USAGE_MEDIA, USAGE_GAME -> MEDIA
            USAGE_NAVIGATION -> NAVIGATION
            USAGE_CALL, USAGE_CALL_SIGNALLING -> CALL
            USAGE_RINGTONE -> RINGTONE
            // Every other listed code becomes VOICE; unlisted codes such as 0 or 15 reach else and
            // give null.
            4, 5, in 7..11, 13, 16, 17, 18 -> VOICE
            else -> null
        }
    }
}
