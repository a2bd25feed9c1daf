/*
 * Replays one navigation prompt through AudioFocusPolicy and checks that releasing its focus,
 * which happens on a later tick, does not cancel a navigation request made afterwards.
 */
package io.github.zalroza.openhc.platform.media

import io.github.zalroza.openhc.platform.media.AudioFocusPolicy.Command
import org.junit.Assert.assertEquals
import org.junit.Test

class AudioFocusPolicyTest {
    @Test
    fun aLaterNavigationRequestKeepsItsFocusAfterAnEarlierSoundWasReleased() {
        val policy = AudioFocusPolicy(systemDucks = true)
        policy.phoneRequested(AudioUsage.NAVIGATION, 0L)
        policy.soundStarted(AudioUsage.NAVIGATION, 100L)
        policy.soundStopped(AudioUsage.NAVIGATION, 1_000L)
        policy.phoneAbandoned(AudioUsage.NAVIGATION, 1_000L)
        // The Abandon comes from onTick, after both the sound stop and the phone's abandon.
        assertEquals(listOf(Command.Abandon(AudioUsage.NAVIGATION)), policy.onTick(2_000L).filterIsInstance<Command.Abandon>())

        val next = policy.phoneRequested(AudioUsage.NAVIGATION, 60_000L)
        // Only Request and Abandon commands are compared; the new request must give exactly one
        // transient, duck-allowed request.
        assertEquals(listOf(Command.Request(AudioUsage.NAVIGATION, AudioFocusPolicy.Gain.TRANSIENT_MAY_DUCK)), next.filter { it is Command.Request || it is Command.Abandon })
    }
}
