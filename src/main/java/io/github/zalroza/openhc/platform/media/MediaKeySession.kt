/*
 * Owns a MediaSession that is activated in the constructor with a permanent playing state and
 * media-button and transport-control flags, so the system can route those events here. Callbacks
 * run on the main looper: media-button intents are unpacked into KeyEvents and offered to the
 * listener first, while transport callbacks become forwarder commands. close deactivates and
 * releases once, and the closed flag then stops every callback from reaching the listener.
 */
package io.github.zalroza.openhc.platform.media

import android.content.Context
import android.content.Intent
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import java.io.Closeable

/**
 * 本 app 自己的 [MediaSession]：参与媒体按键路由，把收到的媒体键和
 * 传输控制命令交给 [Listener]。
 *
 * 创建即激活；[close] 时停用并释放。
 */
class MediaKeySession(
    context: Context,
    tag: String,
    private val listener: Listener,
) : Closeable {

    interface Listener {
        /** 收到媒体按键事件。返回 true 表示已接管；false 时交给默认处理。 */
        fun onMediaKey(event: KeyEvent): Boolean

        /** 收到传输控制命令（播放、暂停、上/下一首、停止）。 */
        fun onCommand(command: MediaKeyForwarder.Command)
    }

    /**
     * Falls back to the given context only when applicationContext is null.
     */
    private val session = MediaSession(context.applicationContext ?: context, tag)
    private var closed = false

    init {
        // Callbacks are delivered through a main-looper handler, so listener methods run on the
        // main thread.
        session.setCallback(Callback(), Handler(Looper.getMainLooper()))
        // 接收媒体按键与传输控制。
        @Suppress("DEPRECATION")
        session.setFlags(
            MediaSession.FLAG_HANDLES_MEDIA_BUTTONS or
                MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS,
        )
        // 常驻"播放中"的占位状态，位置未知，并声明支持的传输控制动作。
        session.setPlaybackState(
            PlaybackState.Builder()
                .setActions(Companion.ACTIONS)
                .setState(PlaybackState.STATE_PLAYING, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1f)
                .build()
        )
        session.isActive = true
    }

    override fun close() {
        // Repeat calls return early, so release runs once.
        if (closed) return
        closed = true
        session.isActive = false
        session.release()
    }

    private inner class Callback : MediaSession.Callback() {
        override fun onMediaButtonEvent(mediaButtonIntent: Intent): Boolean {
            // After close the event is declined outright, without calling the superclass.
            if (closed) return false
            // An intent with no key event goes straight to the default handling.
            val event = keyEventOf(mediaButtonIntent) ?: return super.onMediaButtonEvent(mediaButtonIntent)
            // If the listener declines, the superclass default runs; for play, pause and similar
            // keys that default can dispatch to onPlay, onPause and the others below, so a
            // declined key may still arrive as a command.
            return listener.onMediaKey(event) || super.onMediaButtonEvent(mediaButtonIntent)
        }

        override fun onPlay() = command(MediaKeyForwarder.Command.PLAY)
        override fun onPause() = command(MediaKeyForwarder.Command.PAUSE)
        override fun onSkipToNext() = command(MediaKeyForwarder.Command.NEXT)
        override fun onSkipToPrevious() = command(MediaKeyForwarder.Command.PREVIOUS)
        override fun onStop() = command(MediaKeyForwarder.Command.STOP)

        /** 关闭后不再转交命令。 */
        private fun command(command: MediaKeyForwarder.Command) {
            if (closed) return
            listener.onCommand(command)
        }
    }

    private companion object {
        // 播放、暂停、播放暂停、停止、上一首、下一首。
        const val ACTIONS =
            PlaybackState.ACTION_PLAY or
                PlaybackState.ACTION_PAUSE or
                PlaybackState.ACTION_PLAY_PAUSE or
                PlaybackState.ACTION_STOP or
                PlaybackState.ACTION_SKIP_TO_NEXT or
                PlaybackState.ACTION_SKIP_TO_PREVIOUS

        /**
         * Uses the typed getParcelableExtra from API 33 up and the deprecated untyped form below
         * it; both yield null when the extra is absent.
         */
        fun keyEventOf(intent: Intent): KeyEvent? =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT, KeyEvent::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT)
            }
    }
}
