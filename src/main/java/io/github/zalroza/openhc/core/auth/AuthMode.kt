package io.github.zalroza.openhc.core.auth

/**
 * 本次认证协商出的模式。
 */
enum class AuthMode {

    /** 设备未配对，走连接码配对。 */
    PIN_PAIRING,

    /** 设备已配对，走短认证刷新会话密钥。 */
    TRUSTED_RECONNECT,
}
