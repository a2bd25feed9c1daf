/*
 * Registers a reflective dynamic proxy as the local-only hotspot SoftApCallback and keeps the
 * frequency and BSSID the system reports in volatile fields that other threads read. register()
 * finds the callback class and register method by name. Any reflective, runtime or linkage failure
 * marks the watcher unavailable, and later register() calls then return at once. Callback sends
 * onInfoChanged to onInfo, which stores only positive frequencies and non-null BSSIDs. A partial
 * report therefore keeps the earlier values until reset() clears them. unregister() needs callback
 * and callbackClass, which only a successful register() sets.
 */
package io.github.zalroza.openhc.platform.wifi

import android.net.wifi.WifiManager
import android.os.Build
import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.concurrent.Executor

/**
 * 系统热点信息回调：通过 `WifiManager.registerLocalOnlyHotspotSoftApCallback(Executor, SoftApCallback)`
 * 接收热点实际的频率和 BSSID。整段用反射，挂不上就记一笔日志，之后频率和 BSSID 只能推测。
 */
class HotspotInfoWatcher(
    private val wifi: WifiManager,
    private val executor: Executor,
    private val log: (String) -> Unit,
) {
    // 热点实际频率（MHz），系统没回报就 0。
    @Volatile
    var frequencyMhz = 0
        private set

    // 热点 BSSID，系统没回报就 null。
    @Volatile
    var bssid: String? = null
        private set

    /**
     * Holds the proxy handed to the system, because unregistering has to pass back that same
     * object.
     */
    private var callback: Any? = null

    @Volatile
    var registered = false
        private set
    private var callbackClass: Class<*>? = null
    /**
     * Only giveUp sets this, and nothing clears it, so a failed registration is never retried by
     * this instance.
     */
    private var unavailable = false

    fun register() {
        // 热点信息回调从 API 33 起才有。
        if (registered || unavailable || Build.VERSION.SDK_INT < 33) return
        try {
            val managerClass = WifiManager::class.java
            val softApCallbackClass = Class.forName(CALLBACK_CLASS)
            val registerMethod = managerClass.getMethod(REGISTER, Executor::class.java, softApCallbackClass)
            // The proxy implements the SoftApCallback interface, so every call the system makes on
            // it ends up in Callback.invoke.
            val proxy = Proxy.newProxyInstance(softApCallbackClass.classLoader, arrayOf(softApCallbackClass), Callback())
            registerMethod.invoke(wifi, executor, proxy)
            // These fields are set only after invoke returns, so a register call that throws
            // leaves registered false and callback null.
            callback = proxy
            callbackClass = softApCallbackClass
            registered = true
            log("热点信息回调已挂上：系统会回报热点实际的频率和 BSSID")
        } catch (e: ReflectiveOperationException) {
            giveUp(e)
        } catch (e: RuntimeException) {
            giveUp(e)
        } catch (e: LinkageError) {
            giveUp(e)
        }
    }

    fun unregister() {
        val cb = callback ?: return
        val cls = callbackClass ?: return
        // State is cleared before the reflective call, so even if unregistering throws, the
        // watcher counts as unregistered and a later register() can attach again.
        callback = null
        registered = false
        try {
            val m = WifiManager::class.java.getMethod(UNREGISTER, cls)
            m.invoke(wifi, cb)
        } catch (e: ReflectiveOperationException) {
            // 注销失败不影响后续，忽略
        } catch (e: RuntimeException) {
        }
    }

    private fun giveUp(e: Throwable) {
        unavailable = true
        // Method.invoke wraps exceptions thrown by the system method, and unwrapping them lets the
        // log show the real cause.
        val cause = (e as? InvocationTargetException)?.targetException ?: e
        log("挂不上热点信息回调（${cause.javaClass.simpleName}：${cause.message}），热点的频率和 BSSID 只能推测")
    }

    // 清掉上次回报的频率和 BSSID。
    fun reset() {
        frequencyMhz = 0
        bssid = null
    }

    /**
     * For a list such as [info at 0 MHz, info at 5180 MHz], the second entry is used. An empty
     * list, or one where no entry has a positive frequency, returns without logging.
     */
    private fun onInfo(info: Any?) {
        // 回报可能是 SoftApInfo 列表，取第一个有频率的。
        val first = when (info) {
            is List<*> -> info.firstOrNull { freqOf(it) > 0 }
            else -> info
        } ?: return
        val freq = freqOf(first)
        val reportedBssid = bssidOf(first)
        // A missing value leaves the previous one in place instead of overwriting it with 0 or
        // null.
        if (freq > 0) frequencyMhz = freq
        if (reportedBssid != null) bssid = reportedBssid
        // 日志里只留掩码后的 BSSID。
        log("系统回报热点信息：频率 ${if (freq > 0) "$freq MHz" else "没给"}，BSSID ${reportedBssid?.let { MacText.mask(MacText.normalize(it) ?: it) } ?: "没给"}")
    }

    // 读 SoftApInfo.getFrequency()；读不到就 0。
    private fun freqOf(info: Any?): Int = try {
        // A null info, a missing method or a result that is not an Int all give 0.
        val r = info?.javaClass?.getMethod("getFrequency")?.invoke(info)
        (r as? Int) ?: 0
    } catch (e: ReflectiveOperationException) {
        0
    } catch (e: RuntimeException) {
        0
    }

    // 读 SoftApInfo.getBssid()，转成字符串；读不到就 null。
    private fun bssidOf(info: Any?): String? = try {
        val r = info?.javaClass?.getMethod("getBssid")?.invoke(info)
        r?.toString()
    } catch (e: ReflectiveOperationException) {
        null
    } catch (e: RuntimeException) {
        null
    }

    private inner class Callback : InvocationHandler {
        override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? {
            // hashCode, equals and toString also reach this handler, so they get identity-based
            // answers. Returning null for a primitive return type would throw.
            when (method.name) {
                "onInfoChanged" -> onInfo(args?.firstOrNull())
                // 其余回调方法不用，吃掉就行
                "hashCode" -> return System.identityHashCode(proxy)
                "equals" -> return proxy === args?.firstOrNull()
                "toString" -> return "OpenHC-HotspotInfoWatcher"
            }
            // Null suits void callback methods, and every other method name falls through to it.
            return null
        }
    }

    private companion object {
        // 这些类和方法只在新版本系统上有，按名字反射查找。
        const val CALLBACK_CLASS = "android.net.wifi.WifiManager\$SoftApCallback"
        const val REGISTER = "registerLocalOnlyHotspotSoftApCallback"
        const val UNREGISTER = "unregisterLocalOnlyHotspotSoftApCallback"
    }
}
