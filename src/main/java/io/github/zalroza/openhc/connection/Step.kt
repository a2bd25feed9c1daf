package io.github.zalroza.openhc.connection

/** 连接过程中的各步骤。 */
enum class Step {
    /**
     * ordinal and entries follow declaration order, so reordering entries changes both.
     */
    USB_PERMISSION_PHONE,  // 等 USB 权限（手机）
    USB_PERMISSION_NETWORK, // 等 USB 权限（网络接口）
    SENDING_CAR_INFO,      // 发送车机信息
    PHONE_SWITCH,          // 手机切换
    PHONE_SWITCH_SLOW,     // 手机切换（较慢）
    OPENING_NETWORK,       // 开启数据网络
    WAITING_PHONE_LINK,    // 等手机链路
    HANDSHAKE,             // 握手
    WAITING_AUTH,          // 等授权
    AUTHENTICATING,        // 鉴权
    DEVICE_SESSION,        // 建设备会话
    WAITING_PROJECTION,    // 等投屏
    NEGOTIATING,           // 协商
    REPLUG_UNPLUG,         // 请拔出手机
    REPLUG_WAIT,           // 等手机再次接好
}
