/*
 * Holds the settings for a wireless receiver session and checks them while it is being built.
 * Construction fails on the placeholder Bluetooth address, an empty envelope version, an invalid
 * PIN, or settings from which a WiFi-phase ReceiverConfig cannot be built. Once built, it derives
 * deviceId from the host and the address. It also supplies the pairing QR content, the auth config
 * for a given PIN, the device info reported during auth, and a ReceiverConfig for each local IP
 * once the WiFi phase starts.
 */
package io.github.zalroza.openhc.core.session

import io.github.zalroza.openhc.core.auth.HiCarAuthConfig
import io.github.zalroza.openhc.core.auth.PinCodes
import io.github.zalroza.openhc.core.auth.TrustStore
import io.github.zalroza.openhc.core.common.identity.BluetoothAddress
import io.github.zalroza.openhc.core.common.identity.IdentityAssets
import io.github.zalroza.openhc.core.nearby.NearbySession
import io.github.zalroza.openhc.core.nearby.PairingQrCode
import java.security.SecureRandom
import java.util.TimeZone

/**
 * 无线接收会话配置。
 *
 * 车机必须提供真实的蓝牙地址；构造时会确认能据此造出 WiFi 阶段的 [ReceiverConfig]。
 *
 * @property display 无线画布尺寸。
 * @property authEnvelopeVersion 认证封包版本，默认取自 [IdentityAssets]，不能为空。
 */
public class WirelessReceiverConfig(
    public val identity: IdentityAssets,
    public val bluetoothAddress: String,
    public val display: DisplaySettings,
    public val trustStore: TrustStore,
    public val supportsUsb: Boolean = true,
    public val authEnvelopeVersion: String = identity.authEnvelopeVersion,
    public val random: SecureRandom = SecureRandom(),
    public val wallClock: () -> Long = { System.currentTimeMillis() },
    public val timeZone: TimeZone = TimeZone.getDefault(),
    public val pin: String? = null,
    public val touchInput: Boolean = false,
    public val keyInput: Boolean = false,
    public val mediaKeyInput: Boolean = false,
    public val timeouts: WirelessTimeouts = WirelessTimeouts(),
    /** 音频设置，可为空。 */
    public val audio: AudioSettings? = null,
) {
    // The address is compared after it has been parsed and formatted again, not as the raw string.
    // Because initializers run in declaration order, this check runs before deviceId is computed
    // from the address.
    init {
        require(
            BluetoothAddress.format(BluetoothAddress.parse(bluetoothAddress)) != "02:00:00:00:00:00",
        ) { "无线连接必须用车机真实的蓝牙地址" }
    }

    /** 由主机信息与蓝牙地址算出的设备标识。 */
    public val deviceId: String =
        NearbySession.deviceId(identity.host, bluetoothAddress)

    // This block runs after deviceId has been assigned, so every property is set by the time the
    // trial WiFi config is built below.
    init {
        require(authEnvelopeVersion.isNotEmpty()) { "authEnvelopeVersion 不能为空" }
        // A null pin is accepted here; the PIN passed to qrCode or authConfig is given separately
        // by the caller.
        require(pin == null || PinCodes.isValid(pin)) { "连接码必须是 6 位数字" }
        // The result is thrown away. Any exception from ReceiverConfig's own checks aborts
        // construction here instead of later, when the WiFi phase starts.
        wifiPhaseConfig("0.0.0.0") // 确认能造出 WiFi 阶段配置
    }

    // The QR code carries the configured supportsUsb, while the auth config always passes false.
    public fun qrCode(pinCode: String): String =
        PairingQrCode.build(
            host = identity.host,
            bluetoothAddress = bluetoothAddress,
            pinCode = pinCode,
            supportsUsb = supportsUsb,
        )

    // controlBindHost and localIp both take the same localIp value.
    internal fun wifiPhaseConfig(localIp: String): ReceiverConfig =
        ReceiverConfig(
            identity = identity,
            bluetoothAddress = bluetoothAddress,
            controlBindHost = localIp,
            // 无线阶段不用，给出这枚一眼可辨的无效值
            controlPort = UNUSED_CONTROL_PORT,
            display = display,
            authEnvelopeVersion = authEnvelopeVersion,
            trustStore = trustStore,
            localIp = localIp,
            random = random,
            wallClock = wallClock,
            timeZone = timeZone,
            touchInput = touchInput,
            keyInput = keyInput,
            mediaKeyInput = mediaKeyInput,
            audio = audio,
        )

    // The auth identity is deviceId, and usbConnection is always false, whatever supportsUsb says.
    internal fun authConfig(pinCode: String): HiCarAuthConfig =
        HiCarAuthConfig(
            service = identity.authService,
            selfAuthId = deviceId,
            envelopeVersion = authEnvelopeVersion,
            pin = pinCode,
            usbConnection = false,
        )

    /**
     * 认证时上报的设备信息。CONNECT_ABILITY_KEY：1=仅无线，3=同时支持 USB。
     */
    internal fun authDeviceInfo(): Map<String, String> = linkedMapOf(
        "CONNECT_ABILITY_KEY" to if (supportsUsb) CONNECT_ABILITY_BOTH else CONNECT_ABILITY_WIRELESS,
        "CAR_MODE_ID" to identity.host.fullModel,
        "CAR_BRAND" to identity.host.brand,
    )

    // Only the canvas size and frame rate are shown, for example "画布=1920x720@60". The address,
    // identity and PIN are left out.
    override fun toString(): String = "WirelessReceiverConfig(画布=${display.width}x${display.height}@${display.fps})"

    private companion object {
        /** 无线阶段不用的控制端口占位值。 */
        const val UNUSED_CONTROL_PORT = 65535

        /** CONNECT_ABILITY_KEY 的取值。 */
        const val CONNECT_ABILITY_WIRELESS = "1"
        const val CONNECT_ABILITY_BOTH = "3"
    }
}
