/*
 * Opens a USB device as a CDC-NCM link and then moves NTB blocks over its bulk endpoints. The
 * companion's open finds the control and data interfaces, claims both, reads the NTB parameters,
 * may lower the phone's input size, switches the data interface to its working alternate setting,
 * and derives the limits that the instance exposes through NtbPort. After that, receive and send
 * each do one bulkTransfer on the shared connection. close releases both interfaces and closes the
 * connection once.
 */
package io.github.zalroza.openhc.platform.usb

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.SystemClock
import io.github.zalroza.openhc.core.common.MalformedMessageException
import io.github.zalroza.openhc.platform.net.Ntb16
import io.github.zalroza.openhc.platform.net.NtbOutLayout
import io.github.zalroza.openhc.platform.net.NtbPort
import java.io.Closeable
import java.io.IOException

/**
 * CDC-NCM 链路：抢占两个接口（控制口 + 数据口），读 NTB 参数，
 * 切到数据口的工作备用设置，然后用 NTB 收发数据块。
 *
 * NTB 的上下界：
 *  - [maxOutBlockLength]：出向 NTB 的上限，取手机的 ntbOutMaxSize；
 *  - [outLayout]：出向对齐，手机给的参数有效时按它，否则用默认布局；
 *  - [receiveSize]：本机单次 bulkTransfer 的读入大小。
 */
