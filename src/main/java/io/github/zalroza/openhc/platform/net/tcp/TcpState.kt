package io.github.zalroza.openhc.platform.net.tcp

/** TCP connection states. */
enum class TcpState {
    LISTEN,
    SYN_SENT,
    SYN_RECEIVED,
    ESTABLISHED,
    FIN_WAIT_1,
    FIN_WAIT_2,
    /**
     * The peer has sent FIN, but canTransfer stays true so local data can still be sent.
     */
    CLOSE_WAIT,
    LAST_ACK,
    TIME_WAIT,
    CLOSED;

    /** States in which payload may flow. */
    val canTransfer: Boolean get() = this == ESTABLISHED || this == CLOSE_WAIT
}
