package io.github.zalroza.openhc.wireless

/**
 * 恢复手机 Wi-Fi 时下一步该做什么。
 * 判定逻辑在 [WifiRestorePolicy]。
 */
enum class WifiRestoreAction {
    /** 什么都不做：没接管过 Wi-Fi、用户关了恢复开关、或 Wi-Fi 已经开着。 */
    NONE,

    /** 稍后再检查一次。 */
    CHECK_LATER,

    /** 由 app 直接打开 Wi-Fi。 */
    ENABLE_WIFI,

    /** 请用户自己打开 Wi-Fi。 */
    ASK_USER,
}
