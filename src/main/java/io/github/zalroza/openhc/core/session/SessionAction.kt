/*
 * Commands the session gives as output; each one names a connection or socket by an integer id.
 * Listen, Connect, BindUdp and OpenUdp tie an id to a SessionChannel and an address, and Write,
 * SendDatagram and Close later refer back to that id. A Listen also sets, through acceptId, the id
 * that its accepted connection will have.
 */
package io.github.zalroza.openhc.core.session

/** Side effects emitted as session output. */
sealed class SessionAction : SessionOutput {
    /**
     * Says which connection or socket the action acts on. For Listen it is the listener itself,
     * not the accepted connection.
     */
    abstract val id: Int

    /**
     * Listen on [host]:[port]; the accepted connection gets id [acceptId].
     */
    class Listen(
        override val id: Int,
        val channel: SessionChannel,
        val host: String,
        val port: Int,
        val acceptId: Int,
        val requireLocalHost: String? = null,
    ) : SessionAction() {
        /**
         * requireLocalHost is not printed, so two Listens that differ only in it log the same.
         */
        override fun toString() = "Listen($id, ${channel.name}, $host:$port, 接受为 $acceptId)"
    }

    /** Connect to [host]:[port]. */
    class Connect(
        override val id: Int,
        val channel: SessionChannel,
        val host: String,
        val port: Int,
    ) : SessionAction() {
        override fun toString() = "Connect($id, ${channel.name}, $host:$port)"
    }

    /** Bind a datagram socket to [localHost]:[localPort]. */
    class BindUdp(
        override val id: Int,
        val channel: SessionChannel,
        val localHost: String,
        val localPort: Int,
    ) : SessionAction() {
        override fun toString() = "BindUdp($id, ${channel.name}, $localHost:$localPort)"
    }

    /** Open a datagram socket from [localHost] to [remoteHost]:[remotePort]. */
    class OpenUdp(
        override val id: Int,
        val channel: SessionChannel,
        val localHost: String,
        val remoteHost: String,
        val remotePort: Int,
    ) : SessionAction() {
        /**
         * The remote port is given but no local port.
         */
        override fun toString() =
            "OpenUdp($id, ${channel.name}, $localHost → $remoteHost:$remotePort)"
    }

    /**
     * Sends bytes on the stream connection with this id.
     */
    class Write(
        override val id: Int,
        val bytes: ByteArray,
    ) : SessionAction() {
        /**
         * Logs only the length, so payloads never reach the log.
         */
        override fun toString() = "Write($id, ${bytes.size} 字节)"
    }

    /**
     * The datagram counterpart of Write, for ids opened through BindUdp or OpenUdp.
     */
    class SendDatagram(
        override val id: Int,
        val bytes: ByteArray,
    ) : SessionAction() {
        override fun toString() = "SendDatagram($id, ${bytes.size} 字节)"
    }

    /**
     * Releases whatever id refers to, whether a listener, stream or datagram socket.
     */
    class Close(
        override val id: Int,
    ) : SessionAction() {
        override fun toString() = "Close($id)"
    }
}
