/*
 * Exposes a WirelessRunnerBridge as a plain function from HiSightInput to session outputs, so
 * input sending can be passed around as a lambda.
 */
package io.github.zalroza.openhc.wireless

import io.github.zalroza.openhc.core.hisight.HiSightInput
import io.github.zalroza.openhc.core.session.SessionOutput
import io.github.zalroza.openhc.core.session.WirelessRunnerBridge

/** 把 [WirelessRunnerBridge.sendInput] 包成函数 */
internal class WirelessInputSender(
    private val runner: WirelessRunnerBridge,
) : (HiSightInput) -> List<SessionOutput> {
    override fun invoke(input: HiSightInput): List<SessionOutput> =
        runner.sendInput(input)
}
