/*
 * Opens an RFCOMM server listening socket for a named service record by trying up to three listen
 * calls in a fixed order, and builds readable self-test and diagnosis text when none of them
 * opens. openWithServiceRecord hands the three openers to openWithRetry, which runs each one
 * through attempt every round, keeps the first socket that opened and closes the rest. selfTest
 * runs the same three calls once each; if none opens, it calls probeFixedChannels and then
 * diagnose. Those rely on reflection helpers (method, serviceBound, foregroundUser) that return
 * null or false instead of throwing. The object keeps no mutable state, only constants.
 */
package io.github.zalroza.openhc.platform.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothServerSocket
import android.content.Context
import android.os.Process
import android.util.Log
import java.io.IOException
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.UUID

/**
 * 打开 RFCOMM 服务端监听，以及开不出来时的自检和诊断。
 * 几种开法依次尝试，哪个通了用哪个；都不通就把每个开法的失败原因写进诊断。
 */
object RfcommListeners {

    /**
     * Used only for the success log in openWithServiceRecord.
     */
    private const val TAG = "OpenHC-Rfcomm"

    /**
     * Separates lines of the self-test report.
     */
    private const val LINE_BREAK = "\n"

    /** 重试几轮、每轮隔多久。 */
    const val ROUNDS = 10
    /**
     * With the defaults, a run that keeps failing sleeps at most 9 times (2.7 s), because no sleep
     * follows the tenth round.
     */
    const val INTERVAL_MS = 300L

    /**
     * 打开服务端监听。内部已经按 [ROUNDS] × [INTERVAL_MS] 重试过；[cancelled] 在每轮之间
     * 被查，为真就停。
     */
    fun openWithServiceRecord(
        adapter: BluetoothAdapter,
        serviceName: String,
        uuid: UUID,
        rounds: Int = ROUNDS,
        intervalMillis: Long = INTERVAL_MS,
        sleep: (Long) -> Unit = Thread::sleep,
        cancelled: () -> Boolean = { false },
    ): Attempt {
        // List order is priority: if several openers succeed in the same round, the first one in
        // the list wins. That puts the insecure listener ahead of the other two.
        val attempt = openWithRetry(
            listOf(
                "不加密监听" to {
                    adapter.listenUsingInsecureRfcommWithServiceRecord(serviceName, uuid)
                },
                "只加密监听" to {
                    // Goes through reflection. If the method is absent this returns null, which
                    // attempt reports as a missing method rather than a refusal.
                    invokeListenWithRecord(
                        adapter, "listenUsingEncryptedRfcommWithServiceRecord",
                        serviceName, uuid,
                    )
                },
                "加密+认证监听" to {
                    @Suppress("DEPRECATION")
                    adapter.listenUsingRfcommWithServiceRecord(serviceName, uuid)
                },
            ),
            rounds, intervalMillis, sleep, cancelled,
        )
        // 只在开成了时记日志。
        if (attempt.socket != null) {
            // A round number above 1, for example 3, means the first two rounds all failed and a
            // later retry opened the socket.
            Log.i(TAG, "开监听成了：${attempt.how}（第 ${attempt.rounds} 轮）")
        }
        return attempt
    }

