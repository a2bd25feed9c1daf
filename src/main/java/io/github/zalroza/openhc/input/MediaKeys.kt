/*
 * Routes steering-wheel and media keys to the single current phone connection. Keys come from the
 * projection window and, when one exists, from a media-button session. ready, gone and mediaFocus
 * post to the main looper, so target, session and forwarder state change only there. Each checks
 * the Target's retired flag, so a late callback from an ended connection never overwrites a newer
 * one. Keys pass through handle to the forwarder's mapping, then forward calls the target's send;
 * updateSession runs after each state change and keeps a session only while the target is
 * keys-ready and holds media focus.
 */
package io.github.zalroza.openhc.input

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import io.github.zalroza.openhc.core.hisight.HiSightInput
import io.github.zalroza.openhc.core.session.SessionAction
import io.github.zalroza.openhc.core.session.SessionOutput
import io.github.zalroza.openhc.platform.log.Log
import io.github.zalroza.openhc.platform.media.MediaKeyForwarder
import io.github.zalroza.openhc.platform.media.MediaKeySession

/**
 * 把投屏连接的手机当作方向盘/媒体键的接收端：投屏窗口和媒体按钮会话收到的键，
 * 经 MediaKeyForwarder 映射后转给当前目标。
 *
 *  - 映射由 MediaKeyForwarder 做，这里只管路由。
 *  - MediaSession 的存废以"按键已就绪 + 替手机拿着媒体焦点"为准；没有会话时
 *    只能靠窗口按键，也就只在投屏页前台时转键。
 *
 * 目标和会话只在主线程上改。
 */
object MediaKeys {

  private const val TAG = "OpenHC-Keys"
  private const val SESSION_TAG = "OpenHC"

  private val main = Handler(Looper.getMainLooper())
  private val forwarder = MediaKeyForwarder()

  /** 当前生效的连接；没连上时为 null。 */
  private var target: Target? = null
  private var session: MediaKeySession? = null
  private var appContext: Context? = null

  /**
   * 按键就绪：注册目标。还挂着的上一个连接按已结束处理并被覆盖。
   */
  fun ready(context: Context, target: Target) {
    // Falls back to the given context when applicationContext is null; the stored context is used
    // later when updateSession builds a session.
    val app = context.applicationContext ?: context
    main.post {
      if (target.retired) return@post   // 排队途中它自己已退场了
      appContext = app
      // Compared by identity, so calling ready again with the same Target is not treated as
      // displacing a previous connection.
      val displaced = this.target?.takeIf { it !== target }
      if (displaced != null) {
        Log.w(TAG, "上一个连接（${displaced.label}）没报结束，按已结束处理")
        forwarder.ready = false
      }
      this.target = target
      target.keysReady = true
      forwarder.ready = true
      Log.i(TAG, "按键已就绪（${target.label}）：方向盘、媒体键转给手机；替手机拿着媒体焦点：${yesNo(target.mediaFocus)}")
      updateSession("按键就绪")
    }
  }

  /** 连接退场：只有当前目标还是这个才清——新连接的 ready 可能已经先进来了。 */
  fun gone(target: Target) {
    main.post {
      // The flags are set even when this target is not current, so a ready for it still queued
      // behind this post returns early at its retired check.
      target.retired = true
      target.keysReady = false
      target.mediaFocus = false
      // A newer connection's ready may already have run; in that case the newer target and the
      // session are left untouched.
      if (this.target !== target) return@post
      this.target = null
      forwarder.ready = false
      Log.i(TAG, "按键停用（${target.label}）：连接结束，媒体键交还车机")
      updateSession("连接结束")
    }
  }

  /** 记下是否替手机拿着媒体焦点；是当前目标时顺带更新会话。 */
  fun mediaFocus(target: Target, held: Boolean) {
    main.post {
      // An unchanged value returns early, so repeated reports of the same focus state neither log
      // nor touch the session.
      if (target.retired || target.mediaFocus == held) return@post
      target.mediaFocus = held
      if (this.target === target) {
        Log.i(TAG, "替手机拿着媒体焦点：${yesNo(held)}（${target.label}）")
        updateSession(if (held) "拿到媒体焦点" else "媒体焦点放掉了")
      }
    }
  }

  /** 记下协商结果：是否声明了按键、手机是否选回了按键事件。 */
  fun negotiated(target: Target, declared: Boolean, keyInput: Boolean) {
    // Only logs the negotiation outcome; no routing state changes here.
    if (!declared) {
      Log.i(TAG, "（${target.label}）设置里关了方向盘切歌，这次没声明按键")
      return
    }
    if (keyInput) {
      Log.i(TAG, "（${target.label}）手机选回了按键事件，手机接受 PLAY 后开始转键")
      return
    }
    Log.w(TAG, "（${target.label}）手机没选回按键事件或没给回控端口：这次方向盘切歌不可用，投屏照常")
  }

