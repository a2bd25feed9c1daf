/*
 * Decides, for media keys arriving through two entry points and for synthesized commands, whether
 * to consume the event and which HiSight key actions to emit. Two pieces of state drive it:
 * pressed holds keys whose DOWN went out but whose UP has not, and recent holds the last few
 * (code, direction, time) stamps so the same event seen by both entry points is handled once. The
 * ready flag gates everything, and setting it false wipes both. onKey filters, gates,
 * deduplicates, then pairs DOWN and UP; onCommand emits a DOWN+UP pulse unless the key is held.
 */
package io.github.zalroza.openhc.platform.media

import io.github.zalroza.openhc.core.hisight.HiSightInput
import kotlin.collections.ArrayDeque

/**
 * 媒体键转发的判定核心：Android 键码 → HiSight 键序列。
 *
 * 纯逻辑、无 Android 依赖——两个入口（前台窗口的按键事件、MediaSession 的
 * onMediaButtonEvent）把各自识别出的事件喂进来，这里只管
 * "该不该发、发什么、双通时去重"。键码用字面值而非 KeyEvent.KEYCODE_*，
 * 所以这层不依赖 Android 类。
 *
 * 同一键只要其 DOWN 已被转发，UP 就跟进；模拟（[onCommand]）是合成一次
 * DOWN+UP 脉冲。
 */
class MediaKeyForwarder {
    /** 有没有能发键的连接。决定截下的键是发出去还是交还系统。 */
    var ready: Boolean = false
        set(value) {
            field = value
            // 会话断开：已按未抬只是本地状态，无 UP 也成立，清掉免得下次误判"正按着"。
            if (!value) {
                pressed.clear()
                // Dropping the stamps too means an event seen before the disconnect is no longer
                // treated as a duplicate afterwards.
                recent.clear()
            }
        }

    // 已转发了 DOWN、还没转发 UP 的键码。
    private val pressed = LinkedHashSet<Int>()

    // 最近处理过的 (键码, 方向, 时间戳)，用于两个入口间去重。
    private val recent = ArrayDeque<Triple<Int, Boolean, Long>>()

    enum class Source(val label: String) { WINDOW("前台窗口"), SESSION("媒体会话") }

    /**
     * 处理一次按键事件。
     */
    fun onKey(keyCode: Int, down: Boolean, repeatCount: Int, eventTime: Long): Result {
        // Non-media keys are rejected before the ready check, so they never enter recent or
        // pressed.
        if (keyCode !in KEY_CODES) return Result(handled = false, keys = emptyList(), note = "不是媒体键")
        if (!ready) return Result(handled = false, keys = emptyList(), note = "没有能发键的连接，交还系统")

        // 同一事件可能从两个入口各进来一次，按 (键码,方向,时间戳) 去重。
        val stamp = Triple(keyCode, down, eventTime)
        // A stamp matches only when key code, direction and eventTime are all equal; e.g. DOWN of
        // 87 at time 1000 from the window, then the same from the session, makes the second call
        // return handled with no keys.
        if (stamp in recent) {
            return Result(handled = true, keys = emptyList(), note = "同一事件已从另一个入口处理过")
        }
        recent.addLast(stamp)
        // Only the last 8 stamps are kept; the ninth addition evicts the oldest, so a duplicate
        // arriving after eight other events is processed again.
        while (recent.size > RECENT_EVENTS) recent.removeFirst()

        return if (down) {
            // 自动重复不转发。
            if (repeatCount > 0) return Result(handled = true, keys = emptyList(), note = "自动重复，不转")

            val keys = mutableListOf<HiSightInput.Key>()
            // 上一次的 DOWN 还没等到 UP 又来一次 DOWN：先补 UP 收尾再发这次 DOWN。
            if (keyCode in pressed) keys += key(HiSightInput.Key.Action.UP, keyCode)
            keys += key(HiSightInput.Key.Action.DOWN, keyCode)
            pressed += keyCode
            // E.g. two DOWNs of 85 with no UP between: the second yields [UP 85, DOWN 85] and 85
            // stays in pressed.
            Result(handled = true, keys = keys, note = if (keys.size == 2) "上一次没抬起，先补抬起" else "转发")
        } else {
            // remove returns false when no DOWN of this key was forwarded, e.g. the DOWN came
            // before ready turned true or ready was reset since.
            if (!pressed.remove(keyCode)) {
                // 没转过它的 DOWN，UP 单独发没意义。
                return Result(handled = false, keys = emptyList(), note = "没转过它的按下，交还系统")
            }
            Result(handled = true, keys = listOf(key(HiSightInput.Key.Action.UP, keyCode)), note = "转发")
        }
    }

