/*
 * Chooses the screen area to stream: either the whole panel from DeviceInfo, or the panel minus a
 * navigation bar height. That height comes from a measured value or from system resources. Both
 * fields are volatile so other threads can set them, and activeFullScreen is not read in this
 * object.
 */
package io.github.zalroza.openhc.connection

import android.content.Context

/**
 * 屏幕范围: 整块硬件面板 ([DeviceInfo]), 或扣除导航栏后的可用区域。
 */
object DisplayArea {

    // 实测的导航栏高度; 大于 0 时优先于系统资源值。
    @Volatile
    var measuredNavigationBarHeight: Int = 0

    @Volatile
    var activeFullScreen: Boolean = true

    /**
     * [fullScreen]=true → 整面板; false → 高度扣除导航栏, 至少为 1 并取偶数。
     */
    fun screenFor(context: Context, fullScreen: Boolean): ScreenSpec {
        val panel = DeviceInfo.screen(context)
        if (fullScreen) return panel
        val reserved = navigationBarHeight(context)
        // Example: a 2400-pixel panel with a 127-pixel bar gives 2273, and clearing bit 0 yields
        // 2272.
        val h = (panel.height - reserved).coerceAtLeast(1) and 1.inv()
        return panel.copy(height = h)
    }

    /**
     * 优先用实测值；否则查系统资源 navigation_bar_height。读不到返回 0 视作无栏。
     */
    fun navigationBarHeight(context: Context): Int {
        // A value of zero or less means nothing was measured, and getIdentifier returns 0 when the
        // resource does not exist.
        if (measuredNavigationBarHeight > 0) return measuredNavigationBarHeight
        val id = context.resources
            .getIdentifier("navigation_bar_height", "dimen", "android")
        return if (id != 0) context.resources.getDimensionPixelSize(id) else 0
    }
}
