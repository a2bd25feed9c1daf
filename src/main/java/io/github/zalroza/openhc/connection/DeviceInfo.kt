/*
 * Reads the device facts that connection parameters need: a Bluetooth address from system
 * properties through reflection, and the default display's pixel size, density and declared frame
 * rate. Neither method keeps state, so they can be called in any order.
 */
package io.github.zalroza.openhc.connection

import android.content.Context
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.util.DisplayMetrics
import android.view.Display
import io.github.zalroza.openhc.platform.media.DisplayRefreshRate

/**
 * 连接参数所需的设备信息。
 */
object DeviceInfo {

    /**
     * 通过反射读系统属性中的蓝牙地址, 交给 [BluetoothAddressPolicy] 取第一个有效值。
     * 读不到或无效时返回 null; 反射异常按"读不到"处理, 不抛出。
     */
    fun systemBluetoothAddress(): String? =
        try {
            // SystemProperties is looked up by name, and because its get(String) is static it is
            // invoked with a null receiver.
            val get = Class.forName("android.os.SystemProperties")
                .getMethod("get", String::class.java)
            // Each key is read in list order, and a non-String result becomes null before
            // firstValid chooses.
            BluetoothAddressPolicy.firstValid(
                BluetoothAddressPolicy.SYSTEM_PROPERTY_KEYS.map { get.invoke(null, it) as? String },
            )
        } catch (e: ReflectiveOperationException) {
            // A missing class or method, or a failed invocation, counts as no address.
            null
        } catch (e: RuntimeException) {
            null
        }

    /**
     * 优先用 getRealSize + getRealMetrics；拿不到尺寸时退回 resources 的 DisplayMetrics。
     */
    fun screen(context: Context): ScreenSpec {
        // A missing DisplayManager or default display leaves the size at 0×0, which forces the
        // resources fallback below.
        val display = (context.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager)
            ?.getDisplay(Display.DEFAULT_DISPLAY)
        val metrics = DisplayMetrics()
        val size = Point()
        if (display != null) {
            display.getRealSize(size)
            display.getRealMetrics(metrics)
        }
        // Only this branch overwrites densityDpi, so a valid real size keeps the density from
        // getRealMetrics.
        if (size.x <= 0 || size.y <= 0) {
            val fallback = context.resources.displayMetrics
            size.set(fallback.widthPixels, fallback.heightPixels)
            metrics.densityDpi = fallback.densityDpi
        }
        // A non-positive density becomes 160, which keeps the positive-density requirement in
        // DisplayPlan.resolve satisfied.
        val density = if (metrics.densityDpi > 0) metrics.densityDpi else 160
        return ScreenSpec(size.x, size.y, density, DisplayRefreshRate.declaredFps(context))
    }
}
