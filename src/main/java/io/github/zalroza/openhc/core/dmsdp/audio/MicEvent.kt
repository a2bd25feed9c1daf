/*
 * Events in one microphone session, each carrying the relevant MicParameters and rendering itself
 * through toString() as a readable log line. Stopped also carries the end reason and a MicSummary,
 * and SetupReceived keeps the raw request headers.
 */
package io.github.zalroza.openhc.core.dmsdp.audio

/**
 * 麦克风会话事件。
 */
sealed class MicEvent {
    /** 手机要用车机麦克风。 */
    class Requested(val parameters: MicParameters) : MicEvent() {
        override fun toString() =
            "手机要用车机麦克风：$parameters，ParaAudio=${parameters.parameters}"
    }

    /** 附带说明文字的提示。 */
    class Note(val parameters: MicParameters?, val message: String) : MicEvent() {
        /**
         * Only the message is printed; parameters may be null.
         */
        override fun toString() = message
    }

    /** 已回复麦克风 SETUP 的 200。 */
    class SetupAnswered(val parameters: MicParameters, val serverPort: Int) : MicEvent() {
        override fun toString() =
            "已回麦克风 SETUP 的 200（server_port=$serverPort），等手机连入"
    }

    /** 手机的 SETUP：client_port 是手机端数据连接端口。 */
    class SetupReceived(
        val parameters: MicParameters,
        val clientPort: Int,
        val headers: List<Pair<String, String>>,
    ) : MicEvent() {
        override fun toString() =
            "手机发来麦克风 SETUP（client_port=$clientPort），开数据端口；头部 ${
                describeHeaders(headers)
            }"
    }

    /**
     * Emitted after the phone connects to the microphone data port.
     */
    class Started(val parameters: MicParameters) : MicEvent() {
        override fun toString() =
            "手机连上麦克风数据端口，开始推流：$parameters"
    }

    /** 麦克风会话结束。 */
    class Stopped(
        val parameters: MicParameters,
        val reason: MicEndReason,
        val summary: MicSummary,
    ) : MicEvent() {
        override fun toString() =
            "麦克风会话结束（${reason.label}）；$summary"
    }

    /** 手机中途改了麦克风参数。 */
    class ParametersChanged(val parameters: MicParameters) : MicEvent() {
        override fun toString() =
            "手机改了麦克风参数：$parameters，ParaAudio=${parameters.parameters}"
    }
}
