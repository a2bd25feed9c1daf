package io.github.zalroza.openhc.core.auth.hichain

/**
 * 交换阶段的加密报文。
 */
internal class ExchangeMessage(val cipher: ByteArray)
