/*
 * Turns the stored auto-connect setting back into a route, falling back to CLIENT for unknown or
 * null names, and resolves AUTO against Bluetooth support.
 */
package io.github.zalroza.openhc.settings

/**
 * 无界面自动连接采用哪条路线。
 *
 * [AUTO] 有蓝牙就用直连信标、没有才走手机 client；手动指定时原样执行选定的那条。
 * 默认是 [CLIENT]。
 */
enum class AutoConnectMode {
    AUTO, CLIENT, BEACON, OFF;

    /** 是否启用无界面自动连接：[OFF] 以外的模式都算启用。 */
    val enabled: Boolean get() = this != OFF

    companion object {
        val DEFAULT: AutoConnectMode = CLIENT

        /**
         * 把 [AUTO] 折算成实际路线。手动指定的永远原样返回，不再用"有没有蓝牙"去折算它。
         */
        fun resolve(mode: AutoConnectMode, bleSupported: Boolean): AutoConnectMode = when (mode) {
            // Example: AUTO with bleSupported=false gives CLIENT, while BEACON stays BEACON even
            // without Bluetooth.
            AUTO -> if (bleSupported) BEACON else CLIENT
            else -> mode
        }

        /** 从持久化字符串还原。未知值或空值一律回落 [DEFAULT]。 */
        fun fromName(name: String?): AutoConnectMode =
            entries.find { it.name == name } ?: DEFAULT
    }
}
