package io.github.zalroza.openhc.platform.media

import android.media.AudioAttributes

/**
 * 音轨的 AudioAttributes 及其说明文字。
 */
class TrackAttributes(val attributes: AudioAttributes, val note: String)
