package io.github.zalroza.openhc.platform.usb

/**
 * 有线会话的顶层状态。
 */
sealed class WiredState {
    /** 空闲 */
    data object Idle : WiredState()

    /** 等待手机 */
    data object WaitingForPhone : WiredState()

    /** 手机开启了 USB 调试 */
    data object UsbDebuggingOn : WiredState()

    /** 等待手机切换模式 */
    data class WaitingForPhoneSwitch(val slow: Boolean) : WiredState()

    /**
     * 正在等待 USB 权限，附带当前所处阶段。
     */
    data class WaitingForUsbPermission(val stage: UsbStage) : WiredState()

    /** 正在开启网络 */
    data object OpeningNetwork : WiredState()

    /** 正在发送 carInfo */
    data object SendingCarInfo : WiredState()

    /** 有线链路已连接 */
    class Connected(val network: WiredNetwork) : WiredState() {
        /**
         * This is not a data class, so two Connected states are equal only if they are the same
         * object. The text shows just the car address and prefix.
         */
        override fun toString(): String =
            "Connected(${network.carAddress.hostAddress}/${network.prefixLength})"
    }

    /**
     * 会话结束。
     * @param reason     结束原因
     * @param replugRequired 是否需要重新插拔 USB
     * @param detail     详细信息
     */
    data class Ended(
        val reason: WiredEndReason,
        val replugRequired: Boolean,
        val detail: String? = null,
    ) : WiredState()
}
