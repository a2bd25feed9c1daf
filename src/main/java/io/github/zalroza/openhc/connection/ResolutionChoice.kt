/*
 * Holds the resolution setting as Auto or a fixed positive size; parse turns text into it and
 * toString writes back the same auto or WxH form.
 */
package io.github.zalroza.openhc.connection

/**
 * 屏幕分辨率的用户选项：auto 或写死某个 WxH。
 * 文本形式：auto | WxH。
 */
sealed class ResolutionChoice {
    object Auto : ResolutionChoice() {
        override fun toString() = AUTO_TEXT
    }

    data class Fixed(val width: Int, val height: Int) : ResolutionChoice() {
        init { require(width > 0 && height > 0) { "分辨率必须是正数" } }
        override fun toString() = "${width}x$height"
    }

    companion object {
        const val AUTO_TEXT = "auto"

        /** 解析文本；空串/非法回落到 Auto。 */
        fun parse(text: String?): ResolutionChoice {
            if (text.isNullOrEmpty() || text == AUTO_TEXT) return Auto
            // Only lowercase x splits: "1920x1080" gives Fixed(1920, 1080), while "1920X1080",
            // "x1080" or "-1x720" fall back to Auto.
            val parts = text.split('x')
            if (parts.size != 2) return Auto
            val w = parts[0].toIntOrNull() ?: return Auto
            val h = parts[1].toIntOrNull() ?: return Auto
            if (w <= 0 || h <= 0) return Auto
            return Fixed(w, h)
        }
    }
}
