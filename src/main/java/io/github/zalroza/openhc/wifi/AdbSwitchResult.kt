package io.github.zalroza.openhc.wifi

/**
 * hotspotOpenFailure lists every constant, so a new constant needs a new branch there.
 */
enum class AdbSwitchResult {
    /** 搞定了（刚做完切换）。*/
    DONE,
    /** 就绪：不需要切换，ADB 已经可用。*/
    READY,
    /** 本来就已经开着。*/
    ALREADY_ON,
    /** 车机的网络 ADB 没打开。*/
    ADB_OFF,
    /** 车机没有授权 ADB 调试。*/
    NOT_APPROVED,
    /** 车机只支持加密（TLS）的无线调试。*/
    TLS_ONLY,
    /** 车机系统不支持。*/
    UNSUPPORTED,
    /** 车机系统不让改。*/
    DENIED,
    /** 超时或意外错误*/
    FAILED,
}
