package io.github.zalroza.openhc.core.session

/**
 * 无线会话所需各层的工厂。
 */
internal interface WirelessLayers {
    /** 蓝牙近场层；[initiator] 表示本端是否为发起方。 */
    fun bluetoothNearby(initiator: Boolean): BluetoothNearbyLayer

    /** 按连接码 [pinCode] 构造的认证层。 */
    fun auth(pinCode: String): AuthLayer

    /** 按 [config] 构造的 WiFi 阶段各层。 */
    fun wifiPhase(config: ReceiverConfig): Layers
}
