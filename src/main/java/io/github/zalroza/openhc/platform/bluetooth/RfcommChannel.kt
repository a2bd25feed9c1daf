/*
 * Finds the RFCOMM channel a listening BluetoothServerSocket is bound to. It first reads the
 * wrapped socket's port by reflection, then falls back to psm on Android Q and later, or to
 * parsing toString() on older releases.
 */
package io.github.zalroza.openhc.platform.bluetooth

import android.bluetooth.BluetoothServerSocket
import android.os.Build
import java.lang.reflect.Field

object RfcommChannel {

    const val MIN: Int = 1

    const val MAX: Int = 30

    fun isValid(channel: Int): Boolean = channel in MIN..MAX

    /**
     * A valid reflected port wins; 0 comes back when no source gives a value within 1..30.
     */
    fun read(server: BluetoothServerSocket): Int {
        innerPort(server)?.takeIf(RfcommChannel::isValid)?.let { return it }
        val fallback: Int? = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                server.psm
            } else {
                channelFromText(server.toString())
            }
        } catch (_: RuntimeException) {
            null
        }
        return if (fallback == null || !isValid(fallback)) 0 else fallback
    }

    fun innerPort(outer: Any): Int? = try {
        val socket = field(outer.javaClass, "mSocket")?.get(outer)
        if (socket == null) {
            null
        } else {
            field(socket.javaClass, "mPort")?.getInt(socket)
        }
    } catch (_: ReflectiveOperationException) {
        null
    } catch (_: RuntimeException) {
        null
    }

    private val CHANNEL_TEXT = "Channel: (-?\\d+)".toRegex()

    /**
     * Text containing "Channel: 5" gives 5; null text or no match gives null. A minus sign is
     * captured so that isValid can reject the value.
     */
    fun channelFromText(text: String?): Int? =
        text?.let(CHANNEL_TEXT::find)?.groupValues?.get(1)?.toIntOrNull()

    /**
     * Walks up the superclasses because the field may be declared on a parent, and returns null
     * once the hierarchy runs out.
     */
    private fun field(start: Class<*>?, name: String): Field? {
        var type = start
        while (type != null) {
            try {
                return type.getDeclaredField(name).apply { isAccessible = true }
            } catch (e: NoSuchFieldException) {
                // Look further up the class hierarchy.
                type = type.superclass
            }
        }
        return null
    }
}
