package io.github.zalroza.openhc.connection

import io.github.zalroza.openhc.core.session.DisplaySettings

/** 按清晰度档位覆盖码率；档位未指定码率时保留原值。 */
fun DisplaySettings.withClarity(clarity: VideoClarity): DisplaySettings {
    // Arguments are positional; the same-typed width, height and fps must keep the constructor's
    // order.
    return DisplaySettings(width, height, fps, dpi, density, gop, clarity.bitrate ?: bitrate)
}
