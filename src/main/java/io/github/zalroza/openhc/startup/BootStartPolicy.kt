/*
 * Holds the boot-start decisions as pure functions of strings, booleans and numbers, along with
 * the action strings and timing constants it shares with BootStart. Nothing is stored here, so
 * each answer depends only on its arguments.
 */
package io.github.zalroza.openhc.startup

/**
 * 开机自启动：平台无关的判定。
 *
 * 平台侧（[BootStart]）只负责把事实喂进来。
 */
object BootStartPolicy {

    const val ACTION_BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED"

    /** 自家发给自己的开机启动 action。 */
    const val ACTION_BOOT_LAUNCH = "io.github.zalroza.openhc.action.BOOT_LAUNCH"

    /** 把投屏界面带到前台时用的 action。 */
    const val ACTION_SHOW_PROJECTION = "io.github.zalroza.openhc.action.SHOW_PROJECTION"

    /** 从后台拉起 Activity 需要悬浮窗权限的起始 API 级别（Android 10）。 */
    const val OVERLAY_REQUIRED_FROM_SDK = 29

    /** 开机后多久去看一眼“弹起来没有”。 */
    const val CHECK_DELAY_MS = 4_000L

    /** 开机后多久以内算刚开机。 */
    const val FRESH_BOOT_LIMIT_MS = 5 * 60 * 1000L

    /**
     * A null action never matches.
     */
    fun isBootBroadcast(action: String?): Boolean = action == ACTION_BOOT_COMPLETED

    /**
     * 这份启动意图，是不是开机拉起。
     *
     * 从历史栈重放的算普通打开。
     */
    fun isBootLaunch(action: String?, fromHistory: Boolean): Boolean =
        action == ACTION_BOOT_LAUNCH && !fromHistory

    /**
     * 这次开机拉起，最后落成了什么。见 [BootOutcome]。
     */
    fun outcome(inFront: Boolean, everShown: Boolean, sdkInt: Int, overlayGranted: Boolean): BootOutcome = when {
        // The checks run in order, so a visible screen wins over everything else. For example,
        // inFront false, everShown false, sdkInt 30 and no overlay permission give
        // BLOCKED_NO_OVERLAY. The same inputs with sdkInt 28 give NOT_SHOWN.
        inFront -> BootOutcome.OPENED
        everShown -> BootOutcome.COVERED
        overlayRequired(sdkInt) && !overlayGranted -> BootOutcome.BLOCKED_NO_OVERLAY
        else -> BootOutcome.NOT_SHOWN
    }

    /** 上次开机的记录是不是这次安装之后留下的（安装戳相同）。 */
    fun bootSeenSinceInstall(last: BootRecord?, installStamp: Long): Boolean =
        last != null && last.installStamp == installStamp

    /** 开机后是不是还没过多久（不足 [FRESH_BOOT_LIMIT_MS]）。 */
    fun isFreshBoot(sinceBootMillis: Long): Boolean = sinceBootMillis < FRESH_BOOT_LIMIT_MS

    /**
     * True from API 29 upward, so 29 needs the overlay permission and 28 does not.
     */
    fun overlayRequired(sdkInt: Int): Boolean = sdkInt >= OVERLAY_REQUIRED_FROM_SDK

    /** 无线连接想不想开：没设成只用有线，且开了蓝牙时连接。 */
    fun wirelessWanted(wiredOnly: Boolean, connectOnBluetooth: Boolean): Boolean =
        !wiredOnly && connectOnBluetooth

    /**
     * 眼下该不该等手机插线：手机已插着、无线不想开，或 USB 自动连接没开时为真。
     */
    fun waitForCable(phonePlugged: Boolean, usbAutoConnect: Boolean, wirelessWanted: Boolean): Boolean =
        phonePlugged || !wirelessWanted || !usbAutoConnect

    /** 界面没到前台、又还没重试过，就再试一次。 */
    fun shouldRetry(inFront: Boolean, retried: Boolean): Boolean = !inFront && !retried
}