class NcmUsbLink private constructor(
    private val connection: UsbDeviceConnection,
    private val controlInterface: UsbInterface,
    private val dataInterface: UsbInterface,
    private val bulkIn: UsbEndpoint,
    private val bulkOut: UsbEndpoint,
    /** 单次读入大小 */
    override val receiveSize: Int,
    /** NTB 出向对齐布局 */
    override val outLayout: NtbOutLayout,
    /** 出向打包上限：手机的 ntbOutMaxSize（限制在 2048..65535，读不到取 2048） */
    override val maxOutBlockLength: Int,
    /** 补零长包判定用的包长，取批量出口端点的最大包长（无效时取 512） */
    override val zlpPacketSize: Int,
    /** 读到的 NTB 参数，读取失败时为 null */
    val parameters: NtbParameters?,
) : NtbPort, Closeable {

    /**
     * Guards close so that a second call returns at once; it is only read and written inside the
     * synchronized close.
     */
    private var closed = false

    /**
     * 收一包 NTB。返回值：≥0 实收字节；超时返回 0；出错返回 -1。
     */
    override fun receive(buffer: ByteArray, timeoutMs: Int): Int {
        // Timing starts before the transfer because bulkTransfer gives a negative result for both
        // timeout and error, so elapsed time is the only way to tell them apart below.
        val startedAt = SystemClock.elapsedRealtime()
        val n = try {
            // The read never asks for more than the buffer holds: with receiveSize 16384 and an
            // 8192-byte buffer it requests 8192.
            connection.bulkTransfer(bulkIn, buffer, minOf(receiveSize, buffer.size), timeoutMs)
        } catch (e: RuntimeException) {
            // An exception from the transfer counts as an error (-1), never as a timeout.
            return -1
        }
        if (n >= 0) return n
        // With timeoutMs 1000, a negative result after 600 ms returns 0 and one after 10 ms
        // returns -1; with timeoutMs 0 or 1 the integer threshold is 0, so every negative result
        // counts as a timeout.
        val elapsed = SystemClock.elapsedRealtime() - startedAt
        // 超时和出错都返回负数，用耗时区分：等够半个超时才算超时
        return if (elapsed >= timeoutMs / 2) 0 else -1
    }

    /**
     * 整块发出，全部写出才算成功。
     */
    override fun send(buffer: ByteArray, length: Int, timeoutMs: Int): Boolean {
        return try {
            val n = connection.bulkTransfer(bulkOut, buffer, length, timeoutMs)
            // A partial write or a negative result both give false, and the caller does not learn
            // how many bytes went out.
            n == length
        } catch (e: RuntimeException) {
            false
        }
    }

    @Synchronized
    override fun close() {
        if (closed) return
        // The flag is set before releasing, so even if release throws, later calls still skip
        // everything.
        closed = true
        try {
            // The interfaces are released in the reverse of claim order, and a release exception
            // is swallowed so that connection.close still runs.
            connection.releaseInterface(dataInterface)
            connection.releaseInterface(controlInterface)
        } catch (e: RuntimeException) {
            // 忽略
        }
        connection.close()
    }

    companion object {
        private const val CONTROL_TIMEOUT_MS = 1000
        private const val NOTIFICATION_TIMEOUT_MS = 300
        private const val DEFAULT_ZLP_PACKET_SIZE = 512

        /** 抢占两个 NCM 接口、读参数、切换数据口，返回就绪的链路 */
        @Throws(IOException::class)
        fun open(
            usbManager: UsbManager,
            device: UsbDevice,
            sdkInt: Int,
            log: (String) -> Unit,
        ): NcmUsbLink {
            val inventory = UsbDescriber.describe(device)
            // If no suitable interfaces are found, this fails before the device is opened, so
            // there is nothing to clean up.
            val ncm = NcmInterfaces.select(inventory)
                ?: throw IOException("没找到 NCM 控制口或带批量端点的数据口")
            val control = device.getInterface(ncm.control.index)
            val dataActive = device.getInterface(ncm.dataActive.index)
            val dataIdle = ncm.dataIdle?.let { device.getInterface(it.index) }
            // 端点先从当前备用（活跃口）取好
            val bulkIn = dataActive.getEndpoint(ncm.bulkIn.index)
            val bulkOut = dataActive.getEndpoint(ncm.bulkOut.index)
            val notification = ncm.notification?.let { control.getEndpoint(it.index) }

            val connection = try {
                // A null from openDevice and an exception thrown by it both end in the same
                // IOException.
                usbManager.openDevice(device)
            } catch (e: RuntimeException) {
                null
            } ?: throw IOException("打开设备失败（没有授权或已拔出）")

            // From here on the connection is open, so every failure goes through closeQuietly;
            // IOExceptions are rethrown unchanged and RuntimeExceptions are wrapped.
            try {
                // The second claim is only tried if the first succeeds, but the cleanup releases
                // both interfaces either way.
                if (!connection.claimInterface(control, true) || !connection.claimInterface(dataActive, true)) {
                    throw IOException("抢占 NCM 接口失败")
                }
                // 读 NTB 参数：失败时为 null，后面用默认值
                val parameters = readNtbParameters(connection, control.id, log)

                // 数据口先切到备用 0，再按需压低手机的 NTB 上限
                if (dataIdle != null) {
                    // A failure to select alternate setting 0 is only logged and does not stop
                    // open.
                    if (!connection.setInterface(dataIdle)) {
                        log("数据口切到备用 0 失败，继续")
                    }
                }
                // The plan takes the phone's ntbInMaxSize, which is null when no parameters were
                // read, together with the SDK level, and yields the receive size plus an optional
                // input size to request.
                val plan = CdcNcm.receivePlan(parameters?.ntbInMaxSize, sdkInt)
                plan.setInputSize?.let { size ->
                    val encoded = CdcNcm.encodeNtbInputSize(size)
                    val n = connection.controlTransfer(
                        CdcNcm.REQUEST_TYPE_OUT, CdcNcm.SET_NTB_INPUT_SIZE, 0,
                        control.id, encoded, encoded.size, CONTROL_TIMEOUT_MS,
                    )
                    // The request counts as applied only when the whole encoded value was
                    // accepted; otherwise open continues and only logs it.
                    log(
                        if (n == encoded.size) "已把手机的 NTB 上限压到 $size 字节（系统单次传输上限）"
                        else "压低手机 NTB 上限失败（返回 $n），超过 $size 字节的块会被截断丢弃"
                    )
                }
                // 切到数据口的工作备用设置
                if (!connection.setInterface(dataActive)) {
                    // Unlike the alternate setting 0 step, failing to select the working setting
                    // aborts open.
                    throw IOException("数据口切到备用 ${dataActive.alternateSetting} 失败")
                }
                // 读掉一个可能待处理的通知包
                notification?.let {
                    // The result is ignored, so a timeout here just means no notification was
                    // pending.
                    connection.bulkTransfer(it, ByteArray(16), 16, NOTIFICATION_TIMEOUT_MS)
                }

                // 出向布局：手机给的对齐参数有效才用，否则用默认布局
                val outLayout = parameters
                    ?.takeIf { NtbOutLayout.isValid(it.outDivisor, it.outAlignment) }
                    ?.let { NtbOutLayout.of(it.outDivisor, it.outPayloadRemainder, it.outAlignment) }
                    ?: NtbOutLayout.DEFAULT
                // 出向打包上限：手机的 ntbOutMaxSize，限制在 16 位 NTB 的范围内
                val maxOutBlockLength = parameters?.ntbOutMaxSize?.coerceIn(2048L, Ntb16.MAX_BLOCK_LENGTH.toLong())?.toInt() ?: 2048
                // 补零长包判定用批量出口的最大包长
                val zlpPacketSize = bulkOut.maxPacketSize.takeIf { it > 0 } ?: DEFAULT_ZLP_PACKET_SIZE

                log(
                    "USB 网卡就绪：每次接收 ${plan.receiveSize} 字节，出向上限 $maxOutBlockLength 字节，$outLayout" +
                        "，端点包长 IN ${bulkIn.maxPacketSize} / OUT ${bulkOut.maxPacketSize}"
                )
                // The limits come from the code above: an ntbOutMaxSize of 1024 becomes 2048, one
                // above Ntb16.MAX_BLOCK_LENGTH becomes that maximum, and missing parameters give
                // 2048; a bulk-out maxPacketSize of 0 gives a zlpPacketSize of 512.
                return NcmUsbLink(
                    connection, control, dataActive, bulkIn, bulkOut,
                    receiveSize = plan.receiveSize, outLayout = outLayout,
                    maxOutBlockLength = maxOutBlockLength, zlpPacketSize = zlpPacketSize,
                    parameters = parameters,
                )
            } catch (e: IOException) {
                closeQuietly(connection, control, dataActive)
                throw e
            } catch (e: RuntimeException) {
                closeQuietly(connection, control, dataActive)
                // The cause is kept, and callers only need to catch IOException.
                throw IOException("打开 USB 网卡出错: ${e.javaClass.simpleName}", e)
            }
        }

        /**
         * 读 NTB 参数结构；读不到或太短时记日志并返回 null。
         */
        private fun readNtbParameters(
            connection: UsbDeviceConnection,
            controlId: Int,
            log: (String) -> Unit,
        ): NtbParameters? {
            val buffer = ByteArray(CdcNcm.NTB_PARAMETERS_LENGTH)
            val n = connection.controlTransfer(
                CdcNcm.REQUEST_TYPE_IN, CdcNcm.GET_NTB_PARAMETERS, 0,
                controlId, buffer, buffer.size, CONTROL_TIMEOUT_MS,
            )
            return try {
                // A failed transfer returns a negative n, which becomes 0 here; parse then rejects
                // it as too short, so failures and short replies both end in the null branch.
                NtbParameters.parse(buffer, maxOf(n, 0)).also { params ->
                    log(
                        "NTB 参数：格式 0x${params.formatsSupported.toString(16)}" +
                            "，入向上限 ${params.ntbInMaxSize}，出向上限 ${params.ntbOutMaxSize}" +
                            "，出向对齐 ${params.outDivisor}/${params.outPayloadRemainder}/${params.outAlignment}"
                    )
                    // This is only logged, and the link still frames everything as NTB16.
                    if (!params.supportsNtb16) log("手机说不支持 NTB16，照常按 NTB16 收发")
                }
            } catch (e: MalformedMessageException) {
                log("读 NTB 参数失败（返回 $n），用默认值")
                null
            }
        }

        /**
         * One failing release skips the remaining interfaces, but the connection is still closed.
         */
        private fun closeQuietly(connection: UsbDeviceConnection, vararg interfaces: UsbInterface) {
            try {
                interfaces.forEach { connection.releaseInterface(it) }
            } catch (e: RuntimeException) {
                // 忽略
            }
            connection.close()
        }
    }
}
