/*
 * Runs a BLE GATT peripheral that publishes one primary service holding a single read-only
 * characteristic that needs an encrypted link, advertises that service and reports progress
 * through Events. Control goes from open() through openGattServer and addService; the
 * onServiceAdded callback starts advertising, and advertiseCallback reports onAdvertising. All
 * mutable fields are guarded by lock, while platform calls and Events callbacks run outside it.
 * open() may be called once, close() at any time from any thread, and races between them are
 * settled through closed and advertiseState. A failure closes everything and is reported only if
 * the peripheral was not already closed.
 */
package io.github.zalroza.openhc.platform.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.content.Context
import android.os.ParcelUuid
import java.util.UUID

class LePairingPeripheral(
    context: Context,
    private val adapter: BluetoothAdapter,
    private val events: Events,
    private val log: (String) -> Unit,
) {

    /**
     * Uses the application context where one exists, falling back to the given context when it is
     * null.
     */
    private val app = context.applicationContext ?: context
    private val lock = Any()

    /**
     * started allows a single open(); closed is set once by close() and turns late GATT callbacks
     * into no-ops.
     */
    private var started = false
    private var closed = false
    private var server: BluetoothGattServer? = null
    private var advertiser: BluetoothLeAdvertiser? = null
    /**
     * STARTING lasts until the asynchronous start result arrives; close() during STARTING turns it
     * into STOP_PENDING, and STOPPED marks a stopped or failed start.
     */
    private var advertiseState = AdvertiseState.NONE

    /**
     * Methods are never invoked while lock is held, and they may arrive on Bluetooth callback
     * threads as well as on the thread calling open().
     */
    interface Events {

        fun onAdvertising()

        fun onClientConnection(address: String, connected: Boolean)

        /**
         * Called after a successful read of LEVEL_UUID, whose permission requires an encrypted
         * link.
         */
        fun onEncryptedRead(address: String)

        fun onFailed(failure: Failure)
    }

    enum class Stage {
        GATT,
        ADVERTISING,
    }

    enum class Reason {

        UNSUPPORTED,

        TOO_MANY_ADVERTISERS,

        DATA_TOO_LARGE,

        PERMISSION,

        OTHER,
    }

    class Failure(val stage: Stage, val reason: Reason, val detail: String) {
        override fun toString(): String = "$stage/$reason：$detail"
    }

    private enum class AdvertiseState { NONE, STARTING, STOP_PENDING, STARTED, STOPPED }

    /**
     * Success continues asynchronously in onServiceAdded; each failure path calls fail(), which
     * closes the peripheral and reports the failure.
     */
    fun open() {
        synchronized(lock) {
            check(!started) { "open 只能调用一次" }
            started = true
        }

        val manager = app.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        if (manager == null) {
            fail(Stage.GATT, Reason.UNSUPPORTED, "没有蓝牙服务")
            return
        }
        val opened = try {
            manager.openGattServer(app, gattCallback)
        } catch (e: SecurityException) {
            fail(Stage.GATT, Reason.PERMISSION, "没有蓝牙权限：${describe(e)}")
            return
        } catch (e: RuntimeException) {
            fail(Stage.GATT, Reason.OTHER, "开不了 GATT 服务端：${describe(e)}")
            return
        }
        if (opened == null) {
            fail(Stage.GATT, Reason.OTHER, "系统没有给 GATT 服务端（蓝牙没开？）")
            return
        }

        // The server is stored only if close() has not run meanwhile; otherwise close() found no
        // server to release, so this method must close it itself.
        val raceClosed = synchronized(lock) {
            if (closed) {
                true
            } else {
                server = opened
                false
            }
        }
        if (raceClosed) {
            // close() ran while the server was being opened.
            closeServer(opened)
            return
        }

        // addService only queues the service, so a true result still waits for onServiceAdded to
        // confirm it.
        val added = try {
            opened.addService(buildService())
        } catch (e: RuntimeException) {
            log("LE 配对：加服务出错：${describe(e)}")
            false
        }
        if (!added) fail(Stage.GATT, Reason.OTHER, "加服务失败")
    }

    /**
     * Idempotent; decides under the lock what to release, then makes platform calls outside it. A
     * STARTED advertisement is stopped now, while a STARTING one becomes STOP_PENDING so
     * onStartSuccess stops it when the result arrives.
     */
    fun close() {
        var stopAdvertising = false
        var server: BluetoothGattServer? = null
        synchronized(lock) {
            if (closed) return
            closed = true

            stopAdvertising = when (advertiseState) {
                AdvertiseState.STARTED -> true
                AdvertiseState.STARTING -> {
                    advertiseState = AdvertiseState.STOP_PENDING
                    false
                }

                else -> false
            }
            if (stopAdvertising) advertiseState = AdvertiseState.STOPPED
            // Taking the server and nulling the field lets only this call close it; respond() then
            // sees null and skips sending.
            server = this.server
            this.server = null
        }
        if (stopAdvertising) stopAdvertising()
        server?.let(::closeServer)
    }

    /**
     * The characteristic's read permission makes the stack require an encrypted link before a
     * client read is delivered to onCharacteristicReadRequest.
     */
    private fun buildService(): BluetoothGattService {
        val service = BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(
            BluetoothGattCharacteristic(
                LEVEL_UUID,

                BluetoothGattCharacteristic.PROPERTY_READ,

                BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED,
            ),
        )
        return service
    }

    /**
     * Runs from onServiceAdded. It records STARTING under the lock unless already closed, then
     * starts a connectable advertisement carrying the device name and SERVICE_UUID; the outcome
     * arrives in advertiseCallback.
     */
    private fun startAdvertising() {

        val advertiser = try {
            adapter.bluetoothLeAdvertiser
        } catch (e: RuntimeException) {
            null
        }
        if (advertiser == null) {
            fail(Stage.ADVERTISING, Reason.UNSUPPORTED, "系统没有提供广播接口（蓝牙没开，或车机不支持 BLE 广播）")
            return
        }
        synchronized(lock) {
            if (closed) return
            this.advertiser = advertiser
            advertiseState = AdvertiseState.STARTING
        }

        // A timeout of 0 keeps advertising until it is stopped.
        val settings = AdvertiseSettings.Builder()

            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)

            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)

            .setConnectable(true)

            .setTimeout(0)
            .build()

        val data = AdvertiseData.Builder()

            .setIncludeDeviceName(true)

            .setIncludeTxPowerLevel(false)

            .addServiceUuid(ParcelUuid(SERVICE_UUID))
            .build()
        // Synchronous exceptions go through advertiseFailed, so they follow the same state rules
        // as onStartFailure.
        try {
            advertiser.startAdvertising(settings, data, advertiseCallback)
        } catch (e: SecurityException) {
            advertiseFailed(Reason.PERMISSION, "没有广播权限（安卓 12 起要「附近的设备」权限）：${describe(e)}")
        } catch (e: RuntimeException) {
            advertiseFailed(Reason.OTHER, "开不了广播：${describe(e)}")
        }
    }

    /**
     * Only a start that is still wanted is reported: STARTING becomes STOPPED and reports,
     * STOP_PENDING becomes STOPPED silently because close() already ran, and any other state, such
     * as a late failure after STARTED, is ignored.
     */
    private fun advertiseFailed(reason: Reason, detail: String) {
        val wasStarting = synchronized(lock) {
            val starting = advertiseState == AdvertiseState.STARTING
            if (starting || advertiseState == AdvertiseState.STOP_PENDING) {
                advertiseState = AdvertiseState.STOPPED
            }
            starting
        }
        if (wasStarting) fail(Stage.ADVERTISING, reason, detail)
    }

    /**
     * Passes the same advertiseCallback used to start, which is how the platform identifies the
     * advertisement; errors are ignored because this runs only while shutting down.
     */
    private fun stopAdvertising() {
        val advertiser: BluetoothLeAdvertiser
        synchronized(lock) {
            advertiser = this.advertiser ?: return
        }
        try {
            advertiser.stopAdvertising(advertiseCallback)
        } catch (_: RuntimeException) {
        }
    }

    private val advertiseCallback = object : AdvertiseCallback() {
        // STARTING becomes STARTED and is reported; STOP_PENDING means close() came first, so the
        // advertisement that has just started is stopped here.
        override fun onStartSuccess(settingsInEffect: AdvertiseSettings?) {
            val state = synchronized(lock) {
                val now = advertiseState
                if (now == AdvertiseState.STARTING) advertiseState = AdvertiseState.STARTED
                if (now == AdvertiseState.STOP_PENDING) advertiseState = AdvertiseState.STOPPED
                now
            }
            when (state) {
                AdvertiseState.STARTING -> {
                    log("LE 配对：广播已开始")
                    events.onAdvertising()
                }

                AdvertiseState.STOP_PENDING -> stopAdvertising()

                else -> Unit
            }
        }

        override fun onStartFailure(errorCode: Int) {
            advertiseFailed(reasonOf(errorCode), describe(errorCode))
        }
    }

    private val gattCallback = object : BluetoothGattServerCallback() {

        // Advertising begins only after the service is confirmed, so the advertised UUID is
        // already being served.
        override fun onServiceAdded(status: Int, service: BluetoothGattService?) {
            if (isClosed()) return
            if (status == BluetoothGatt.GATT_SUCCESS) {
                log("LE 配对：服务已加上")
                startAdvertising()
            } else {
                fail(Stage.GATT, Reason.OTHER, "加服务失败（状态 $status）")
            }
        }

        // Any newState other than STATE_CONNECTED is reported as disconnected, and the address is
        // empty when it cannot be read.
        override fun onConnectionStateChange(device: BluetoothDevice?, status: Int, newState: Int) {
            if (isClosed()) return
            events.onClientConnection(
                addressOf(device),
                newState == BluetoothProfile.STATE_CONNECTED,
            )
        }

        // Answers each read: offset 0 returns the one byte LEVEL_VALUE, offset 1 an empty array,
        // and other offsets, negative ones included, GATT_INVALID_OFFSET. Any other characteristic
        // gets GATT_READ_NOT_PERMITTED.
        override fun onCharacteristicReadRequest(
            device: BluetoothDevice?,
            requestId: Int,
            offset: Int,
            characteristic: BluetoothGattCharacteristic?,
        ) {
            // A read from a null device cannot be answered, so the request is dropped.
            device ?: return
            if (isClosed()) return

            val (status, value) = when {
                characteristic?.uuid != LEVEL_UUID ->
                    // Only the level characteristic is readable.
                    BluetoothGatt.GATT_READ_NOT_PERMITTED to null

                offset == 0 ->
                    BluetoothGatt.GATT_SUCCESS to byteArrayOf(LEVEL_VALUE)

                offset == 1 ->
                    // Offset at the end of the one-byte value.
                    BluetoothGatt.GATT_SUCCESS to ByteArray(0)

                else ->
                    BluetoothGatt.GATT_INVALID_OFFSET to null
            }
            respond(device, requestId, status, offset, value)

            // Runs after the response is sent, for both successful offsets.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                events.onEncryptedRead(addressOf(device))
            }
        }
    }

    /**
     * A null server means close() has already taken it, so no response is sent.
     */
    private fun respond(
        device: BluetoothDevice,
        requestId: Int,
        status: Int,
        offset: Int,
        value: ByteArray?,
    ) {
        val server = synchronized(lock) { server }
        try {

            if (server != null && !server.sendResponse(device, requestId, status, offset, value)) {
                log("LE 配对：回应读请求失败")
            }
        } catch (e: RuntimeException) {
            log("LE 配对：回应读请求出错：${describe(e)}")
        }
    }

    /**
     * closed is read before close() runs, so a failure that arrives after closing is only logged;
     * otherwise onFailed fires after the platform objects are released.
     */
    private fun fail(stage: Stage, reason: Reason, detail: String) {
        val failure = Failure(stage, reason, detail)
        val wasClosed = isClosed()
        log("LE 配对：$failure")
        close()

        if (!wasClosed) events.onFailed(failure)
    }

    private fun isClosed(): Boolean = synchronized(lock) { closed }

    companion object {

        /**
         * The single byte returned for reads at offset 0.
         */
        private const val LEVEL_VALUE: Byte = 100

        val SERVICE_UUID: UUID = UUID.fromString("0000180F-0000-1000-8000-00805F9B34FB")

        val LEVEL_UUID: UUID = UUID.fromString("00002A19-0000-1000-8000-00805F9B34FB")

        /**
         * Each step is guarded separately, so an exception from clearServices still lets close
         * run.
         */
        private fun closeServer(server: BluetoothGattServer) {
            try {
                server.clearServices()
            } catch (_: RuntimeException) {
            }
            try {
                server.close()
            } catch (_: RuntimeException) {
            }
        }

        /**
         * Gives an empty string for a null device or when reading the address throws,
         * SecurityException included.
         */
        private fun addressOf(device: BluetoothDevice?): String = try {
            device?.address.orEmpty()
        } catch (e: RuntimeException) {
            ""
        }

        /**
         * Codes without a matching Reason, such as ADVERTISE_FAILED_ALREADY_STARTED or
         * ADVERTISE_FAILED_INTERNAL_ERROR, map to OTHER.
         */
        private fun reasonOf(errorCode: Int): Reason = when (errorCode) {
            AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS -> Reason.TOO_MANY_ADVERTISERS
            AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE -> Reason.DATA_TOO_LARGE
            AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED -> Reason.UNSUPPORTED
            else -> Reason.OTHER
        }

        private fun describe(errorCode: Int): String = when (errorCode) {
            AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS ->
                "系统的广播实例用完了"
            AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED -> "已经在广播"
            AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE -> "广播数据太长"
            AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED -> "车机不支持 BLE 广播"
            AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR -> "系统蓝牙内部错误"
            else -> "错误码 $errorCode"
        }

        /**
         * Yields the class's simple name followed by a full-width colon and the message, or only
         * the simple name when the message is null.
         */
        private fun describe(e: Throwable): String = "${e.javaClass.simpleName}${e.message?.let { "：$it" } ?: ""}"
    }
}