    /**
     * 一轮里把名单上每个开法都试一遍，哪个通了用哪个。全不通就等一会儿再来，最多 [rounds] 轮。
     *
     * 全不通时把最后一轮每个开法的失败原因拼进结果。
     * rounds 至少 1，少于 1 是调用方写错。
     */
    internal fun openWithRetry(
        openers: List<Pair<String, () -> BluetoothServerSocket?>>,
        rounds: Int = ROUNDS,
        intervalMillis: Long = INTERVAL_MS,
        sleep: (Long) -> Unit = Thread::sleep,
        cancelled: () -> Boolean = { false },
    ): Attempt {
        require(rounds >= 1) { "至少试一轮" }
        // Holds only the latest round's results, so the combined failure text describes the final
        // round that was tried.
        var lastAttempts = emptyList<Attempt>()
        // Tracked separately because cancellation can end the loop early; cancelling after round 2
        // of 10 reports 2, not 10.
        var triedRounds = 0
        for (round in 1..rounds) {
            triedRounds = round
            // Every opener runs even after an earlier one has opened a socket, so more than one
            // socket can be open at this point.
            lastAttempts = openers.map { (how, opener) -> attempt(how, opener) }
            // The losing sockets are compared by identity and closed. The winner's socket is
            // returned open, and the caller then owns it and must close it.
            lastAttempts.firstOrNull { it.socket != null }
                ?.let { won ->
                    lastAttempts.filter { it !== won }
                        .forEach { try { it.socket?.close() } catch (_: IOException) {} }
                    return Attempt(won.how, won.socket, null, rounds = round)
                }
            // 这轮全不通。最后一轮就别等了，等也是白等。
            if (round == rounds) break
            // Cancellation is checked both before and after the sleep, so a cancel that arrives
            // during the wait stops the loop before another round starts.
            if (cancelled()) break
            sleep(intervalMillis)
            if (cancelled()) break
        }
        // 按真实试过的轮数报。
        val why = lastAttempts.joinToString("、") { "${it.how} 被拒（${it.error}）" }
        return Attempt(
            how = why, socket = null, error = lastAttempts.firstOrNull()?.error, rounds = triedRounds,
        )
    }

    /** 跑一个开法，把异常换成失败原因；反射调用的 InvocationTargetException 拆开取里面一层。 */
    private fun attempt(how: String, opener: () -> BluetoothServerSocket?): Attempt = try {
        // A null socket without an exception comes from the reflection helpers when the method is
        // not found.
        val socket = opener()
        // A missing method still yields an Attempt with no socket, so openWithRetry simply moves
        // on to the next opener.
        Attempt(how, socket, error = if (socket == null) "这台系统没有这种开法" else null)
    } catch (e: IOException) {
        Attempt(how, null, error = describe(e))
    } catch (e: SecurityException) {
        Attempt(how, null, error = "没有蓝牙权限（${describe(e)}）")
    } catch (e: java.lang.reflect.InvocationTargetException) {
        // Method.invoke wraps the real exception, so the cause is unwrapped to give reflected and
        // direct calls the same wording.
        val cause = e.cause ?: e
        Attempt(
            how,
            null,
            error = if (cause is SecurityException) {
                "没有蓝牙权限（${describe(cause)}）"
            } else {
                // A non-permission cause is reported by its own class and message rather than as
                // InvocationTargetException.
                describe(cause)
            },
        )
    } catch (e: Exception) {
        // Catch order matters: InvocationTargetException, IOException and SecurityException are
        // all Exceptions and must be caught before this general case.
        Attempt(how, null, error = describe(e))
    } catch (e: LinkageError) {
        // LinkageError is an Error, not an Exception. A direct call to an API the platform lacks,
        // for example NoSuchMethodError, lands here.
        Attempt(how, null, error = "系统里没有这个接口（${describe(e)}）")
    }

