/*
 * Maps the numeric call state to a named phase; of returns null for any code outside 0..2.
 */
package io.github.zalroza.openhc.core.dmsdp.audio

/**
 * 手机的通话阶段（dmsdp module=1 的 type 504）。
 */
enum class PhoneCallPhase(val code: Int, val label: String) {
    IDLE(0, "没有通话（挂断）"),
    RINGING(1, "来电"),
    ACTIVE(2, "通话中"),
    ;

    companion object {
        fun of(code: Int): PhoneCallPhase? = entries.firstOrNull { it.code == code }
    }
}
