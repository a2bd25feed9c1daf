/*
 * Supplies the layer set for the WiFi flow. Only the nearby layer is built here, and it runs over
 * the WiFi link. Auth, DMSDP and HiSight requests pass straight through to `base` with their
 * arguments unchanged.
 */
package io.github.zalroza.openhc.core.session

import io.github.zalroza.openhc.core.hisight.AccessUnitSink
import io.github.zalroza.openhc.core.nearby.NearbyLink
import io.github.zalroza.openhc.core.nearby.NearbySession

/**
 * WiFi 流程的层工厂：nearby 使用 WiFi 链路的 [NearbySession]，
 * 其余 Auth/DMSDP/HiSight 委托 [base]（默认 [ProductionLayers]）。
 */
class WifiPhaseLayers(
    private val config: ReceiverConfig,
    private val base: Layers = ProductionLayers(config),
) : Layers {
    /**
     * Each call creates a new `NearbySession` from the config's identity, Bluetooth address and
     * random source, wrapped in `NearbyAdapter`.
     */
    override fun nearby(): NearbyLayer = NearbyAdapter(
        NearbySession(
            config.identity.host,
            config.identity.nearbyKeys,
            config.bluetoothAddress,
            config.random,
            NearbyLink.WIFI,
        ),
    )

    override fun auth(): AuthLayer = base.auth()

    override fun dmsdp(sessionKey: ByteArray, phoneIp: String, phoneVersion: String?): DmsdpLayer =
        base.dmsdp(sessionKey, phoneIp, phoneVersion)

    override fun hisight(sessionKey: ByteArray, sink: AccessUnitSink): HiSightLayer =
        base.hisight(sessionKey, sink)
}
