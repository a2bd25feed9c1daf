package io.github.zalroza.openhc.core.dmsdp

/** One device-data record. */
class DeviceRecord(val module: Long, val type: Int, val data: ByteArray)
