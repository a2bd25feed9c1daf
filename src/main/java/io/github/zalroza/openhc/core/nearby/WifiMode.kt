package io.github.zalroza.openhc.core.nearby

/** 车机给手机的 Wi-Fi 网络：热点，或 Wi-Fi 直连群组。 */
enum class WifiMode { HOTSPOT, DIRECT }
