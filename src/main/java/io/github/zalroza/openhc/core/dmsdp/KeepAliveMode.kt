package io.github.zalroza.openhc.core.dmsdp

/**
 * 链路保活的模式。
 */
enum class KeepAliveMode { TCP, UDP }
