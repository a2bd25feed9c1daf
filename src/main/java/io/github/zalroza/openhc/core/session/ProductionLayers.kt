/*
 * Builds the concrete layer objects that a session uses, each from the shared ReceiverConfig.
 * Every factory method creates a fresh underlying session or receiver on each call and wraps it in
 * an anonymous adapter that forwards calls unchanged. The config's random source is passed to
 * every session, and the audio and mic listeners given to the constructor are passed to every
 * DMSDP session. The DMSDP and HiSight layers take a session key from the caller, and this class
 * does not check or store it.
 */
package io.github.zalroza.openhc.core.session

import io.github.zalroza.openhc.core.auth.AccessoryAuthenticatorFactory
import io.github.zalroza.openhc.core.auth.HiCarAuthSession
import io.github.zalroza.openhc.core.auth.KotlinAccessoryAuthenticator
import io.github.zalroza.openhc.core.dmsdp.DmsdpChannel
import io.github.zalroza.openhc.core.dmsdp.DmsdpSession
import io.github.zalroza.openhc.core.dmsdp.audio.AudioStreamListener
import io.github.zalroza.openhc.core.dmsdp.audio.CarAudioFocus
import io.github.zalroza.openhc.core.dmsdp.audio.MicStreamListener
import io.github.zalroza.openhc.core.hisight.AccessUnitSink
import io.github.zalroza.openhc.core.hisight.HiSightInput
import io.github.zalroza.openhc.core.hisight.HiSightReceiver
import io.github.zalroza.openhc.core.nearby.NearbySession

/**
 * 真实的组合层：把近场层、HiCar 认证层、DMSDP 会话与 HiSight 接收器按 [ReceiverConfig] 接好，
 * 各方法只是把调用转给对应的会话对象。
 */
class ProductionLayers(
    private val config: ReceiverConfig,
    private val audio: AudioStreamListener = AudioStreamListener.NONE,
    private val mic: MicStreamListener = MicStreamListener.NONE,
) : Layers {

    /**
     * Each call makes a new NearbySession without passing a link or initiator, so NearbySession's
     * defaults for those apply, unlike the Bluetooth variant in the wireless layers.
     */
    override fun nearby(): NearbyLayer = NearbyAdapter(
        NearbySession(
            host = config.identity.host,
            keys = config.identity.nearbyKeys,
            bluetoothAddress = config.bluetoothAddress,
            random = config.random,
        ),
    )

    override fun auth(): AuthLayer {
        // The factory only runs once the auth session supplies device info. Every authenticator it
        // builds shares this config's trust store and random source.
        val factory = AccessoryAuthenticatorFactory { info ->
            KotlinAccessoryAuthenticator(info, config.trustStore, config.random)
        }
        // authDeviceInfo is evaluated once per auth() call, so the lambda below returns that same
        // object however many times the session invokes it.
        val deviceInformation = config.authDeviceInfo()
        // The returned adapter exposes only feed and onConnectionClosed, so other members of
        // HiCarAuthSession stay out of reach of the layer's users.
        val session = HiCarAuthSession(config.authConfig(), factory, config.random) { deviceInformation }
        return object : AuthLayer {
            override fun feed(data: ByteArray, offset: Int, length: Int) =
                session.feed(data, offset, length)
            override fun onConnectionClosed() = session.onConnectionClosed()
        }
    }

    /**
     * The phone address and version are folded into the DMSDP config here, so each session gets a
     * config built for that phone rather than one shared value.
     */
    override fun dmsdp(sessionKey: ByteArray, phoneIp: String, phoneVersion: String?): DmsdpLayer {
        val session = DmsdpSession(
            config.dmsdpConfig(phoneIp = phoneIp, phoneVersion = phoneVersion),
            sessionKey,
            config.random,
            audio,
            mic,
        )
        return object : DmsdpLayer {
            override fun feed(channel: DmsdpChannel, data: ByteArray, offset: Int, length: Int, nowMillis: Long) =
                session.feed(channel, data, offset, length, nowMillis)
            override fun controlListenerReady(port: Int) = session.controlListenerReady(port)
            override fun onConnected(channel: DmsdpChannel, nowMillis: Long) = session.onConnected(channel, nowMillis)
            override fun onClosed(channel: DmsdpChannel, nowMillis: Long) = session.onClosed(channel, nowMillis)
            override fun onDatagram(data: ByteArray, offset: Int, length: Int, nowMillis: Long) =
                session.onDatagram(data, offset, length, nowMillis)
            override fun onTick(nowMillis: Long) = session.onTick(nowMillis)
            override fun close() = session.close()
            // This is a getter, so each read returns the session's current next tick time rather
            // than a value captured when the adapter was built.
            override val nextTickAtMillis get() = session.nextTickAtMillis
            override fun audioListenersReady(port: Int, nowMillis: Long) =
                session.audioListenersReady(port, nowMillis)
            override fun audioListenersFailed(reason: String) = session.audioListenersFailed(reason)
            override fun micListenerReady(port: Int) = session.micListenerReady(port)
            override fun micListenerFailed(reason: String) = session.micListenerFailed(reason)
            override fun sendMicAudio(data: ByteArray, offset: Int, length: Int, nowMillis: Long) =
                session.sendMicAudio(data, offset, length, nowMillis)
            override fun sendAudioFocus(change: CarAudioFocus) = session.sendAudioFocus(change)
        }
    }

    /**
     * The key, the HiSight config, the random source, the sink and the config's time zone go to a
     * new receiver for each call. Decoded video goes to the sink the caller supplies.
     */
    override fun hisight(sessionKey: ByteArray, sink: AccessUnitSink): HiSightLayer {
        val receiver = HiSightReceiver(
            sessionKey = sessionKey,
            config = config.hisightConfig(),
            random = config.random,
            videoSink = sink,
            timeZone = config.timeZone,
        )
        // Every HiSightLayer member forwards to the receiver of the same name, so lifecycle rules
        // such as calling start before feeding come from HiSightReceiver itself.
        return object : HiSightLayer {
            override fun start() = receiver.start()
            override fun feedControl(data: ByteArray, offset: Int, length: Int, wallClockMillis: Long) =
                receiver.feedControl(data, offset, length, wallClockMillis)

            override fun onControlClosed() = receiver.onControlClosed()
            override fun onVideoConnected() = receiver.onVideoConnected()

            override fun onRemoteControlConnected() = receiver.onRemoteControlConnected()

            override fun feedVideo(data: ByteArray, offset: Int, length: Int) =
                receiver.feedVideo(data, offset, length)
            override fun onVideoClosed() = receiver.onVideoClosed()
            override fun feedRemoteControl(data: ByteArray, offset: Int, length: Int) =
                receiver.feedRemoteControl(data, offset, length)

            override fun onRemoteControlClosed() = receiver.onRemoteControlClosed()
            override fun sendInput(input: HiSightInput) = receiver.sendInput(input)
            override fun shutdown() = receiver.shutdown()
        }
    }
}
