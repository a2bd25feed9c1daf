/*
 * Holds everything a receiving session needs and turns it into the configs for authentication,
 * DMSDP and HiSight. Constructor values are checked in order: deviceId and bluetoothText are set
 * first, then init checks the port, addresses and envelope version, then builds each derived
 * config once so bad input fails at construction. After that, authConfig, dmsdpConfig,
 * hisightConfig, authDeviceInfo and carInfo build fresh objects from the same fields on every
 * call; dmsdpConfig is the only one that takes a per-peer phone address and version.
 */
package io.github.zalroza.openhc.core.session

import io.github.zalroza.openhc.core.auth.HiCarAuthConfig
import io.github.zalroza.openhc.core.auth.TrustStore
import io.github.zalroza.openhc.core.common.identity.IdentityAssets
import io.github.zalroza.openhc.core.dmsdp.DmsdpConfig
import io.github.zalroza.openhc.core.hisight.HiSightConfig
import io.github.zalroza.openhc.core.nearby.NearbySession
import java.security.SecureRandom
import java.util.TimeZone

/**
 * 接收会话的完整配置。
 *
 * @property identity        本机身份 + 认证资产
 * @property bluetoothAddress 蓝牙地址（AA:BB:CC:DD:EE:FF，允许 '-' 分隔）。
 *                            null 时使用占位地址 02:00:00:00:00:00
 * @property localIp          本机 IPv4 地址
 * @property controlPort      控制通道监听端口（1～65535）
 * @property controlBindHost  控制通道监听地址。默认 "0.0.0.0"（通配）
 * @property controlLocalFilter 通配监听的对端限制（默认开）
 * @property authEnvelopeVersion 认证信封版本号，不能为空
 * @property random           随机源
 * @property wallClock        墙钟（毫秒）
 * @property timeZone         时区
 * @property pin              配对码。null（默认）= 不使用固定 PIN
 * @property touchInput       触控输入（默认 false）
 * @property keyInput         键盘输入（默认 false）
 * @property mediaKeyInput    多媒体键输入（默认 false）
 * @property audio            车端音频数据面（见 [AudioSettings]）。null=不推声音
 * @property mic              车端麦克风数据面（见 [MicSettings]）。null=不开麦克风
 */
