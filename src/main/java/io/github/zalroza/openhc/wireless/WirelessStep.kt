/*
 * Lists the stages of the phone-side connection, from Bluetooth handshake through Wi-Fi setup to
 * projection negotiation.
 */
package io.github.zalroza.openhc.wireless

/**
 * 手机那边一步一步走到哪了。
 */
enum class WirelessStep {
    BLUETOOTH_HANDSHAKE,

    WAITING_AUTH,

    CONFIRM_ON_PHONE,
    AUTH_PAIRING,
    AUTH_TRUSTED,
    NEGOTIATING_WIFI,
    SENDING_NETWORK,
    WAITING_PHONE_JOIN,
    WIFI_HANDSHAKE,
    DEVICE_SESSION,
    WAITING_PROJECTION,
    NEGOTIATING_PROJECTION,
}
