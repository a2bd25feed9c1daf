/*
 * Binds one fixed id of a CarHotspotAuto to the CarHotspotSwitch interface so that open and close
 * act on that id.
 */
package io.github.zalroza.openhc.wireless

import io.github.zalroza.openhc.platform.wifi.CarHotspotSwitch
import io.github.zalroza.openhc.wifi.CarHotspotAuto
import io.github.zalroza.openhc.wifi.hotspotOpenFailure

/** 把 [CarHotspotAuto] 的某个 id 包成 [CarHotspotSwitch] */
class HotspotSwitch(
    private val auto: CarHotspotAuto,
    private val id: Int,
) : CarHotspotSwitch {

    override fun open(): String? {
        // hotspotOpenFailure turns the result of auto.open into a nullable String.
        return auto.open(id).hotspotOpenFailure()
    }

    override fun close() {
        auto.close(id)
    }

}
