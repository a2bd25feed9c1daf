/*
 * Gets the system Bluetooth adapter through the application context and reduces it to three
 * states: no adapter, off, or on. An exception while reading isEnabled counts as off.
 */
package io.github.zalroza.openhc.platform.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context

/**
 * 适配器怎么拿，以及蓝牙此刻是否开着。
 */
internal object BluetoothStatus {
    enum class State {
        UNSUPPORTED,
        OFF,
        ON,
    }

    /** 拿不到就是 null：没有蓝牙硬件或拿不到系统服务。 */
    fun adapter(context: Context): BluetoothAdapter? =
        (context.applicationContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    /** 只问「有没有、开没开」。 */
    fun state(adapter: BluetoothAdapter?): State = when {
        // A null adapter is UNSUPPORTED before isEnabled is ever queried.
        adapter == null -> State.UNSUPPORTED
        isEnabled(adapter) -> State.ON
        else -> State.OFF
    }

    // 查询抛异常时按没开算。
    private fun isEnabled(adapter: BluetoothAdapter): Boolean =
        try {
            adapter.isEnabled
        } catch (_: RuntimeException) {
            false
        }
}