  /**
   * 发出一个按键包，并按写出的字节数打一条成败日志。
   */
  fun sendNow(label: String, key: HiSightInput.Key, send: (HiSightInput) -> List<SessionOutput>): List<SessionOutput> {
    val what = (if (key.action == HiSightInput.Key.Action.DOWN) "按下" else "抬起") + " " +
      MediaKeyForwarder.label(key.keyCode)
    return try {
      val out = send(key)
      // Only Write actions count toward the byte total; e.g. two Writes of 8 and 4 bytes give 12,
      // while an output with no Write gives 0 and logs as not sent.
      val bytes = out.sumOf { (it as? SessionAction.Write)?.bytes?.size ?: 0 }
      if (bytes > 0) {
        Log.i(TAG, "（$label）回控连接写出按键包：$what，$bytes 字节")
      } else {
        Log.w(TAG, "（$label）$what 没发出：回控连接还没就绪或会话已结束")
      }
      out
    } catch (e: IllegalArgumentException) {
      Log.w(TAG, "（$label）$what 没发出：${e.message}")
      emptyList()
    } catch (e: IllegalStateException) {
      Log.w(TAG, "（$label）$what 没发出：${e.message}")
      emptyList()
    }
  }

  /** 投屏窗口收到的按键：只处理转发器认的键，其余不碰。 */
  fun onWindowKey(event: KeyEvent): Boolean {
    // Keys outside KEY_CODES return false and stay with the window's normal handling.
    if (event.keyCode !in MediaKeyForwarder.KEY_CODES) return false
    return handle(event, MediaKeyForwarder.Source.WINDOW)
  }

  /**
   * 窗口按键和媒体会话按键的共同落点：映射后转给目标，返回是否吃掉。
   */
  private fun handle(event: KeyEvent, source: MediaKeyForwarder.Source): Boolean {
    val down = when (event.action) {
      KeyEvent.ACTION_DOWN -> true
      KeyEvent.ACTION_UP -> false
      else -> return false
    }
    val result = forwarder.onKey(event.keyCode, down, event.repeatCount, event.eventTime)
    // 长按的重复事件不打日志。
    if (event.repeatCount == 0) {
      Log.i(TAG, "收到 ${MediaKeyForwarder.label(event.keyCode)} ${if (down) "按下" else "抬起"}，来自${source.label}：${result.note}${if (result.handled) "" else "（不吃掉）"}")
    }
    forward(result)
    return result.handled
  }

  private fun forward(result: MediaKeyForwarder.Result) {
    if (result.keys.isEmpty()) return
    // With no target, mapped keys are dropped, yet handle still returns the forwarder's handled
    // flag.
    val t = target ?: return
    for (key in result.keys) {
      Log.i(TAG, "发给手机（${t.label}）：${if (key.action == HiSightInput.Key.Action.DOWN) "按下" else "抬起"} ${MediaKeyForwarder.label(key.keyCode)}")
      // Keys are sent in the order of the result list, e.g. a down followed by an up.
      t.send(key)
    }
  }

  /**
   * 会话存废的唯一落点。目标就绪且拿着媒体焦点时要有会话；否则没有。
   */
  private fun updateSession(why: String) {
    val t = target
    // For example, a ready target without media focus gives want false, so an existing session is
    // closed.
    val want = t != null && t.keysReady && t.mediaFocus
    val current = session
    if (want && current == null) {
      // Before any ready there is no context, so no session is built; a later update tries again.
      val ctx = appContext ?: return
      val created = try {
        MediaKeySession(ctx, SESSION_TAG, SessionListener)
      } catch (e: RuntimeException) {
        Log.w(TAG, "建媒体按钮会话失败（${e.javaClass.simpleName}：${e.message}），只能在投屏页前台时转键")
        null   // Target.mediaFocus 保持不变，只是没有会话。
      }
      // Stays null after a failed creation, so the next updateSession that still wants a session
      // retries.
      session = created
      if (created != null) {
        Log.i(TAG, "建媒体按钮会话（$why）：不在前台时按方向盘也转给手机")
      }
    } else if (!want && current != null) {
      current.close()
      session = null
      Log.i(TAG, "关媒体按钮会话（$why）：不在前台时方向盘键交还车机")
    }
  }

  private fun yesNo(value: Boolean) = if (value) "是" else "否"

  /** 一次连接注册一个。已退场连接的延迟回调靠 [retired] 认出来。 */
  class Target(
    val label: String,
    val send: (HiSightInput.Key) -> Unit
  ) {
    /**
     * These flags are written only inside the main-thread posts above.
     */
    internal var keysReady = false
    internal var mediaFocus = false
    internal var retired = false
  }

  private object SessionListener : MediaKeySession.Listener {
    /**
     * Session keys share handle with window keys, so mapping and logging are identical for both.
     */
    override fun onMediaKey(event: KeyEvent): Boolean = handle(event, MediaKeyForwarder.Source.SESSION)

    override fun onCommand(command: MediaKeyForwarder.Command) {
      // Commands skip handle and go to the forwarder's command mapping; the result is then
      // forwarded the same way.
      val result = forwarder.onCommand(command)
      Log.i(TAG, "收到播放控制命令 ${MediaKeyForwarder.label(command.keyCode)}，来自媒体会话：${result.note}")
      forward(result)
    }
  }
}
