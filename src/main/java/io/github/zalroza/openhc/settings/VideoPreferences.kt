/*
 * Stores the frame-pacing diagnostic flag in a private preferences file and turns it into video
 * decoder options.
 */
package io.github.zalroza.openhc.settings

import android.content.Context
import androidx.core.content.edit
import io.github.zalroza.openhc.platform.media.VideoDecoder

/**
 * Video-pipeline diagnostic preferences: frame pacing.
 */
class VideoPreferences(context: Context) {
    private val prefs = context.applicationContext
        .getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * Reads true until a value is first saved; each write is applied asynchronously through edit.
     */
    var framePacing: Boolean
        get() = prefs.getBoolean(KEY_FRAME_PACING, true)
        set(value) = prefs.edit { putBoolean(KEY_FRAME_PACING, value) }

    /**
     * Reads the flag at call time, so options built earlier keep the old value.
     */
    fun decoderOptions() = VideoDecoder.Options(framePacing = framePacing)

    private companion object {
        const val FILE = "openhc-video"
        const val KEY_FRAME_PACING = "debug_frame_pacing"
    }
}
