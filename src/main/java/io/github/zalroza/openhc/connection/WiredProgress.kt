/*
 * Lists the wired-connection steps reported to the UI. Steps that carry no data are singleton
 * objects. The data classes carry what the UI needs, such as whether a USB permission request is
 * for the network. Ended closes the flow and carries the reason, whether the cable must be
 * replugged, and an optional detail.
 */
package io.github.zalroza.openhc.connection

import io.github.zalroza.openhc.platform.usb.WiredEndReason

/** 有线流程中需要界面配合（弹系统授权框）或让用户知道进行到哪一步的节点。 */
sealed class WiredProgress {
    object WaitingForPhone : WiredProgress()             // 等待手机
    object SendingCarInfo : WiredProgress()               // 正在把车机信息发给手机
    object UsbDebuggingOn : WiredProgress()               // USB 调试已打开
    object OpeningNetwork : WiredProgress()               // 正在打开有线网络
    object NetworkReady : WiredProgress()                 // 网络已通
    data class WaitingForPhoneSwitch(val slow: Boolean) : WiredProgress()  // 等手机切换
    data class Ended(
        val reason: WiredEndReason,
        val replugRequired: Boolean,
        val detail: String?,
    ) : WiredProgress()                                   // 有线流程以该原因结束
    data class WaitingForUsbPermission(val forNetwork: Boolean) : WiredProgress() // 等 Android USB 授权结果
}
