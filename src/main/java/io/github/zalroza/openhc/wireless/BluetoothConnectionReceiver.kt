/*
 * Passes Bluetooth ACL connect and disconnect broadcasts from phones to the app's wireless
 * controller through onPhoneBluetooth. onReceive quietly drops any broadcast it cannot use:
 * another action, no device extra, a device class that is not phone, an unreadable address, or no
 * reachable controller. sync switches this component between enabled and its manifest default, so
 * whether these broadcasts arrive at all depends on sync.
 */
package io.github.zalroza.openhc.wireless

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.IntentCompat
import io.github.zalroza.openhc.OpenHcApp
import io.github.zalroza.openhc.platform.log.Log

/**
 * 蓝牙连上 / 断开：把手机的连接状态和地址转交给 `onPhoneBluetooth`。
 *
 * 接收器组件的启用状态由 [sync] 切换。
 */
class BluetoothConnectionReceiver : BroadcastReceiver() {

  override fun onReceive(context: Context, intent: Intent) {
    val connected = when (intent.action) {
      BluetoothDevice.ACTION_ACL_CONNECTED -> true
      BluetoothDevice.ACTION_ACL_DISCONNECTED -> false
      else -> return
    }
    val device = IntentCompat.getParcelableExtra(
      intent, BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java,
    ) ?: return
    // 只转交手机的连接；读设备类型或地址都可能抛异常，读不到就当没有。
    val majorDeviceClass = try {
      device.bluetoothClass?.majorDeviceClass
    } catch (_: SecurityException) {
      null
    }
    // A null class, including one that the security check blocked, counts as not a phone.
    if (!BluetoothTrigger.isPhone(majorDeviceClass)) return
    val address = try {
      device.address
    } catch (_: RuntimeException) {
      null
    } ?: return
    // Stops here if the application context is not OpenHcApp or has no controller.
    val controller = (context.applicationContext as? OpenHcApp)?.wireless ?: return
    controller.onPhoneBluetooth(connected, address)
  }

  companion object {
    private const val TAG = "OpenHC-Wireless"

    /**
     * 按 [enabled] 启用接收器组件，或把它恢复为清单里的默认状态。
     */
    fun sync(context: Context, enabled: Boolean) {
      val component = ComponentName(context, BluetoothConnectionReceiver::class.java)
      try {
        val pm = context.packageManager
        val wanted = if (enabled) {
          PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        } else {
          PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
        }
        // Skipping an unchanged state avoids a needless package manager write and log line.
        if (pm.getComponentEnabledSetting(component) == wanted) return
        pm.setComponentEnabledSetting(component, wanted, PackageManager.DONT_KILL_APP)
        Log.i(TAG, "蓝牙连上自动连接的系统广播入口：" + if (enabled) "启用" else "停用")
      } catch (e: RuntimeException) {
        // 系统不让改这条组件的状态：只记日志。
        Log.w(TAG, "改不了蓝牙广播入口的启用状态：${e.message}")
      }
    }
  }
}
