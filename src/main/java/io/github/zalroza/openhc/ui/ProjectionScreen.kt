/*
 * Draws the projection view over a black backdrop that fills the window. ProjectionSurface is
 * given the decoder, the video size from ConnectionUiState, the caller's input callback, the
 * full-screen flag and touchResets as its reset key. Two text overlays follow, stacked above the
 * surface because Box draws its later children on top. Both overlays are driven only by fields of
 * the passed state.
 */
package io.github.zalroza.openhc.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import io.github.zalroza.openhc.R
import io.github.zalroza.openhc.connection.ConnectionUiState
import io.github.zalroza.openhc.connection.DisplayArea
import io.github.zalroza.openhc.core.hisight.HiSightInput
import io.github.zalroza.openhc.platform.media.VideoDecoder
import io.github.zalroza.openhc.projection.ProjectionSurface

/**
 * The fullscreen projection surface: the decoded Hi-Sight stream with touch input forwarded.
 */
@Composable
fun ProjectionScreen(
    state: ConnectionUiState,
    decoder: VideoDecoder?,
    touchResets: Int,
    onInput: (HiSightInput) -> Unit,
) {
    // Fills the activity window.
    Box(modifier = Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
        // This is placed first so both overlays cover it. The decoder may be null and is passed on
        // unchanged.
        ProjectionSurface(
            decoder = decoder,
            videoWidth = state.videoWidth,
            videoHeight = state.videoHeight,
            onInput = onInput,
            modifier = Modifier.fillMaxSize(),
            // Whether the active display area takes the whole screen.
            fullScreen = DisplayArea.activeFullScreen,
            resetKey = touchResets,
        )
        // Shown only until the first frame has been rendered.
        if (!state.firstFrame) {
            // This text is removed on the next recomposition after state.firstFrame becomes true.
            Text(
                text = stringResource(R.string.projection_waiting_frame),
                modifier = Modifier.align(Alignment.Center),
                color = Color.White,
            )
        }
        // Decoder problem notice, drawn over the stream without blocking it.
        val decoderProblem = state.decoderProblem
        // Copying the property to a local val allows the smart cast to non-null that the formatted
        // string needs.
        if (decoderProblem != null) {
            // The order of modifiers matters. The first padding leaves a 12dp margin outside the
            // box, the background fills only what comes after it, and the second padding adds 8dp
            // around the text. Alpha 0xAA is 170/255, about two-thirds opaque, so the stream stays
            // visible behind the box.
            Text(
                text = stringResource(R.string.projection_decoder_problem, decoderProblem),
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(12.dp)
                    .background(Color(0xAA000000))
                    .padding(8.dp),
                color = Color.White,
            )
        }
    }
}
