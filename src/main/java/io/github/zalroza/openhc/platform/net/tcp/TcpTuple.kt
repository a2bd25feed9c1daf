/*
 * Names a connection by its local and remote IPv4 addresses and ports, with addresses held as
 * 32-bit Ints. The data class's generated equality and hash let it serve as a lookup key.
 */
package io.github.zalroza.openhc.platform.net.tcp

/** Connection identity: the four-tuple, from the local perspective. */
data class TcpTuple(
        val localAddress: Int,
        val localPort: Int,
        val remoteAddress: Int,
        val remotePort: Int
) {
    override fun toString(): String =
            "${formatAddress(localAddress)}:$localPort→${formatAddress(remoteAddress)}:$remotePort"

    companion object {
        /**
         * Prints the top byte first, so 0xC0A80001 gives 192.168.0.1.
         */
        fun formatAddress(address: Int): String =
                "${(address ushr 24) and 0xFF}.${(address ushr 16) and 0xFF}" +
                        ".${(address ushr 8) and 0xFF}.${address and 0xFF}"

        /**
         * Reads four bytes big-endian, matching formatAddress's byte order.
         */
        fun bytesToInt(data: ByteArray, offset: Int): Int =
                ((data[offset].toInt() and 0xFF) shl 24) or ((data[offset + 1].toInt() and 0xFF) shl 16) or
                        ((data[offset + 2].toInt() and 0xFF) shl 8) or (data[offset + 3].toInt() and 0xFF)
    }
}
