package io.github.zalroza.openhc.core.dmsdp

/** 一个解包后的 DMSDP 控制帧。 */
class ControlFrame(val encrypted: Boolean, val payload: ByteArray)
