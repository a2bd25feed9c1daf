/*
 * Bridges Compose to ProjectionView. The factory builds the view once, and update reapplies window
 * flags, video size, decoder and reset key on every recomposition. onRelease detaches the decoder
 * so the view stops driving it when it leaves composition.
 */
package io.github.zalroza.openhc.projection

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import io.github.zalroza.openhc.core.hisight.HiSightInput
import io.github.zalroza.openhc.platform.media.VideoDecoder

/**
 * [ProjectionView] 的 Compose 入口。把播放器的解码器、协商后的视频尺寸和触摸回调贯通给
 * 投屏视图，仅此而已 —— 解码与触摸映射从不会经过 Composable。
 */
@Composable
fun ProjectionSurface(
    decoder: VideoDecoder?,
    videoWidth: Int,
    videoHeight: Int,
    onInput: (HiSightInput) -> Unit,
    modifier: Modifier = Modifier,
    immersive: Boolean = true,
    fullScreen: Boolean = true,
    /** 变化时重置触摸映射的追踪状态。 */
    resetKey: Int = 0,
) {
    // [onInput] 经 rememberUpdatedState 读最新值。
    val currentInput = rememberUpdatedState(onInput)
    // A one-element array keeps the last applied key across recompositions without itself
    // triggering recomposition. On the first composition it equals resetKey, so no reset happens.
    val appliedResetKey = remember { intArrayOf(resetKey) }
    // The factory's onInput reads the updated state, so a new callback takes effect without
    // recreating the view.
    AndroidView(
        factory = { context ->
            ProjectionView(context).apply { this.onInput = { currentInput.value(it) } }
        },
        modifier = modifier,
        onRelease = { it.attachDecoder(null) },
        update = { view ->
            view.fullScreen = fullScreen
            view.immersive = immersive
            view.setVideoSize(videoWidth, videoHeight)
            // attachDecoder 自身去重，对同一解码器幂等。
            view.attachDecoder(decoder)
            if (appliedResetKey[0] != resetKey) {
                // The key is stored before the reset, so going from 0 to 1 resets once, and later
                // updates with 1 do nothing.
                appliedResetKey[0] = resetKey
                view.resetTouches()
            }
        },
    )
}
