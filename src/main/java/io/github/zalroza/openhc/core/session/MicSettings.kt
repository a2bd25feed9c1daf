/*
 * Microphone settings, defaulting to 16 kHz mono PCM. toString notes "no capability" when profile
 * is null.
 */
package io.github.zalroza.openhc.core.session

import io.github.zalroza.openhc.core.dmsdp.audio.MicProfile

/**
 * 麦克风设置；[profile] 为空时不声明麦克风能力。
 */
class MicSettings(
    /**
     * 麦克风的编码规格。
     */
    val profile: MicProfile? = MicProfile.PCM_16K_MONO,
) {
    override fun toString(): String = "MicSettings(${profile ?: "不声明能力"})"
}
