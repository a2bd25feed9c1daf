/*
 * Creates each protocol layer. The HiSight and DMSDP layers both need the session key when they
 * are created.
 */
package io.github.zalroza.openhc.core.session

import io.github.zalroza.openhc.core.hisight.AccessUnitSink

/**
 * 各协议层的工厂。
 */
interface Layers {
    fun auth(): AuthLayer
    fun hisight(sessionKey: ByteArray, sink: AccessUnitSink): HiSightLayer

    fun dmsdp(sessionKey: ByteArray, phoneIp: String, phoneVersion: String?): DmsdpLayer

    fun nearby(): NearbyLayer
}
