package io.github.zalroza.openhc.wireless

import io.github.zalroza.openhc.core.session.WifiNetwork

/**
 * Every callback carries an `id`, which tells apart the results it reports.
 */
interface WirelessResults {
    fun onListening(id: Int, port: Int)
    fun onAccepted(id: Int, remote: String)
    fun onConnected(id: Int)
    fun onData(id: Int, data: ByteArray)
    fun onClosed(id: Int)
    fun onIoError(id: Int, message: String)
    /** The phone sent its Wi-Fi credentials — join this network. */
    fun onWifiNetworkReady(id: Int, network: WifiNetwork)
}
