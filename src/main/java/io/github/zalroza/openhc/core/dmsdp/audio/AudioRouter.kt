/*
 * Picks the control route a packet plays on. onFocus and onBus look for signs that the phone is
 * splitting audio and latch splitting on, returning a note only when something changed. route then
 * combines that state with the packet's bus and usage.
 */
package io.github.zalroza.openhc.core.dmsdp.audio

/**
 * 音频控制路由器。无焦点消息或无用途时默认媒体；看出分流后第 0 路单独放，
 * 具体放到哪个控制路由按焦点消息里的用途补齐。
 */
class AudioRouter(private val multiBus: Boolean = true) {

    var splitting = false
        private set
    var splitRoute = AudioRoute.NAVIGATION
        private set

    fun onFocus(message: PhoneAudioFocus): String? {
        if (!multiBus) return null
        val observations = mutableListOf<String>()
        // Either a split flag, or a POLICY action with multiPolicy, counts as a split; nothing
        // here ever turns splitting back off.
        val splitAdvertised = message.split ||
            (message.action == PhoneAudioFocus.Action.POLICY && message.multiPolicy)
        if (splitAdvertised && !splitting) {
            splitting = true
            val why = if (message.split) "收到分流焦点消息" else "策略消息带 multiPolicy"
            observations += "看出手机在分流（$why）：第 8 路放媒体，第 0 路单独放"
        }
        if (message.split && message.action == PhoneAudioFocus.Action.REQUEST) {
            // Only a split REQUEST can retarget the split bus, and MEDIA or the current splitRoute
            // is ignored, so no repeat note is added.
            message.route?.takeIf { it != AudioRoute.MEDIA && it != splitRoute }?.let { route ->
                splitRoute = route
                observations += "第 0 路之后放到${route.label}通道（分流焦点消息的用途 ${message.usage}）"
            }
        }
        return observations.takeIf { it.isNotEmpty() }?.joinToString("；")
    }

    fun onBus(bus: Int): String? {
        if (multiBus && bus == AudioBus.MUSIC && !splitting) {
            splitting = true
            return "收到第 8 路的包，看出手机在分流：第 8 路放媒体，第 0 路单独放"
        }
        return null
    }

    fun route(bus: Int, usage: Int = 0): AudioRoute {
        // Usage wins first: CALL and RINGTONE always, NAVIGATION and VOICE only with multiBus.
        // With splitting on, bus AudioBus.SPLIT and usage 0, ofUsage gives null, so splitRoute
        // (NAVIGATION by default) is returned.
        AudioRoute.ofUsage(usage)?.let {
            when (it) {
                AudioRoute.CALL, AudioRoute.RINGTONE -> return it
                AudioRoute.NAVIGATION, AudioRoute.VOICE -> if (multiBus) return it
                AudioRoute.MEDIA -> Unit
            }
        }
        return when {
            !multiBus || !splitting -> AudioRoute.MEDIA
            bus == AudioBus.SPLIT -> splitRoute
            else -> AudioRoute.MEDIA
        }
    }
}
