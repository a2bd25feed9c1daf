/*
 * Single-method interface, so a lambda taking an AccessoryAuthConfig can supply each
 * authenticator.
 */
package io.github.zalroza.openhc.core.auth

/**
 * 验证器工厂：按配置创建 [AccessoryAuthenticator] 实例。
 */
fun interface AccessoryAuthenticatorFactory {
    fun create(config: AccessoryAuthConfig): AccessoryAuthenticator
}