    /**
     * 诊断模式自检：环境 + 每个开法的结论一次打齐。
     * 三种开法都开不出来时，再按通道号探一次，并给出诊断结论。
     */
    fun selfTest(context: Context): String {
        val builder = StringBuilder()
        val adapter = BluetoothStatus.adapter(context)
        // With no adapter nothing else can be checked, so the report is this single sentence.
        if (adapter == null) return "这台车机没有蓝牙适配器。"

        val state = BluetoothStatus.state(adapter)
        // Any state other than ON returns a hint immediately, without trying to listen.
        if (state != BluetoothStatus.State.ON) {
            return "车机蓝牙现在是关着的（${state.name}）。这台车机没有单独的蓝牙开关时，" +
                "先在车机自带的「蓝牙音乐」里连一次手机，把蓝牙唤醒，再回来点一次「自检」。"
        }

        builder.append("车机蓝牙：").append(environment(adapter)).append("\n\n")
        // A fixed UUID and TEST_SERVICE_NAME are used so the self-test registers its own record
        // rather than the real service.
        val uuid = UUID.fromString("0000FE35-0000-1000-8000-00805F9B34FB")

        // Unlike openWithRetry, each call runs exactly once and all three always run, so the
        // report lists a verdict for every method.
        val plain = attempt("不加密监听（默认用这个）") {
            adapter.listenUsingInsecureRfcommWithServiceRecord(TEST_SERVICE_NAME, uuid)
        }
        val encrypt = attempt("只加密监听") {
            invokeListenWithRecord(
                adapter, "listenUsingEncryptedRfcommWithServiceRecord", TEST_SERVICE_NAME, uuid,
            )
        }
        val secure = attempt("加密+认证监听") {
            @Suppress("DEPRECATION")
            adapter.listenUsingRfcommWithServiceRecord(TEST_SERVICE_NAME, uuid)
        }

        var anyOpened = false
        for (a in listOf(plain, encrypt, secure)) {
            val socket = a.socket
            if (socket != null) {
                anyOpened = true
                // A port of 0 is treated as unreadable and printed as 读不到.
                val port = RfcommChannel.read(socket)
                builder.append("可以：").append(a.how).append("（通道 ")
                    .append(if (port == 0) "读不到" else port).append("）").append(LINE_BREAK)
                // Each opened socket is closed as soon as it has been reported, so the self-test
                // leaves no listener behind.
                try { socket.close() } catch (_: IOException) {}
            } else {
                builder.append("不行：").append(a.how).append(" → ")
                    .append(a.error ?: "未知原因").append(LINE_BREAK)
            }
        }

        builder.append(LINE_BREAK)
        if (!anyOpened) {
            // The channel probe runs only when all three record-based calls failed.
            val probe = probeFixedChannels(adapter)
            builder.append("补充检查：").append(probe.conclusion).append(LINE_BREAK)
            builder.append("明细：").append(probe.detail).append(LINE_BREAK)
            val diagnosis = diagnose(adapter, probe.conclusion, probe.detail)
            builder.append(LINE_BREAK).append("结论：").append(diagnosis)
        } else {
            builder.append("结论：这台车机能用无线连接。如果开始连接时还是失败，把诊断日志发出来。")
        }
        return builder.toString()
    }

    /**
     * 开监听全失败时给出结论：先排除装错用户、系统蓝牙服务没绑上，
     * 剩下的归到蓝牙协议栈拒绝了监听请求。[probe] / [probeDetail] 是按通道号探针的结论和明细。
     */
    fun diagnose(
        adapter: BluetoothAdapter,
        probe: String? = null,
        probeDetail: String? = null,
    ): String {
        // 先看本应用是不是装在了别的用户下。
        val myUser = Process.myUid() / 100000
        val user = foregroundUser()
        // A mismatch is reported only when the foreground id is exact; a fallback id cannot prove
        // the app sits under the wrong user.
        user?.takeIf { it.exact && it.id != myUser }?.let { front ->
            return "本应用装在用户 $myUser 下，而车机当前是用户 ${front.id}。" +
                "这台车机的蓝牙只给当前用户的应用开监听通道，请把 OpenHC 装到当前用户（主用户）下再试。"
        }
        // 其次系统蓝牙服务没绑上。开什么都白搭。
        if (!serviceBound()) {
            // Checked after the user test, so a wrong-user install is reported even if the service
            // is also unbound.
            return "系统蓝牙服务没绑上（BluetoothAdapter.mService 为空）。" +
                "请先在车机自带的「蓝牙音乐」里连一次手机把蓝牙唤醒，再回来重试。"
        }
        val facts = buildString {
            append("蓝牙服务在、")
            append(
                user?.let {
                    if (it.exact) "本进程用户 $myUser，就是车机当前用户" else
                        "本进程用户 $myUser（读不到前台用户号，装错用户这一项排除不了）"
                } ?: "本进程用户 $myUser（读不到前台用户号，装错用户这一项排除不了）",
            )
        }
        val onlyCause = buildString {
            append("剩下唯一可能是这台车机的蓝牙协议栈拒绝了监听请求（`createSocketChannelNative` 返回负值，安卓 4.4 只报 Error: -1）")
            if (probe != null) append("；$probe")
            if (!probeDetail.isNullOrBlank()) append("（$probeDetail）")
            // This branch depends on the exact wording produced at the conclusions for insecure
            // and encrypted channels in probeFixedChannels. Changing that prefix there silently
            // switches this to the "RFCOMM unusable" wording.
            if (probe?.startsWith("按通道号开监听可以") == true) {
                append("。按通道号能开监听，说明 RFCOMM 服务端本身开得了，被拒的只是服务记录（SDP）登记。" +
                    "如果开始连接时还是失败，把诊断日志发出来。")
            } else {
                append("。带服务记录和不带服务记录两种开法都不通，说明整个 RFCOMM 服务端都开不了，不是服务记录（SDP）登记的问题。" +
                    "这台车机的无线投屏走不通，请改用数据线连接。")
            }
        }
        return facts + "，" + onlyCause
    }

