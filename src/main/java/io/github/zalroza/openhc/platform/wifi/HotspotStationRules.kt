/*
 * Picks the next step before asking for a hotspot: on API 25 or lower with station Wi-Fi on, it
 * disables the station first, then waits for it to go off until a timeout.
 */
package io.github.zalroza.openhc.platform.wifi

/**
 * 开热点前要不要先关掉 Wi-Fi station 的判定：旧系统（API 25 及以下）上 station 开着，
 * 就先请求关掉它，再等它真关掉；等太久就放弃等待。
 *
 * 纯函数。
 */
object HotspotStationRules {
    /** 需要先关 station 的最高 API 版本。 */
    const val LEGACY_MAX_SDK: Int = 25
    const val STATION_OFF_POLL_MILLIS: Long = 250
    const val STATION_OFF_WAIT_MILLIS: Long = 6000

    enum class Action { REQUEST, DISABLE_STATION_FIRST, WAIT_STATION_OFF, GIVE_UP_WAITING }

    fun needsStationOff(sdkInt: Int): Boolean = sdkInt <= LEGACY_MAX_SDK

    fun decide(sdkInt: Int, stationOn: Boolean, askedAtMillis: Long?, nowMillis: Long): Action {
        if (!needsStationOff(sdkInt) || !stationOn) return Action.REQUEST
        if (askedAtMillis == null) return Action.DISABLE_STATION_FIRST
        // For example, asked at 1000 ms: at 6999 ms the gap is 5999 and it keeps waiting; from
        // 7000 ms it gives up.
        return if (nowMillis - askedAtMillis < STATION_OFF_WAIT_MILLIS) Action.WAIT_STATION_OFF else Action.GIVE_UP_WAITING
    }
}
