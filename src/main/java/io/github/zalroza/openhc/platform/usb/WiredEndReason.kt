/*
 * Lists the reasons a wired link can end; the enum holds no logic, so callers choose which value
 * applies.
 */
package io.github.zalroza.openhc.platform.usb

/**
 * 有线链路结束的原因。
 */
enum class WiredEndReason {
    STOPPED,
    BUSY,
    USB_HOST_UNSUPPORTED,
    VPN_CONSENT_REQUIRED,
    VPN_UNAVAILABLE,
    VPN_FAILED,
    PHONE_NOT_FOUND,
    USB_PERMISSION_DENIED,
    USB_PERMISSION_TIMEOUT,
    CAR_INFO_FAILED,
    PHONE_DID_NOT_SWITCH,
    USB_NETWORK_UNUSABLE,
    PHONE_UNPLUGGED,
    LINK_LOST,
    VPN_REVOKED,
    TUNNEL_CLOSED,
    ERROR,
}
