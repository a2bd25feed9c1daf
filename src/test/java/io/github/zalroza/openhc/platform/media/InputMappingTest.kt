/*
 * Runs Android input objects under Robolectric through TouchMapper and MediaKeyForwarder. Checks
 * that view touches become HiSight touches in video pixels, and that media keys become HiSight key
 * presses paired by DOWN and UP.
 */
package io.github.zalroza.openhc.platform.media

import android.app.Application
import android.view.KeyEvent
import android.view.MotionEvent
import io.github.zalroza.openhc.core.hisight.HiSightInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class InputMappingTest {
    @Test
    fun motionEventBecomesTouchInVideoCoordinates() {
        // A 1000×1000 view shows 1920×1080 video letterboxed: 1000×563 at top 218.
        val mapper = TouchMapper().also { it.setViewport(VideoViewport(1000, 1000, 1920, 1080)) }
        val down = mapper.onMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 500f, 500f, 0)).single()
        assertEquals(HiSightInput.Touch.Action.DOWN, down.action)
        // The view centre (500, 500) lands on the video centre (960, 540) as pointer id 0.
        assertEquals(listOf(HiSightInput.Point(0, 960, 540)), down.points)
        // The touch reports the video's size, not the view's.
        assertEquals(1920 to 1080, down.width to down.height)
        val up = mapper.onMotionEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 500f, 500f, 0)).single()
        assertEquals(HiSightInput.Touch.Action.UP, up.action)
        // A press in the black band above the picture sends nothing.
        assertTrue(mapper.onMotionEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_DOWN, 500f, 100f, 0)).isEmpty())
    }

    @Test
    fun mediaKeyBecomesHiSightKey() {
        // ready is set before any key is passed in.
        val forwarder = MediaKeyForwarder().also { it.ready = true }
        val down = forwarder.onKey(KeyEvent.KEYCODE_MEDIA_NEXT, true, 0, 100L)
        assertTrue(down.handled)
        val key = down.keys.single()
        assertEquals(HiSightInput.Key.Action.DOWN to KeyEvent.KEYCODE_MEDIA_NEXT, key.action to key.keyCode)
        // The UP of a key whose DOWN was forwarded is forwarded too, as a single UP.
        assertEquals(HiSightInput.Key.Action.UP, forwarder.onKey(KeyEvent.KEYCODE_MEDIA_NEXT, false, 0, 150L).keys.single().action)
        // An UP whose DOWN was never forwarded goes back to the system.
        assertEquals(false, forwarder.onKey(KeyEvent.KEYCODE_MEDIA_PLAY, false, 0, 200L).handled)
    }
}
