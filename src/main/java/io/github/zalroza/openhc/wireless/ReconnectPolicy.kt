/*
 * Makes pure reconnect decisions: hold() maps a Conditions snapshot to the first reason not to
 * advertise, and two helpers read flags from WirelessUiState.
 */
package io.github.zalroza.openhc.wireless

/**
 * 手机重连（BLE beacon）唤醒的判定，纯函数，无 Android 依赖。
 */
object ReconnectPolicy {

    /**
     * Every field has a ready default except enabled and knownPhones, which callers must give.
     */
    class Conditions(
        val enabled: Boolean,
        /** 用户选了仅有线 */
        val wiredOnly: Boolean = false,
        /** 有线当前活着 */
        val wiredActive: Boolean = false,
        /** 设备支持热点 */
        val hotspotSupported: Boolean = true,
        /** 身份已读出来 */
        val identityLoaded: Boolean = true,
        /** 蓝牙地址已知 */
        val bluetoothAddressKnown: Boolean = true,
        /** 蓝牙开着 */
        val bluetoothOn: Boolean = true,
        /** 所需权限已授予 */
        val permissionsGranted: Boolean = true,
        /** 已知手机的数量 */
        val knownPhones: Int,
        /** 悬浮窗权限已授予 */
        val overlayGranted: Boolean = true,
    )

    /**
     * 按顺序返回第一个不放 beacon 的原因，条件都满足时返回 [AutoHold.READY]。
     */
    fun hold(c: Conditions): AutoHold = when {
        /**
         * Order decides the result: wiredOnly is checked before enabled, so enabled=false with
         * wiredOnly=true gives WIRED_ONLY.
         */
        c.wiredOnly -> AutoHold.WIRED_ONLY
        !c.enabled -> AutoHold.DISABLED
        c.wiredActive -> AutoHold.WIRED_ACTIVE
        !c.hotspotSupported -> AutoHold.HOTSPOT_UNSUPPORTED
        !c.identityLoaded -> AutoHold.IDENTITY_MISSING
        !c.bluetoothAddressKnown -> AutoHold.BLUETOOTH_ADDRESS_MISSING
        !c.bluetoothOn -> AutoHold.BLUETOOTH_OFF
        !c.permissionsGranted -> AutoHold.PERMISSIONS_MISSING
        /**
         * Zero or negative counts give NO_KNOWN_PHONE.
         */
        c.knownPhones <= 0 -> AutoHold.NO_KNOWN_PHONE
        /**
         * Overlay is checked last: knownPhones=0 with overlayGranted=false still gives
         * NO_KNOWN_PHONE.
         */
        !c.overlayGranted -> AutoHold.OVERLAY_MISSING
        else -> AutoHold.READY
    }

    /**
     * 无线处于活动状态且不是在等待重连时，挡住有线。
     */
    fun blocksWired(state: WirelessUiState): Boolean = state.active && !state.waitingForReconnect

    /**
     * True only when both active and phoneConnected are set.
     */
    fun phoneOnWireless(state: WirelessUiState): Boolean = state.active && state.phoneConnected
}
