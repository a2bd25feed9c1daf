/*
 * Hands out AudioCapture.None for every connection and ignores the context and attempt id.
 */
package io.github.zalroza.openhc.audio

import android.content.Context

/**
 * 为一次连接建一个 [AudioCapture]。
 *
 * 给的永远是 [AudioCapture.None]。
 */
object AudioCaptureFactory {

    @Suppress("UNUSED_PARAMETER")
    fun create(context: Context, attemptId: Int): AudioCapture {
        return AudioCapture.None
    }
}
