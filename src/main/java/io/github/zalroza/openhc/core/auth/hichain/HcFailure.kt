/*
 * Unchecked failure that carries an HcError and captures no stack trace.
 */
package io.github.zalroza.openhc.core.auth.hichain

import io.github.zalroza.openhc.core.auth.HcError

/** 携带结构化错误码的认证失败。 */
internal class HcFailure(val error: HcError) : RuntimeException() {
    override fun fillInStackTrace(): Throwable = this
}
