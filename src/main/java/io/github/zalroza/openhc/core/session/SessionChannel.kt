/*
 * Connection kinds a session opens, each with a readable label; SessionAction's toString prints
 * the enum name, not the label.
 */
package io.github.zalroza.openhc.core.session

/** Session connection channel with a human-readable label. */
enum class SessionChannel(val label: String) {
    CONTROL("控制通道"),
    AUTH("认证连接"),
    DMSDP_SESSION("设备会话连接"),
    DMSDP_CONTROL("设备控制连接"),
    KEEPALIVE("UDP 保活"),
    HISIGHT_CONTROL("投屏控制连接"),
    VIDEO("视频连接"),
    REMOTE_CONTROL("回控连接"),
    AUDIO("音频数据连接"),
    MIC("麦克风数据连接"),
}