    /**
     * 按通道号硬开监听（隐藏接口 listenUsingInsecureRfcommOn / listenUsingRfcommOn），
     * 用来区分是服务记录登记被拒，还是整个 RFCOMM 服务端都开不了。
     */
    fun probeFixedChannels(adapter: BluetoothAdapter): Probe {
        // The insecure method is probed first; its channel is preferred in the conclusion even
        // when both methods succeed.
        val insecure = probeChannels(adapter, "listenUsingInsecureRfcommOn")
        val encrypted = probeChannels(adapter, "listenUsingRfcommOn")

        val detail = buildString {
            append("不加密通道开法：").append(insecure.describe())
            append("；加密通道开法：").append(encrypted.describe())
        }
        // The branch order matters: any success beats missing methods. Missing is concluded only
        // when both methods are absent, so one absent and one failing method falls through to
        // else.
        val conclusion = when {
            insecure.channel != null ->
                "按通道号开监听可以（不加密，通道 ${insecure.channel}），说明只是服务记录登记被拒"
            encrypted.channel != null ->
                "按通道号开监听可以（加密，通道 ${encrypted.channel}），说明只是服务记录登记被拒"
            insecure.missing && encrypted.missing ->
                "这台系统里没有「按通道号开监听」的隐藏接口（ROM 裁掉了），探针用不上"
            else -> "按通道号开监听也不行，这台车机的蓝牙协议栈不支持给第三方应用开 RFCOMM 服务端"
        }
        return Probe(conclusion = conclusion, detail = detail)
    }

    /**
     * 环境概况：蓝牙开关、本进程用户和前台用户、已配对台数、系统蓝牙服务有没有绑上。
     */
    fun environment(adapter: BluetoothAdapter): String {
        val parts = mutableListOf<String>()
        // isEnabled can throw, for example SecurityException, which is a RuntimeException. The
        // report then says the switch could not be read instead of failing.
        parts += try {
            "蓝牙${if (adapter.isEnabled) "开" else "关"}"
        } catch (e: RuntimeException) {
            "读不到蓝牙开关"
        }

        val myUser = Process.myUid() / 100000
        parts += "本进程用户 $myUser"

        foregroundUser()?.let { front ->
            parts += if (front.exact) "前台用户 ${front.id}" else "本进程用户 ${front.id}（读不到前台用户号）"
        }

        // bondedCount returns "?" when unreadable, so the text never shows a false zero.
        parts += "已配对 ${bondedCount(adapter)} 台"

        parts += "蓝牙服务${if (serviceBound()) "在" else "没绑上"}"

        return parts.joinToString("，")
    }

