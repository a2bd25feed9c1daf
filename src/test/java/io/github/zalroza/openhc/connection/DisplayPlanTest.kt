/*
 * Checks how a physical screen and a resolution choice become stream settings: width, height,
 * frame rate, dpi, key-frame interval and density. With Auto, the 1921x720 panel is expected to
 * stream 1920 wide, and a rate argument of 0 takes the screen's 60 fps. A zero width must be
 * refused with IllegalArgumentException.
 */
package io.github.zalroza.openhc.connection

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class DisplayPlanTest {
    @Test
    fun resolvesScreensToStreamSettings() {
        val car = ScreenSpec(1921, 720, 160, 60)
        val auto = DisplayPlan.resolve(car, ResolutionChoice.Auto, 0)
        assertEquals(listOf(1920, 720, 60, 160, 120), listOf(auto.width, auto.height, auto.fps, auto.dpi, auto.gop))
        assertEquals(1.0, auto.density, 1e-9)

        // 2400x1080 at 400 dpi streamed as 1280x720: downscale 1.5, 75 % UI scale.
        val phoneLike = DisplayPlan.resolve(ScreenSpec(2400, 1080, 400, 90), ResolutionChoice.Fixed(1280, 720), 30, 75)
        // The expected dpi agrees with 400 / 1.5 × 0.75 = 200, and the density below with 200 /
        // 160 = 1.25.
        assertEquals(listOf(1280, 720, 30, 200, 60), listOf(phoneLike.width, phoneLike.height, phoneLike.fps, phoneLike.dpi, phoneLike.gop))
        assertEquals(1.25, phoneLike.density, 1e-9)

        assertEquals(600, DisplayPlan.keyFrameInterval(400))
        assertThrows(IllegalArgumentException::class.java) {
            DisplayPlan.resolve(ScreenSpec(0, 720, 160, 60), ResolutionChoice.Auto, 0)
        }
    }
}
