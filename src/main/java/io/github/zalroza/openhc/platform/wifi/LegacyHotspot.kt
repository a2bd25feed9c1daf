/*
 * Turns the hotspot on and off on systems before Android 8.0 through hidden WifiManager methods
 * found by reflection. available probes for setWifiApEnabled, configuration builds a random WPA2
 * network, enable passes it in, and state and currentConfiguration read the result back. bandHint
 * hands the reflected apBand and apChannel fields to LocalHotspotRules. The read-only helpers turn
 * reflection failures into false, null or -1, while enable throws instead.
 */
package io.github.zalroza.openhc.platform.wifi

import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.security.SecureRandom
import java.util.BitSet

/**
 * 安卓 8.0 之前的开关热点：反射调隐藏的 setWifiApEnabled + WifiConfiguration。
 */
object LegacyHotspot {
    private const val SSID_PREFIX = "OpenHC-"
    private const val PASSPHRASE_LENGTH = 8
    private const val DIGITS = "0123456789"

    /** 隐藏接口随时可能被厂商拿掉，所以只探测、不保证。 */
    fun available(): Boolean =
        try {
            setApMethod() != null
        } catch (_: RuntimeException) {
            false
        }

    fun configuration(random: SecureRandom = SecureRandom()): WifiConfiguration =
        WifiConfiguration().apply {
            // nextInt(9000) gives 0..8999, so the suffix is always four digits in 1000..9999, e.g.
            // 0 becomes OpenHC-1000.
            SSID = "$SSID_PREFIX${1000 + random.nextInt(9000)}"
            preSharedKey = randomPassphrase(random)
            // 4 = KeyMgmt.WPA2_PSK（SDK 里是隐藏常量）
            allowedKeyManagement = BitSet().apply { set(4) }
        }

    /**
     * 从旧热点配置里的 apBand / apChannel 推测频段，见 [LocalHotspotRules.bandHintFromLegacy]。
     */
    fun bandHint(config: WifiConfiguration?): HotspotBandHint? =
        if (config == null) null else LocalHotspotRules.bandHintFromLegacy(intField(config, "apBand"), intField(config, "apChannel"))

    /**
     * apBand / apChannel 不在 SDK stubs 里，只能反射读；读不到返回 null。
     */
    private fun intField(target: Any, name: String): Int? =
        try {
            // getField finds only public fields, inherited ones included.
            target.javaClass.getField(name).getInt(target)
        } catch (_: NoSuchFieldException) {
            null
        } catch (_: IllegalAccessException) {
            null
        } catch (_: RuntimeException) {
            null
        }

    private fun randomPassphrase(random: SecureRandom): String =
        (1..PASSPHRASE_LENGTH).map { DIGITS[random.nextInt(DIGITS.length)] }.joinToString("")

    /**
     * 返回系统是否接了这条指令；热点是否真的开了要看 [state]。
     */
    fun enable(manager: WifiManager, config: WifiConfiguration?, enabled: Boolean): Boolean {
        // Calling this without checking available first throws rather than returning false.
        val method = setApMethod() ?: throw UnsupportedOperationException(
            "这个系统没有 setWifiApEnabled（安卓 8.0 起用本地热点）",
        )
        return try {
            // A null or non-Boolean return is reported as false, the same as a refused command.
            method.invoke(manager, config, enabled) as? Boolean ?: false
        } catch (e: InvocationTargetException) {
            // 方法内抛出的异常会被包成 InvocationTargetException，拆开再抛
            when (val cause = e.cause) {
                is SecurityException -> throw cause
                is RuntimeException -> throw cause
                else -> throw IllegalStateException(
                    "开热点失败：${cause?.javaClass?.simpleName}：${cause?.message}",
                    cause,
                )
            }
        } catch (e: IllegalAccessException) {
            // Uses the same exception type as a missing method, so callers can treat both as one
            // case.
            throw UnsupportedOperationException("读不到旧的热点接口：${e.message}", e)
        }
    }

    /** 读不到返回 -1。 */
    fun state(manager: WifiManager): Int =
        try {
            // A missing method, a failed call or a non-Int result all end up as -1.
            WifiManager::class.java.getMethod("getWifiApState").invoke(manager) as? Int
        } catch (_: Exception) {
            null
        } ?: -1

    fun currentConfiguration(manager: WifiManager): WifiConfiguration? =
        try {
            WifiManager::class.java.getMethod("getWifiApConfiguration")
                .invoke(manager) as? WifiConfiguration
        } catch (_: Exception) {
            null
        }

    private fun setApMethod(): Method? =
        try {
            WifiManager::class.java.getMethod(
                "setWifiApEnabled",
                WifiConfiguration::class.java,
                Boolean::class.javaPrimitiveType,
            )
        } catch (_: NoSuchMethodException) {
            null
        } catch (_: RuntimeException) {
            null
        }

    /**
     * API 26 is Android 8.0, so this covers the same levels as
     * HotspotStationRules.needsStationOff.
     */
    fun isLegacy(sdkInt: Int): Boolean = sdkInt < 26

    /** API 23–25 上开旧热点要 WRITE_SETTINGS 权限。 */
    fun needsWriteSettings(sdkInt: Int): Boolean = sdkInt in 23..25
}
