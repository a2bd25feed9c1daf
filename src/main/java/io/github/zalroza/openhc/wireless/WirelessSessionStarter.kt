/*
 * Exposes a WirelessReceiverSession's start as a function from a time in milliseconds to its
 * outputs.
 */
package io.github.zalroza.openhc.wireless

import io.github.zalroza.openhc.core.session.WirelessOutput
import io.github.zalroza.openhc.core.session.WirelessReceiverSession

/** 把 [WirelessReceiverSession.start] 包成函数 */
internal class WirelessSessionStarter(
    private val session: WirelessReceiverSession,
) : (Long) -> List<WirelessOutput> {
    override fun invoke(nowMillis: Long): List<WirelessOutput> =
        session.start(nowMillis)
}
