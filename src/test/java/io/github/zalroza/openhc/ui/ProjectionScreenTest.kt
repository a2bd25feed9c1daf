/*
 * Compose tests of the projection screen: signals posted on the controller's handler open the
 * projection by themselves, and a stop brings home back. A touch on the screen reaches its input
 * callback as a DOWN then an UP. AppLaunch closes both the app launch and the bare
 * ComponentActivity once the test ends.
 */
package io.github.zalroza.openhc.ui

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import io.github.zalroza.openhc.R
import io.github.zalroza.openhc.connection.ConnectionSignal
import io.github.zalroza.openhc.connection.ConnectionUiState
import io.github.zalroza.openhc.connection.Phase
import io.github.zalroza.openhc.core.hisight.HiSightInput
import io.github.zalroza.openhc.core.session.SessionEvent
import io.github.zalroza.openhc.core.session.VideoParameters
import io.github.zalroza.openhc.ui.AppLaunch.Companion.app
import io.github.zalroza.openhc.ui.AppLaunch.Companion.text
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProjectionScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @get:Rule
    val launch = AppLaunch()

    @Test
    fun projectionOpensByItselfAndHomeReturnsWhenTheSessionEnds() {
        launch.start()
        val controller = app.connection
        // The signals are applied on the controller's handler thread, the same thread that applies
        // its other signals.
        controller.handler.post {
            controller.apply(ConnectionSignal.AttemptStarted(1))
            // Negotiated video of 1280×720 moves the UI to the projection, which shows its waiting
            // text until a frame arrives.
            controller.apply(ConnectionSignal.Session(SessionEvent.VideoNegotiated(VideoParameters(1280, 720, 30, true, true, false))))
        }
        waitForText(R.string.projection_waiting_frame)
        controller.handler.post { controller.apply(ConnectionSignal.StopRequested) }
        // The settings action shows home is back.
        waitForText(R.string.action_settings)
        // The projection's waiting text must be gone after the stop.
        assertEquals(0, compose.onAllNodesWithText(text(R.string.projection_waiting_frame)).fetchSemanticsNodes().size)
    }

    @Test
    fun aTouchOnTheProjectionReachesItsInputAsATouch() {
        val inputs = ArrayList<HiSightInput>()
        // The state is built directly in the projecting phase with a video size, so no controller
        // is involved.
        val state = ConnectionUiState(phase = Phase.PROJECTING, videoWidth = 1280, videoHeight = 720)
        // Tracked so AppLaunch closes this activity too.
        launch.track(ActivityScenario.launch(ComponentActivity::class.java)).onActivity { activity ->
            activity.setContent { ProjectionScreen(state, null, 0) { inputs.add(it) } }
        }
        // A down and an up at the centre of the root.
        compose.onRoot().performTouchInput { down(center); up() }
        val touches = inputs.filterIsInstance<HiSightInput.Touch>()
        assertEquals(listOf(HiSightInput.Touch.Action.DOWN, HiSightInput.Touch.Action.UP), touches.map { it.action })
    }

    /**
     * Polls for up to 5 seconds until at least one node shows the text.
     */
    private fun waitForText(id: Int) = compose.waitUntil(5_000) {
        compose.onAllNodesWithText(text(id)).fetchSemanticsNodes().isNotEmpty()
    }
}
