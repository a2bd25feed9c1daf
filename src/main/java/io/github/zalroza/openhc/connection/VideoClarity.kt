/*
 * Maps clarity levels, stored by key text, to an optional bitrate, and applies a level to
 * DisplaySettings by replacing only the bitrate field.
 */
package io.github.zalroza.openhc.connection

import io.github.zalroza.openhc.core.session.DisplaySettings

/**
 * 投屏清晰度档位。默认 standard 不声明码率。
 */
enum class VideoClarity(val key: String, val bitrate: Int?) {
    STANDARD("standard", null),
    HIGH("high", 12_000_000),
    HIGHEST("highest", 15_000_000);

    companion object {
        /** 码率上下界。 */
        const val MIN_BITRATE = 500_000
        const val MAX_BITRATE = 20_000_000
        val DEFAULT = STANDARD

        /** 按 key 解析，未知时回落到 DEFAULT。 */
        fun parse(text: String?): VideoClarity = entries.find { it.key == text } ?: DEFAULT

        /** 码率的可读描述；null 表示不声明码率。 */
        fun describe(bitrate: Int?): String = bitrate?.let { "$it bit/s" } ?: "不声明（手机按自己的默认码率）"
    }
}

/** 按清晰度档位覆盖码率；档位未指定码率时保留原值。 */
fun DisplaySettings.withClarity(clarity: VideoClarity): DisplaySettings {
    // Example: HIGH sets 12000000 whatever the bitrate was before; STANDARD's null keeps the
    // existing value; all other fields pass through unchanged.
    return DisplaySettings(width, height, fps, dpi, density, gop, clarity.bitrate ?: bitrate)
}
