package io.github.zalroza.openhc.core.common

import java.io.IOException

/**
 * 协议畸形/越界异常（受检）。
 */
class MalformedMessageException(
    message: String,
    cause: Throwable? = null,
) : IOException(message, cause)
