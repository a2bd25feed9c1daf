/*
 * Builds a CarHotspotAuto that uses the hotspot helper over local ADB, a preference-backed
 * journal, a named worker thread and Logcat output.
 */
package io.github.zalroza.openhc.wifi

import android.content.Context
import android.util.Log

fun createCarHotspotAuto(context: Context): CarHotspotAuto =
    CarHotspotAuto(
        runner = LocalAdbRunner(context, HotspotSwitchCommand.helper, "CarHotspotAuto"),
        journal = CarHotspotAutoPreferences(context),
        worker = ExecutorWorker("openhc-car-hotspot-auto"),
        log = { message -> Log.i("CarHotspotAuto", message) },
    )
