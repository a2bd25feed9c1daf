package io.github.zalroza.openhc.connection

/** 连接阶段，供 UI 展示。 */
enum class Phase {
    /** 空闲（未开始或已结束）。 */
    IDLE,

    /** 正在准备。 */
    PREPARING,

    /** 等待手机接入。 */
    WAITING_FOR_PHONE,

    /** 手机端已开「USB 调试」。 */
    USB_DEBUGGING_ON,

    /** 等 Android USB 权限。 */
    WAITING_USB_PERMISSION,

    /** 等用户在手机上确认。 */
    CONFIRM_ON_PHONE,

    /** 正在连接。 */
    CONNECTING,

    /** 正在配对。 */
    PAIRING,

    /** 已投屏，可交互。 */
    PROJECTING,

    /** 正在停止。 */
    STOPPING,

    /** 强制插拔门未开：请把手机拔下再插入 USB 重连一次。 */
    REPLUG_REQUIRED,
}
