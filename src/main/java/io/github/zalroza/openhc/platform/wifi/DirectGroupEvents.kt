/*
 * Receives a built group, or a message on failure or loss.
 */
package io.github.zalroza.openhc.platform.wifi

/** 直连群组的状态回调：建好、失败、断开。 */
interface DirectGroupEvents {
    fun onReady(group: DirectGroup)
    fun onFailed(message: String)
    fun onLost(message: String)
}
