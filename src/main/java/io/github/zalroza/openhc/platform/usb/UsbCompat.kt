package io.github.zalroza.openhc.platform.usb

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Handler

/**
 * USB 授权与广播在各 API 版本上的差异。
 */
object UsbCompat {

    /**
     * 授权结果的 PendingIntent：显式指定本应用包名；API 31 起须是可变的，系统才能填入
     * [UsbManager.EXTRA_DEVICE] 与 [UsbManager.EXTRA_PERMISSION_GRANTED]。
     */
    fun permissionIntent(context: Context, action: String): PendingIntent {
        val intent = Intent(action).setPackage(context.packageName)
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        return PendingIntent.getBroadcast(context, 0, intent, flags or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /** 在 [handler] 的线程上收广播；API 33 起注册为不导出。 */
    fun register(context: Context, receiver: BroadcastReceiver, filter: IntentFilter, handler: Handler) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, null, handler, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(receiver, filter, null, handler)
        }
    }

    /** 广播里带的 USB 设备。 */
    @Suppress("DEPRECATION")
    fun deviceExtra(intent: Intent): UsbDevice? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
        } else {
            intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
        }
}
