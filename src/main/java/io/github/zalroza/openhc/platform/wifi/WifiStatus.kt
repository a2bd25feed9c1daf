/*
 * Reads the Wi-Fi and location state into a Snapshot and never changes any setting. Each platform
 * call is wrapped in runCatching, so a failure returns false, 0 or null instead of throwing. read
 * builds the snapshot from the separate helpers. clientSearching reads the raw state and hands the
 * decision to the pure searching function, which can be tested without a WifiManager.
 */
package io.github.zalroza.openhc.platform.wifi

import android.content.Context
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings

/**
 * 读取 Android 端的无线环境（Wi-Fi 开关、当前连接频率、5 GHz 支持、定位开关），用于诊断投屏的码率/延迟问题 —— 只读。
 */
object WifiStatus {

    /**
     * A plain value holder filled once by read; its toString produces a one-line summary.
     */
    class Snapshot(
        /** Wi-Fi 开关是否打开。 */
        val wifiEnabled: Boolean,
        /** 当前连接的 Wi-Fi 频率（MHz），未知为 0；对照 2412/24xx 为 2.4 G，55xx/57xx 为 5 G。 */
        val stationFrequencyMhz: Int,
        /** 设备能否使用 5 GHz 频段。 */
        val supports5g: Boolean,
        /** 系统定位（位置）服务是否开启；null 表示无法判断（设置读取失败）。 */
        val locationEnabled: Boolean?,
    ) {
        override fun toString(): String {
            val onOff = if (wifiEnabled) "开" else "关"
            val afford = if (supports5g) "支持" else "不支持"
            // A null locationEnabled prints as the unknown marker, not as false.
            return "WiFi=$onOff，当前连接 ${stationFrequencyMhz} MHz，5G=$afford，定位开关=${locationEnabled ?: "未知"}"
        }
    }

    fun read(context: Context): Snapshot {
        val wm = wifiManager(context)
        // 读取失败（抛 RuntimeException）按 false 处理。
        val enabled = runCatching { wm?.isWifiEnabled == true }.getOrDefault(false)
        val ghz5 = runCatching { wm?.is5GHzBandSupported() == true }.getOrDefault(false)
        return Snapshot(enabled, stationFrequency(context), ghz5, locationEnabled(context))
    }

    /** 当前连接的 Wi-Fi 站点频率（MHz）；未连接 / 不可用返回 0。 */
    fun stationFrequency(context: Context): Int = runCatching {
        val info = wifiManager(context)?.connectionInfo
        // A networkId of -1 means no network is connected, so it reports 0 like the unknown case.
        // A negative frequency is clamped to 0.
        if (info == null || info.networkId == -1) 0 else info.frequency.coerceAtLeast(0)
    }.getOrDefault(0)

    /**
     * 客户端是否在搜索：Wi-Fi 开着却没连上任何网络（断开 / 空闲 / 扫描中）。
     * 读不到状态或 Wi-Fi 未开启时一律返回 false。
     */
    fun clientSearching(context: Context): Boolean = runCatching {
        // runCatching is inline, so this return leaves clientSearching directly with false.
        val wm = wifiManager(context) ?: return false
        // The supplicant state is compared by enum name. A null state is not in the set, so it
        // counts as not searching.
        searching(wm.isWifiEnabled, wm.connectionInfo?.supplicantState?.name)
    }.getOrDefault(false)

    // "在搜索"：Wi-Fi 开着却没连上网络（寻找/扫描中）。独立可测。
    internal fun searching(enabled: Boolean, supplicantState: String?): Boolean =
        enabled && supplicantState in SEARCHING_STATES

    /** 系统定位（位置）服务是否开启；读不到返回 null。 */
    private fun locationEnabled(context: Context): Boolean? = runCatching {
        // On API 28 and later, LocationManager gives the answer, and a missing service yields
        // null. Older versions read LOCATION_MODE, and a missing setting throws, which is caught
        // and becomes null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            (context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager)?.isLocationEnabled
        } else {
            @Suppress("DEPRECATION")
            Settings.Secure.getInt(context.contentResolver, Settings.Secure.LOCATION_MODE) !=
                Settings.Secure.LOCATION_MODE_OFF
        }
    }.getOrNull()

    /**
     * Uses the application context so the WifiManager is not tied to the caller's context.
     */
    private fun wifiManager(context: Context): WifiManager? =
        context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager

    // 视为"在搜索"的 supplicant 状态；COMPLETED（已连上）、ASSOCIATING 等都不算。
    private val SEARCHING_STATES = setOf(
        "DISCONNECTED",  // 未连上
        "INACTIVE",
        "SCANNING",      // 扫描中
        "DORMANT",
    )
}
