package io.github.zalroza.openhc.core.auth

import io.github.zalroza.openhc.core.common.identity.AuthServiceIdentity

/**
 * 用于配置 HiCar 认证的静态参数。
 *
 * @param selfAuthId 本机的身份标识。
 * @param envelopeVersion 信封版本，不能为空。
 * @param pin 结对时本端使用的 PIN 码。不传则自动生成。
 * @param usbConnection 调用方是否在 USB 上连车。无线场景下**必须**填 [pin]。
 */
class HiCarAuthConfig(
    val service: AuthServiceIdentity,
    val selfAuthId: String,
    val envelopeVersion: String,
    val pin: String? = null,
    val usbConnection: Boolean = true,
) {
    init {
        AccessoryAuthConfig.requireAuthId(selfAuthId, "selfAuthId")
        require(envelopeVersion.isNotEmpty()) { "envelopeVersion 不能为空" }
        pin?.let {
            require(PinCodes.isValid(it)) { "连接码必须是 6 位 ASCII 数字" }
        }
        // A null pin is allowed only over USB. Wireless needs the code the user is shown.
        require(usbConnection || pin != null) {
            "无线认证必须给出当前连接码（二维码和屏幕上显示的那一个）"
        }
    }

    /**
     * Shows only whether a pin was given, never its digits.
     */
    override fun toString(): String =
        "HiCarAuthConfig(pin=${if (pin == null) "自动生成" else "已指定"})"
}