    /** 自检时登记的服务名。 */
    private const val TEST_SERVICE_NAME = "OpenHC-SelfTest"

    /**
     * 一次尝试的结果。两个的含义不同：socket != null 是开成了，
     * null 则 error 说这个开法被拒了。[how] 是这一条的名字，拿来打到诊断里。
     * [rounds] 记走了几轮——开成了看这个数就知道重试有没有起作用。
     */
    class Attempt(
        val how: String,
        val socket: BluetoothServerSocket?,
        val error: String?,
        val rounds: Int = 1,
    )

    /** 按通道号探针的结果。 */
    class ChannelProbe(
        /** 能开监听的通道号。null 表示没开成。 */
        val channel: Int?,
        /** 系统里没有这个按通道号开监听的方法。 */
        val missing: Boolean,
        /** 全部通道都失败时留下的最后一个报错。 */
        val error: String?,
    ) {
        fun describe(): String = when {
            // A found channel takes precedence over the other fields.
            channel != null -> "通道 $channel 可以"
            missing -> "系统里没有这个方法"
            else -> "全部通道都不行（$error）"
        }
    }

    /** 按通道号探针的结论和明细。 */
    class Probe(
        val conclusion: String,
        val detail: String,
    )

    /**
     * 从 [RfcommChannel.MIN] 到 [RfcommChannel.MAX] 逐个通道试开监听，开成一个就关掉并报通道号；
     * 方法不存在记为 missing，没权限就立刻停。
     */
    private fun probeChannels(adapter: BluetoothAdapter, methodName: String): ChannelProbe {
        /**
         * For Int this resolves to the primitive int class; the elvis only satisfies the nullable
         * type.
         */
        val channelType = Int::class.javaPrimitiveType
            ?: return ChannelProbe(channel = null, missing = true, error = null)
        /**
         * Existence is checked once up front, so an absent method reports missing instead of
         * failing on every channel.
         */
        if (method(methodName, channelType) == null) {
            return ChannelProbe(channel = null, missing = true, error = null)
        }
        var lastError: String? = null
        /**
         * The loop stops at the first channel that opens, so the reported channel is the lowest
         * one that worked.
         */
        for (channel in RfcommChannel.MIN..RfcommChannel.MAX) {
            val socket = try {
                invokeListenOnChannel(adapter, methodName, channel)
            } catch (e: SecurityException) {
                // 没权限换哪条都不行，记下来就别继续了。
                return ChannelProbe(channel = null, missing = false, error = "没有蓝牙权限（${describe(e)}）")
            } catch (e: java.lang.reflect.InvocationTargetException) {
                // Overwritten on every failing channel, so only the last channel's error survives
                // into the result.
                lastError = describe(e.cause ?: e)
                null
            } catch (e: Exception) {
                lastError = describe(e)
                null
            } catch (e: LinkageError) {
                lastError = describe(e)
                null
            }
            if (socket != null) {
                // 只查能不能开，开出来就关掉。
                try { socket.close() } catch (_: IOException) {}
                return ChannelProbe(channel = channel, missing = false, error = null)
            }
        }
        /**
         * If every call returned null without throwing, lastError stays null and this fallback
         * text is used.
         */
        return ChannelProbe(channel = null, missing = false, error = lastError ?: "每个通道都返回空")
    }

    /** 反射调按通道号开监听的隐藏方法，方法不在就给 null。 */
    private fun invokeListenOnChannel(
        adapter: BluetoothAdapter,
        methodName: String,
        channel: Int,
    ): BluetoothServerSocket? {
        val channelType = Int::class.javaPrimitiveType ?: return null
        // The method is looked up again for each channel of the probe loop.
        val method = method(methodName, channelType) ?: return null
        // A result that is not a BluetoothServerSocket becomes null, which the probe treats as
        // that channel failing.
        return method.invoke(adapter, channel) as? BluetoothServerSocket
    }

