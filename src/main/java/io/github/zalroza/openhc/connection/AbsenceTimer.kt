/*
 * Measures how long the phone has been missing, counting from the first update that reports it
 * absent.
 */
package io.github.zalroza.openhc.connection

/** 手机离线计时：记下离线起点，算离线时长。 */
class AbsenceTimer {
    private var since = NONE

    fun update(phonePresent: Boolean, nowMillis: Long) {
        // Later absent updates keep the original start, so the measured duration keeps growing
        // until the phone reappears.
        if (phonePresent) since = NONE else if (since == NONE) since = nowMillis
    }

    fun reset() { since = NONE }

    val away: Boolean get() = since != NONE

    fun awayFor(nowMillis: Long): Long = if (since == NONE) 0 else nowMillis - since

    private companion object { const val NONE = Long.MIN_VALUE }
}
