/*
 * Value type pairing a package name with a service type; blank values are rejected when it is
 * constructed.
 */
package io.github.zalroza.openhc.core.common.identity

/** 鉴权服务身份：包名 + 服务类型，两者均不能为空白。 */
data class AuthServiceIdentity(val packageName: String, val serviceType: String) {
    init {
        require(packageName.isNotBlank()) { "packageName 不能为空" }
        require(serviceType.isNotBlank()) { "serviceType 不能为空" }
    }
}