    /** 反射调带服务记录的监听方法，方法不在就给 null。 */
    private fun invokeListenWithRecord(
        adapter: BluetoothAdapter,
        methodName: String,
        serviceName: String,
        uuid: UUID,
    ): BluetoothServerSocket? {
        // Looks up the method by its String and UUID parameter types.
        val method = method(methodName, String::class.java, UUID::class.java) ?: return null
        return method.invoke(adapter, serviceName, uuid) as? BluetoothServerSocket
    }

    /** 按反射找 BluetoothAdapter 的方法，找不到就给 null。 */
    private fun method(methodName: String, vararg parameterTypes: Class<*>): Method? = try {
        // getMethod sees only public methods, including inherited ones.
        BluetoothAdapter::class.java.getMethod(methodName, *parameterTypes)
    } catch (e: NoSuchMethodException) {
        null
    } catch (e: RuntimeException) {
        // Covers runtime failures from the lookup, such as SecurityException, so callers only ever
        // see null.
        null
    }

    /**
     * 系统蓝牙服务有没有绑上：反射读 `BluetoothAdapter.mService` 是否为空。
     */
    private fun serviceBound(): Boolean = try {
        // Reads the default adapter rather than any adapter a caller holds.
        val adapter = BluetoothAdapter.getDefaultAdapter()
        val field = BluetoothAdapter::class.java.getDeclaredField("mService")
        // The field is private, so access must be forced before get can read it.
        field.isAccessible = true
        // A null adapter counts as not bound.
        adapter != null && field.get(adapter) != null
    } catch (e: Exception) {
        false
    } catch (e: LinkageError) {
        false
    }

    /**
     * 车机当前多用户 userId。
     *
     * ActivityManager.getCurrentUser() 读得到就是前台用户；读不到退回 UserHandle.myUserId()，
     * 再不行按进程 uid 算，后两种都只算本进程用户。
     */
    private fun foregroundUser(): UserInfo? {
        try {
            val amClass = Class.forName("android.app.ActivityManager")
            // getCurrentUser is static, hence invoke(null); as? Int gives null instead of throwing
            // if the result is not an Int.
            val current = amClass.getMethod("getCurrentUser").invoke(null) as? Int
            // Only this source counts as exact, because only it reports the foreground user rather
            // than this process's own user.
            if (current != null) return UserInfo(current, exact = true)
        } catch (e: Exception) {
            // 有的 ROM 可能没有这个方法。
        } catch (e: LinkageError) {
            // 超类或成员对本机的 ROM 不可用，接受读不到这项对比。
        }
        try {
            val handleClass = Class.forName("android.os.UserHandle")
            val userId = handleClass.getMethod("myUserId").invoke(null) as? Int
            // This fallback reports the process's own user, so it is marked not exact.
            if (userId != null) return UserInfo(userId, exact = false)
        } catch (e: Exception) {
        } catch (e: LinkageError) {
            // 超类或成员对本机的 ROM 不可用，接受读不到这项对比。
        }
        // Last fallback, the same uid / 100000 calculation as elsewhere; this path always returns
        // a value.
        return UserInfo(id = Process.myUid() / 100000, exact = false)
    }

    /** 读不到就写「?」，让人知道是没读到不是真为零。 */
    private fun bondedCount(adapter: BluetoothAdapter): String = try {
        // A null bonded set also yields "?".
        adapter.bondedDevices?.size?.toString() ?: "?"
    } catch (e: RuntimeException) {
        "?"
    }

    /** 异常类名，有消息时接上消息。 */
    private fun describe(cause: Throwable): String =
        "${cause.javaClass.simpleName}${cause.message?.let { "：$it" } ?: ""}"

    /**
     * 车机前台用户的读到法。[exact]=false 表示只读到进程用户，没得到真实前台用户号。
     * [id] 是实际用来比较的用户号——精确时是前台用户,不精确时是本进程用户所在的用户。
     */
    private class UserInfo(val id: Int, val exact: Boolean)
}
