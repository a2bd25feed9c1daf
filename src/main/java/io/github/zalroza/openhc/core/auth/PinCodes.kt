/*
 * Checks and generates six-digit PIN strings. random draws 0..999999 and left-pads it with zeros,
 * so 42 becomes "000042" and every result passes isValid.
 */
package io.github.zalroza.openhc.core.auth

import java.security.SecureRandom

/** 六位数密码的规则。 */
object PinCodes {
    const val LENGTH = 6

    /** 是不是一个合格的密码：正好六位阿拉伯数字。 */
    fun isValid(pin: String): Boolean = pin.length == LENGTH && pin.all { it in '0'..'9' }

    /**
     * 由调用者给的安全随机源生成一个密码，不足六位时左侧补零。
     */
    fun random(random: SecureRandom): String =
        random.nextInt(1_000_000).toString().padStart(LENGTH, '0')
}
