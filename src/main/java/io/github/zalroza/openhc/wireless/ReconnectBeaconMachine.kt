/*
 * Runs one reconnect beacon cycle as a phase machine. Each event method checks the current phase,
 * updates the shared flags (gattOpen, advertising, timerPending, reopening, publishes, sequence)
 * and returns Actions for the caller to carry out in list order. A normal run starts with
 * onListenerReady, then either OpenGatt followed by onGattReady or onGattFailed, or
 * StartAdvertising directly. That start resolves through onAdvertisingStarted or
 * onAdvertisingFailed, and scheduled timers come back through onTimer. The private helpers emit
 * Stop, Close or Cancel only when the matching flag is set, so stop() returns just the cleanup
 * still outstanding.
 */
package io.github.zalroza.openhc.wireless

/**
 * 手机重连 BLE beacon 放送周期的状态机。
 *
 * 状态迁移是纯函数 (不碰 Android): 每个事件返回调用方要执行的 [Action] 列表。
 * 时机不对的事件一律丢弃 (返回空列表), 不制造出两次广播同时在飞这类状态。
 */
class ReconnectBeaconMachine(
    private val config: Config,
    private val nextSequence: () -> Int,
) {

    /**
     * - [gatt] 为 true 时先开 GATT 通道再广播。
     * - [republishMillis] 放送中定时换新序号重发的间隔, 0 = 不重发。
     * - [retryMillis] 非永久失败后重试的间隔。
     */
    class Config(
        val gatt: Boolean,
        val republishMillis: Long,
        val retryMillis: Long = DEFAULT_RETRY_MILLIS,
    ) {
        init {
            // Zero republishMillis is allowed, but retryMillis must be positive: Config(false, 0)
            // passes, while Config(false, 0, 0) throws IllegalArgumentException.
            require(republishMillis >= 0 && retryMillis > 0) { "时间不能为负，重试间隔要大于 0" }
        }
    }

    sealed class Action {
        data object OpenGatt : Action()
        data object CloseGatt : Action()
        data class StartAdvertising(val sequence: Int) : Action()
        data object StopAdvertising : Action()
        data class StartTimer(val delayMillis: Long) : Action()
        data object CancelTimer : Action()
        data class Status(val status: BeaconStatus) : Action()
    }

    /** GATT 通道当前是否开着。 */
    var gattOpen: Boolean = false
        private set

    /** 是否有一次放送在飞 (STARTING 或 ADVERTISING)。 */
    var advertising: Boolean = false
        private set

    /** 这个周期广播成功启动的次数 (GATT 客户端连上后的重开不计)。 */
    private var publishes = 0

    /** 当前这次启动是不是 GATT 客户端连上后的重开。 */
    private var reopening = false

    /** 定时器是不是在走。取消过的定时器晚到时据此丢弃。 */
    var timerPending: Boolean = false
        private set

    /**
     * Only onListenerReady leaves IDLE, and every start of advertising passes through STARTING.
     */
    private var phase = Phase.IDLE
    private var sequence = NO_SEQUENCE

    /** 没有通道、广播或定时器需要跟系统侧收拾了。 */
    val isClean: Boolean get() = !gattOpen && !advertising && !timerPending

    /** 调用过 [stop]。 */
    val isStopped: Boolean get() = phase == Phase.STOPPED

    /** 本轮放送序号, -1 = 还没发过 START。 */
    val currentSequence: Int get() = sequence

    fun onListenerReady(): List<Action> {
        if (phase != Phase.IDLE) return emptyList()
        // Status(Starting) comes first in the list, so the caller reports it before it opens GATT
        // or advertises.
        val actions = mutableListOf<Action>(Action.Status(BeaconStatus.Starting))
        if (config.gatt) {
            phase = Phase.OPENING_GATT
            // The flag is set when the open is requested, so a stop() during OPENING_GATT still
            // emits CloseGatt.
            gattOpen = true
            actions += Action.OpenGatt
        } else {
            startAdvertising(newSequence = true, actions)
        }
        return actions
    }

    fun onGattReady(): List<Action> {
        if (phase != Phase.OPENING_GATT) return emptyList()
        val actions = mutableListOf<Action>()
        startAdvertising(newSequence = true, actions)
        return actions
    }

    /** 开 GATT 失败: 不带 GATT 通道直接广播。 */
    fun onGattFailed(): List<Action> {
        // A failure with no open request is ignored. If the phase has already moved on, the flag
        // is cleared without actions, so a later stop() will not emit CloseGatt.
        if (!gattOpen) return emptyList()
        gattOpen = false
        if (phase != Phase.OPENING_GATT) return emptyList()
        val actions = mutableListOf<Action>()
        startAdvertising(newSequence = true, actions)
        return actions
    }

    fun onAdvertisingStarted(): List<Action> {
        if (phase != Phase.STARTING) return emptyList() // 周期已经变了, 晚到的成功作废
        phase = Phase.ADVERTISING
        if (reopening) {
            // 重开不是新的一次发布, 不计数
            reopening = false
        } else {
            // Counts successful starts, but not reopens. Start, republish, then client connect
            // gives Advertising(1), Advertising(2), Advertising(2).
            publishes++
        }
        val actions = mutableListOf<Action>(Action.Status(BeaconStatus.Advertising(publishes)))
        // Schedules a republish only when republishMillis is above 0; with 0 the beacon stays up
        // until another event.
        if (config.republishMillis > 0) startTimer(config.republishMillis, actions)
        return actions
    }

    /**
     * 一次放送被系统拒绝。
     * [permanent] 由调用方判定: 永久失败则关通道进入 FAILED, 否则等 retryMillis 后重试。
     */
    fun onAdvertisingFailed(reason: String, permanent: Boolean): List<Action> {
        // Clearing advertising means a later stop() will not emit StopAdvertising for a start that
        // never took.
        if (phase != Phase.STARTING) return emptyList()
        advertising = false
        reopening = false
        val actions = mutableListOf<Action>()
        if (permanent) {
            phase = Phase.FAILED
            // CloseGatt is emitted only if the channel is still flagged open.
            closeGatt(actions)
            actions += Action.Status(BeaconStatus.Failed(reason))
        } else {
            phase = Phase.WAITING_RETRY
            startTimer(config.retryMillis, actions)
            actions += Action.Status(BeaconStatus.Retrying(reason, config.retryMillis))
        }
        return actions
    }

    fun onTimer(): List<Action> {
        if (!timerPending) return emptyList() // 定时器已被取消, 这是晚到的到达
        // The flag is cleared before dispatch; the branches below may then set it again through
        // onAdvertisingStarted or onAdvertisingFailed.
        timerPending = false
        val actions = mutableListOf<Action>()
        when (phase) {
            // republish 周期到了: 停住旧放送, 换新序号重发。
            Phase.ADVERTISING -> {
                // StopAdvertising and StartAdvertising come back in one list, stop first, so the
                // old broadcast ends before the new sequence goes out.
                stopAdvertising(actions)
                startAdvertising(newSequence = true, actions)
            }
            Phase.WAITING_RETRY -> startAdvertising(newSequence = true, actions)
            else -> Unit // timerPending 在 WAITING_RETRY/ADVERTISING 以外恒为 false, 走不到这里
        }
        return actions
    }

    /**
     * 立即换新序号重发, 只在放送中或等待重试时生效。
     */
    fun republishNow(): List<Action> {
        val actions = mutableListOf<Action>()
        when (phase) {
            Phase.ADVERTISING -> {
                // There is one timerPending flag. Without this cancel, the old republish timer
                // would still count as pending, and its arrival would restart the beacon early.
                cancelTimer(actions)
                stopAdvertising(actions)
                startAdvertising(newSequence = true, actions)
            }
            Phase.WAITING_RETRY -> {
                // 先取消重试定时器, 免得它再触发一次启动
                cancelTimer(actions)
                startAdvertising(newSequence = true, actions)
            }
            else -> Unit
        }
        return actions
    }

    /**
     * GATT 客户端连上: 停掉当前广播, 以原序号重开。
     */
    fun onGattClientConnected(): List<Action> {
        if (phase != Phase.ADVERTISING) return emptyList()
        val actions = mutableListOf<Action>()
        cancelTimer(actions)
        stopAdvertising(actions)
        // Marks the coming start so onAdvertisingStarted leaves publishes unchanged;
        // onAdvertisingFailed clears it if the start is rejected.
        reopening = true
        // 刻意不 closeGatt: GATT 通道保持开着
        startAdvertising(newSequence = false, actions)
        return actions
    }

    fun stop(): List<Action> {
        if (phase == Phase.STOPPED) return emptyList()
        // Stopping from IDLE emits no Status, because nothing was started. From other phases only
        // the cleanup actions whose flags are set are emitted.
        val fromIdle = phase == Phase.IDLE
        phase = Phase.STOPPED
        val actions = mutableListOf<Action>()
        cancelTimer(actions)
        stopAdvertising(actions)
        closeGatt(actions)
        if (!fromIdle) actions += Action.Status(BeaconStatus.Stopped)
        return actions
    }

    private fun startAdvertising(newSequence: Boolean, out: MutableList<Action>) {
        // 要求换新或还没取过序号时才向 nextSequence() 取新的
        if (newSequence || sequence == NO_SEQUENCE) sequence = nextSequence()
        phase = Phase.STARTING
        advertising = true
        out += Action.StartAdvertising(sequence = sequence)
    }

    private fun stopAdvertising(out: MutableList<Action>) {
        if (!advertising) return
        advertising = false
        out += Action.StopAdvertising
    }

    private fun closeGatt(out: MutableList<Action>) {
        if (!gattOpen) return
        gattOpen = false
        out += Action.CloseGatt
    }

    private fun startTimer(delayMillis: Long, out: MutableList<Action>) {
        // Only one timer is tracked, so callers cancel or consume the previous one before starting
        // another.
        timerPending = true
        out += Action.StartTimer(delayMillis)
    }

    private fun cancelTimer(out: MutableList<Action>) {
        if (!timerPending) return
        timerPending = false
        out += Action.CancelTimer
    }

    private enum class Phase { IDLE, OPENING_GATT, STARTING, ADVERTISING, WAITING_RETRY, FAILED, STOPPED }

    companion object {
        /** 非永久失败后的默认重试间隔。 */
        const val DEFAULT_RETRY_MILLIS = 30_000L

        /** 还没取过序号。 */
        private const val NO_SEQUENCE = -1
    }
}
