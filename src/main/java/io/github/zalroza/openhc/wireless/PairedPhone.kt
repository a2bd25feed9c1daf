package io.github.zalroza.openhc.wireless

/**
 * 一部已配对（绑定）的手机。
 *
 * 注意：这只是"列出这台设备的蓝牙有哪些配对对象"。
 */
data class PairedPhone(val address: String, val name: String)
