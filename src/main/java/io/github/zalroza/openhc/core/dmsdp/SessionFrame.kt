package io.github.zalroza.openhc.core.dmsdp

/**
 * 会话帧内的一条数据。[module] 是模块号，[payload] 是原样载荷，不在会话帧层解释。
 */
class SessionFrame(val module: Int, val payload: ByteArray)
