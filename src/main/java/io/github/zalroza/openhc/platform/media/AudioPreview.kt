/*
 * Plays a short test tone on a background thread through a PcmTrack built for the given usage and
 * stream. It then hands a Result to the callback with the stream, whether the track reported the
 * stream as rejected, the route, and an error text or null. The run function checks the platform's
 * minimum buffer, sizes the buffer, builds the track, and writes the whole tone in a loop. It then
 * stops the track, sleeps long enough for the buffered audio to drain, and releases the track on
 * every path.
 */
package io.github.zalroza.openhc.platform.media

import android.media.AudioFormat
import android.media.AudioTrack

object AudioPreview {
    private const val SAMPLE_RATE = 48_000
    private const val BUFFER_MILLIS = 100
    private const val DRAIN_MARGIN_MILLIS = 300L

    class Result(
        val stream: Int,
        val streamRejected: Boolean,
        val route: String,
        val error: String?,
    )

    fun play(usage: AudioUsage, stream: Int, lowLatency: Boolean, onDone: (Result) -> Unit) {
        /**
         * onDone runs on this new thread, not on the caller's thread.
         */
        Thread({ onDone(run(usage, stream, lowLatency)) }, "OpenHC-AudioPreview").start()
    }

    private fun run(usage: AudioUsage, stream: Int, lowLatency: Boolean): Result {
        val channel = AudioFormat.CHANNEL_OUT_MONO
        val encoding = AudioFormat.ENCODING_PCM_16BIT
        val minimum = AudioTrack.getMinBufferSize(SAMPLE_RATE, channel, encoding)
        if (minimum <= 0) {
            return Result(stream, false, "", "系统不支持 $SAMPLE_RATE" + "Hz 单声道 16 位 PCM")
        }
        // Mono 16-bit uses 2 bytes per frame. With 100 ms at 48000 Hz that is 4800 frames × 2 =
        // 9600 bytes, unless the platform minimum is larger.
        val bufferBytes = maxOf(minimum, AudioTuning.framesFor(SAMPLE_RATE, BUFFER_MILLIS) * 2)

        val built = try {
            PcmTrack.build(usage, stream, SAMPLE_RATE, channel, bufferBytes, lowLatency)
        } catch (e: Exception) {
            // If the build fails, there is no track to query, so the Result reports streamRejected
            // as false and an empty route.
            return Result(stream, false, "", "${e.javaClass.simpleName}：${e.message}")
        }
        val track = built.track
        try {
            val tone = PreviewTone.pcm(SAMPLE_RATE)
            track.play()
            var written = 0
            while (written < tone.size) {
                // A write may accept less than the rest of the tone, so the offset advances by n
                // and the loop continues. A count of 0 or below ends the preview as an error.
                val n = track.write(tone, written, tone.size - written)
                if (n <= 0) {
                    return Result(stream, built.streamRejected, built.route, "写音轨失败（$n）")
                }
                written += n
            }
            track.stop()
            // Waits for the buffer length plus a margin before release. For example, 9600 bytes is
            // 4800 frames, which is 100 ms, plus 300 ms gives 400 ms.
            Thread.sleep(
                AudioTuning.millisFor(SAMPLE_RATE, (bufferBytes / 2).toLong()) + DRAIN_MARGIN_MILLIS,
            )
        } catch (e: Exception) {
            return Result(stream, built.streamRejected, built.route, "${e.javaClass.simpleName}：${e.message}")
        } finally {
            // This runs on the early returns too, so the track is released whether the write loop
            // fails or succeeds.
            track.release()
        }
        return Result(stream, built.streamRejected, built.route, null)
    }
}
