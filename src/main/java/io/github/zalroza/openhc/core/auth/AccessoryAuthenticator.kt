package io.github.zalroza.openhc.core.auth

/**
 * 与传输层无关的协议验证器。它从不直接写入传输层，
 * 由调用方执行返回的指令。
 */
interface AccessoryAuthenticator {
    val isFinished: Boolean

    /** 信任判定是否通过；成功时由 [AccessoryAction.Succeeded] 伴随。 */
    val peerTrusted: Boolean

    /** 喂入一条已解密 JSON；返回按序排列的指令。 */
    fun onMessage(message: String): List<AccessoryAction>
}
