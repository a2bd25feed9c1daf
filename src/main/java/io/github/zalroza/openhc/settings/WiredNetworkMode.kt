/*
 * Defines the wired routing choices and maps them to and from the strings kept in settings.
 */
package io.github.zalroza.openhc.settings

/** 有線接続の経路。設定には [Enum.name] ではなく [storageValue] を保存する。未知の値は AUTO。 */
enum class WiredNetworkMode(val storageValue: String) {
    AUTO("auto"),
    TUN("tun"),
    USER_STACK("user_stack");

    companion object {
        /**
         * Both null and unknown text map to AUTO. For example, the enum name USER_STACK does not
         * match user_stack, so it yields AUTO.
         */
        fun fromStorage(value: String?): WiredNetworkMode =
            entries.firstOrNull { it.storageValue == value } ?: AUTO
    }
}