    /** 模拟媒体键：一个瞬按 = 一次 DOWN + 一次 UP。正按着的键不再合成。 */
    fun onCommand(command: Command): Result {
        if (!ready) return Result(handled = false, keys = emptyList(), note = "没有能发键的连接")
        val keyCode = command.keyCode
        // A held key is not pulsed, yet the result still reports handled; a pulse never touches
        // pressed, so later onKey calls are unaffected.
        if (keyCode in pressed) return Result(handled = true, keys = emptyList(), note = "这个键正按着，不再合成")
        return Result(
            handled = true,
            keys = listOf(key(HiSightInput.Key.Action.DOWN, keyCode), key(HiSightInput.Key.Action.UP, keyCode)),
            note = "合成按下 + 抬起",
        )
    }

    /**
     * Every emitted key carries a fixed 0L third argument, whatever the source event's time.
     */
    private fun key(action: HiSightInput.Key.Action, keyCode: Int) =
        HiSightInput.Key(action, keyCode, 0L)

    /** 可合成的媒体键命令。 */
    enum class Command(val keyCode: Int) {
        // Each command maps to one forwarded key code; REWIND and FAST_FORWARD have no command, so
        // they go out only through onKey.
        PLAY(KEYCODE_MEDIA_PLAY),
        PAUSE(KEYCODE_MEDIA_PAUSE),
        PLAY_PAUSE(KEYCODE_MEDIA_PLAY_PAUSE),
        NEXT(KEYCODE_MEDIA_NEXT),
        PREVIOUS(KEYCODE_MEDIA_PREVIOUS),
        STOP(KEYCODE_MEDIA_STOP),
    }

    /**
     * 一次处理的结果。
     *
     * [handled] 为 true 表示本层接管（要截断事件、别再继续分发）；
     * false 表示交还系统。
     */
    class Result(val handled: Boolean, val keys: List<HiSightInput.Key>, val note: String)

    companion object {
        // 与 android.view.KeyEvent 同值。
        const val KEYCODE_MEDIA_PLAY_PAUSE = 85
        const val KEYCODE_MEDIA_STOP = 86
        const val KEYCODE_MEDIA_NEXT = 87
        const val KEYCODE_MEDIA_PREVIOUS = 88
        const val KEYCODE_MEDIA_REWIND = 89
        const val KEYCODE_MEDIA_FAST_FORWARD = 90
        const val KEYCODE_MEDIA_PLAY = 126
        const val KEYCODE_MEDIA_PAUSE = 127

        /** 要转发的媒体键。 */
        val KEY_CODES = setOf(
            KEYCODE_MEDIA_PLAY_PAUSE, KEYCODE_MEDIA_STOP, KEYCODE_MEDIA_NEXT,
            KEYCODE_MEDIA_PREVIOUS, KEYCODE_MEDIA_REWIND, KEYCODE_MEDIA_FAST_FORWARD,
            KEYCODE_MEDIA_PLAY, KEYCODE_MEDIA_PAUSE,
        )

        private const val RECENT_EVENTS = 8

        /**
         * Unknown codes get a generic label; the numeric code is always appended, e.g. 87 gives
         * the next-track label followed by (87).
         */
        fun label(keyCode: Int): String = when (keyCode) {
            KEYCODE_MEDIA_PLAY -> "播放"
            KEYCODE_MEDIA_PAUSE -> "暂停"
            KEYCODE_MEDIA_PLAY_PAUSE -> "播放暂停"
            KEYCODE_MEDIA_STOP -> "停止"
            KEYCODE_MEDIA_NEXT -> "下一首"
            KEYCODE_MEDIA_PREVIOUS -> "上一首"
            KEYCODE_MEDIA_REWIND -> "快退"
            KEYCODE_MEDIA_FAST_FORWARD -> "快进"
            else -> "键"
        } + "($keyCode)"
    }
}
