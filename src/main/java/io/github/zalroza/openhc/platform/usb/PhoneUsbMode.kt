package io.github.zalroza.openhc.platform.usb

/** 手机连接 USB 后的状态 */
enum class PhoneUsbMode {
    /** 不是手机 */
    NOT_A_PHONE,
    /** 普通模式 */
    NORMAL,
    /** USB 调试模式 */
    USB_DEBUGGING,
    /** USB 网卡模式 */
    NCM,
    /** 不支持的模式 */
    UNSUPPORTED,
}
