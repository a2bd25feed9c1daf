/*
 * Decides whether control audio should be dropped because data audio played within the last
 * DATA_ACTIVE_MILLIS.
 */
package io.github.zalroza.openhc.core.dmsdp.audio

object ControlAudioSupersede {

    const val DATA_ACTIVE_MILLIS = 1500L

    const val NEVER = Long.MIN_VALUE

    fun drop(control: Boolean, nowMillis: Long, lastDataAudioAt: Long): Boolean {
        if (!control) return false
        if (lastDataAudioAt == NEVER) return false
        val age = nowMillis - lastDataAudioAt
        // With now at 10000 and the last data audio at 9000, the age is 1000, so the control audio
        // is dropped; a negative age keeps it.
        return age in 0..DATA_ACTIVE_MILLIS
    }
}
