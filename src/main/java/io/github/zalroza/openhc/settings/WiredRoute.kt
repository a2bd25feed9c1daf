package io.github.zalroza.openhc.settings

/** 解決済みの経路判断 — 設定と VPN 許可状況から導出される。 */
data class WiredRoute(val userStack: Boolean, val reason: String)
