/*
 * Actions the state machine hands out; Send carries one frame to transmit.
 */
package io.github.zalroza.openhc.core.nearby

/** 状态机对外的动作。 */
sealed interface NearbyAction {
    /** 经当前链路发出一帧。 */
    class Send(val frame: ByteArray) : NearbyAction {
        /**
         * Shows only the length.
         */
        override fun toString() = "Send(${frame.size} 字节)"
    }
}
