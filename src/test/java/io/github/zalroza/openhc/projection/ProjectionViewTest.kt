/*
 * Checks that ProjectionView scales a touch from its own size to the video size before passing it
 * to onInput. The video is 1920×1080 and the view is measured and laid out at 960×540, so the
 * scale is 2 on each axis. A down and an up at the view's centre must come out as DOWN then UP,
 * with the video size attached and the point at the video's centre.
 */
package io.github.zalroza.openhc.projection

import android.app.Application
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.test.core.app.ApplicationProvider
import io.github.zalroza.openhc.core.hisight.HiSightInput
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ProjectionViewTest {
    @Test
    fun touchesAreMappedIntoVideoCoordinates() {
        val view = ProjectionView(ApplicationProvider.getApplicationContext<Application>())
        val inputs = ArrayList<HiSightInput>()
        view.onInput = { inputs.add(it) }
        // Set before measure and layout so the mapping is known when the touches arrive.
        view.setVideoSize(1920, 1080)
        view.measure(
            View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(540, View.MeasureSpec.EXACTLY),
        )
        view.layout(0, 0, 960, 540)
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 480f, 270f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 480f, 270f, 0))
        val touches = inputs.filterIsInstance<HiSightInput.Touch>()
        assertEquals(listOf(HiSightInput.Touch.Action.DOWN, HiSightInput.Touch.Action.UP), touches.map { it.action })
        val down = touches.first()
        assertEquals(1920 to 1080, down.width to down.height)
        // 480 × 1920 / 960 = 960 and 270 × 1080 / 540 = 540.
        assertEquals(960 to 540, down.points.single().x to down.points.single().y)
    }
}