class ReceiverConfig(
    val identity: IdentityAssets,
    val bluetoothAddress: String?,
    val localIp: String,
    val controlPort: Int,
    val display: DisplaySettings,
    val authEnvelopeVersion: String,
    val trustStore: TrustStore,
    val controlBindHost: String = WILDCARD,
    val controlLocalFilter: Boolean = true,
    val random: SecureRandom = SecureRandom(),
    val wallClock: () -> Long = { System.currentTimeMillis() },
    val timeZone: TimeZone = TimeZone.getDefault(),
    val pin: String? = null,
    val touchInput: Boolean = false,
    val keyInput: Boolean = false,
    val mediaKeyInput: Boolean = false,
    val audio: AudioSettings? = null,
    val mic: MicSettings? = null,
) {
    // Built from the raw bluetoothAddress, not bluetoothText, and reused as selfAuthId in
    // authConfig and as deviceId in dmsdpConfig.
    val deviceId: String = NearbySession.deviceId(identity.host, bluetoothAddress)
    // Declared before init, so a badly sized Bluetooth address throws here, before the port and IP
    // checks run.
    val bluetoothText: String = normalizeBluetooth(bluetoothAddress)

    init {
        // Both ends are inclusive, so 0 and 65536 fail.
        require(controlPort in 1..65535) { "控制端口必须在 1～65535 之间，实际 $controlPort" }
        // Uses the strict isIpv4 below, so a hostname such as "localhost" is rejected.
        require(isIpv4(localIp)) { "localIp 必须是 IPv4 地址: $localIp" }
        // controlBindHost 在构造时校验，不留到建连时才失败。
        require(isIpv4(controlBindHost)) { "controlBindHost 必须是 IPv4 地址: $controlBindHost" }
        // Only emptiness is checked; any non-empty text passes.
        require(authEnvelopeVersion.isNotEmpty()) { "authEnvelopeVersion 不能为空" }
        // 组装期构造一次，提前验证输入合法
        authConfig()
        // The results are discarded. With localIp in the phone slot, any check in DmsdpConfig's
        // constructor runs here once.
        dmsdpConfig(localIp)
        hisightConfig()
    }

    /** 发现广播的 CDM 数据 */
    fun carInfo(): ByteArray =
        NearbySession.carInfo(identity.host, bluetoothAddress, localIp, controlPort)

    /** 认证引擎的配置 */
    internal fun authConfig() = HiCarAuthConfig(
        service = identity.authService,
        selfAuthId = deviceId,
        envelopeVersion = authEnvelopeVersion,
        pin = pin,
    )

    /** 投放会话的配置 */
    internal fun dmsdpConfig(phoneIp: String, phoneVersion: String? = null): DmsdpConfig {
        // Display fields are copied one to one. speaker stays null when audio is null and mic
        // stays null when mic is null, so those parts can be turned off independently.
        return DmsdpConfig(
            host = identity.host,
            deviceId = deviceId,
            bluetoothMac = bluetoothText,
            localIp = localIp,
            phoneIp = phoneIp,
            display = DmsdpConfig.Display(
                width = display.width,
                height = display.height,
                density = display.density,
                dpi = display.dpi,
                fps = display.fps,
                gop = display.gop,
                bitrate = display.bitrate,
            ),
            speaker = audio?.let {
                // Arguments are positional, so their order must match DmsdpConfig.Speaker's
                // constructor.
                DmsdpConfig.Speaker(it.transport, it.codec, it.multiBus,
                    it.aacPhones, it.udpPhones)
            },
            mic = mic?.let { DmsdpConfig.Mic(it.profile) },
            phoneVersion = phoneVersion,
        )
    }

    // The video size is pinned to the display size, so it never exceeds the car canvas.
    internal fun hisightConfig() = HiSightConfig(
        screenWidth = display.width,
        screenHeight = display.height,
        videoWidth = display.width,
        videoHeight = display.height,
        fps = display.fps,
        dpi = display.dpi,
        gop = display.gop,
        bitrate = display.bitrate,
        touchInput = touchInput,
        keyInput = keyInput,
        mediaKeyInput = mediaKeyInput,
    )

    /** deviceInfo 握手字段 */
    internal fun authDeviceInfo(): Map<String, String> = linkedMapOf(
        "CONNECT_ABILITY_KEY" to CONNECT_ABILITY_WIRED,
        "CAR_MODE_ID" to identity.host.fullModel,
        "CAR_BRAND" to identity.host.brand,
    )

    // Shows only the address, bind host and canvas; identity, pin and trust store are left out.
    override fun toString(): String =
        "ReceiverConfig($localIp:$controlPort, 监听=$controlBindHost, " +
                "画布=${display.width}x${display.height}@${display.fps})"

    companion object {
        /** 默认通配监听 */
        const val WILDCARD: String = "0.0.0.0"

        /**
         * bluetoothText takes this value when no address is given.
         */
        private const val UNAVAILABLE_BLUETOOTH = "02:00:00:00:00:00"

        /**
         * Sent as CONNECT_ABILITY_KEY in authDeviceInfo.
         */
        private const val CONNECT_ABILITY_WIRED = "2"

        /**
         * Checks only the length, not the hex digits. "aa-bb-cc-dd-ee-ff" becomes
         * "AA:BB:CC:DD:EE:FF", while "AABBCCDDEEFF" (12 chars) throws.
         */
        private fun normalizeBluetooth(address: String?): String {
            if (address == null) return UNAVAILABLE_BLUETOOTH
            // Runs before the dash replacement, which keeps the length the same.
            require(address.length == 17) { "蓝牙地址格式应为 AA:BB:CC:DD:EE:FF" }
            return address.replace('-', ':').uppercase()
        }

        /** 只接受点分十进制 IPv4：四段、每段 1～3 位数字、无前导零、不超过 255 */
        internal fun isIpv4(text: String): Boolean =
            text.split('.').let { parts ->
                parts.size == 4 && parts.all {
                    it.length in 1..3 && it.all { ch -> ch in '0'..'9' } &&
                        (it.length == 1 || it[0] != '0') && it.toInt() <= 255
                }
            }
    }
}
