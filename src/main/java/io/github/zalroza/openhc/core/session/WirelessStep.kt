package io.github.zalroza.openhc.core.session

/**
 * 无线连接的各个环节，[label] 是给人看的名称。
 */
public enum class WirelessStep(public val label: String) {
    /** 蓝牙控制通道 */
    BLUETOOTH("蓝牙控制通道"),

    /** 认证 */
    AUTH("认证"),

    /** 数据通道协商 */
    NEGOTIATION("数据通道协商"),

    /** WiFi 组网 */
    WIFI_NETWORK("WiFi 组网"),

    /** 手机加入 WiFi */
    PHONE_JOIN("手机加入 WiFi"),
}
