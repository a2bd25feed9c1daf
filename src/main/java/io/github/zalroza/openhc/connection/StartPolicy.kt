package io.github.zalroza.openhc.connection

/**
 * 连接启动决策的纯逻辑。按钮（BUTTON）与 USB 插入（USB_ATTACH）两条启动路径
 * 共享同一套强制插拔门。
 *
 *   - 已连/连接中 → IGNORE。
 *   - 强制插拔门开着 → START。
 *   - 门没开：
 *       · USB 插入触发 → IGNORE。
 *       · 按钮触发 → WAIT_FOR_REPLUG。
 */
object StartPolicy {
    fun decide(
        trigger: StartTrigger,
        connectionWanted: Boolean,
        gateOpen: Boolean,
    ): StartDecision {
        // Order matters: a wanted connection wins even when the gate is open.
        if (connectionWanted) return StartDecision.IGNORE
        if (gateOpen) return StartDecision.START
        // A USB attach with the gate closed is silently ignored; only the button asks for a
        // replug.
        if (trigger == StartTrigger.USB_ATTACH) return StartDecision.IGNORE
        return StartDecision.WAIT_FOR_REPLUG
    }
}
