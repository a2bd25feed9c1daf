/*
 * Builds the layers for the wireless flow from a WirelessReceiverConfig. The Bluetooth nearby
 * layer and the auth layer are made here directly, each as a new session per call. The Wi-Fi phase
 * gets a separate ReceiverConfig from the caller and is handed to WifiPhaseLayers over
 * ProductionLayers.
 */
package io.github.zalroza.openhc.core.session

import io.github.zalroza.openhc.core.auth.AccessoryAuthenticatorFactory
import io.github.zalroza.openhc.core.auth.HiCarAuthSession
import io.github.zalroza.openhc.core.auth.KotlinAccessoryAuthenticator
import io.github.zalroza.openhc.core.dmsdp.audio.AudioStreamListener
import io.github.zalroza.openhc.core.nearby.NearbyLink
import io.github.zalroza.openhc.core.nearby.NearbySession

/**
 * 无线的真实组合：蓝牙近场链路加上 HiCar 认证层；Wi-Fi 阶段交给包了 [ProductionLayers] 的
 * [WifiPhaseLayers]，[audio] 会一并传进去。
 */
class ProductionWirelessLayers(
    private val config: WirelessReceiverConfig,
    private val audio: AudioStreamListener = AudioStreamListener.NONE,
) : WirelessLayers {

    /**
     * initiator is passed through. Unlike nearby(), the link is set to BLUETOOTH
     * here.
     */
    override fun bluetoothNearby(initiator: Boolean): BluetoothNearbyLayer = BluetoothNearbyAdapter(
        NearbySession(
            host = config.identity.host,
            keys = config.identity.nearbyKeys,
            bluetoothAddress = config.bluetoothAddress,
            random = config.random,
            link = NearbyLink.BLUETOOTH,
            initiator = initiator,
        ),
    )

    /**
     * This matches ProductionLayers.auth except that the caller's pin code goes into the auth
     * config. Device info is still computed once per call.
     */
    override fun auth(pinCode: String): AuthLayer {
        val factory = AccessoryAuthenticatorFactory { info ->
            KotlinAccessoryAuthenticator(info, config.trustStore, config.random)
        }
        val deviceInformation = config.authDeviceInfo()
        val session = HiCarAuthSession(config.authConfig(pinCode), factory, config.random) { deviceInformation }
        return object : AuthLayer {
            override fun feed(data: ByteArray, offset: Int, length: Int) =
                session.feed(data, offset, length)
            override fun onConnectionClosed() = session.onConnectionClosed()
        }
    }

    /**
     * The parameter config shadows the class field, so both wrappers get the caller's
     * ReceiverConfig. Only audio is passed on, which leaves ProductionLayers' mic listener at its
     * default.
     */
    override fun wifiPhase(config: ReceiverConfig): Layers = WifiPhaseLayers(config, ProductionLayers(config, audio))
}
