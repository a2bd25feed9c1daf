package io.github.zalroza.openhc.wireless

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import io.github.zalroza.openhc.platform.bluetooth.BluetoothStatus
import io.github.zalroza.openhc.platform.log.Log
import java.lang.ref.WeakReference

/**
 * Pairing's half of the adapter-name bookkeeping: the original adapter name saved before pairing
 * renames it, and putting it back afterwards.
 */
object LePairingNames {

  private const val TAG = "OpenHC-LePair"
  private const val FILE = "openhc-le-pairing"
  private const val KEY_ORIGINAL = "original_name"

  /** The active pairing session, held weakly. */
  @Volatile private var activeRef: WeakReference<LePairingSession>? = null

  /**
   * Once no one else holds the session, this reads as null and restoring is no longer blocked.
   */
  var active: LePairingSession?
    get() = activeRef?.get()
    set(value) {
      // Assigning null clears the reference instead of wrapping null.
      activeRef = value?.let { WeakReference(it) }
    }

  // --- persisted original name ---------------------------------------------------------------

  /**
   * The adapter name to restore, or null if none (or an empty one) is saved.
   */
  fun saved(context: Context): String? =
    prefs(context).getString(KEY_ORIGINAL, null)?.takeIf { it.isNotEmpty() }

  /** Remember [name] before touching it. false means it could not be stored. */
  fun save(context: Context, name: String): Boolean =
    prefs(context).edit().putString(KEY_ORIGINAL, name).commit()

  /**
   * Unlike save, which commits synchronously to report failure, this edit applies asynchronously.
   */
  fun forget(context: Context) {
    prefs(context).edit { remove(KEY_ORIGINAL) }
  }

  // --- adapter name --------------------------------------------------------------------------

  /**
   * The adapter's current name, or null if it cannot be read.
   */
  @SuppressLint("MissingPermission")
  fun readName(adapter: BluetoothAdapter): String? =
    try {
      adapter.name
    } catch (_: RuntimeException) {
      null
    }

  /** true only when the adapter accepted the name. */
  @SuppressLint("MissingPermission")
  fun setName(adapter: BluetoothAdapter, name: String): Boolean =
    try {
      adapter.setName(name)
    } catch (e: RuntimeException) {
      Log.w(TAG, "改不了车机蓝牙名称：${e.javaClass.simpleName}：${e.message}")
      false
    }

  // --- restore -------------------------------------------------------------------------------

  /**
   * Put the adapter name back if pairing left one behind. Does nothing while a pairing session is
   * active or when no name is saved.
   *
   * @return true when there is nothing left to undo (restored now, or there was nothing to start).
   */
  fun restoreIfNeeded(context: Context, why: String): Boolean {
    // A pairing in progress owns the name; ours may still be needed.
    if (active != null) return false

    // No saved name means nothing to undo, which counts as success.
    val saved = saved(context) ?: return true
    val adapter = BluetoothStatus.adapter(context)
    val btOn = BluetoothStatus.state(adapter) == BluetoothStatus.State.ON
    // Null when there is no adapter or the name cannot be read; restorePlan decides what that
    // means.
    val current = adapter?.let { readName(it) }

    return when (val plan = LePairingRules.restorePlan(saved, current, btOn)) {
      LePairingRules.RestorePlan.Nothing -> true
      LePairingRules.RestorePlan.Forget -> {
        Log.i(TAG, "$why：车机蓝牙名称已不是临时名称，不用改回，删掉记录")
        forget(context)
        true
      }
      is LePairingRules.RestorePlan.Rename -> {
        // The record is forgotten only after the adapter accepts the name, so a refusal keeps it
        // for the next try.
        if (adapter != null && setName(adapter, plan.name)) {
          Log.i(TAG, "$why：车机蓝牙名称已改回原来的")
          forget(context)
          true
        } else {
          Log.w(TAG, "$why：车机蓝牙名称没能改回去，蓝牙重新打开或下次启动时再试")
          restoreWhenBluetoothOn(context)
          false
        }
      }
      LePairingRules.RestorePlan.Later -> {
        Log.i(TAG, "$why：现在改不回车机蓝牙名称（蓝牙关着或读不到名称），之后再试")
        restoreWhenBluetoothOn(context)
        false
      }
    }
  }

  /**
   * Read and written under this object's monitor, both here and inside the receiver.
   */
  private var waitingForBluetooth = false

  /**
   * Retry the restore the next time Bluetooth turns on. Only one such receiver is registered at a
   * time.
   *
   * Best-effort: the receiver lives only as long as this process; the saved name stays on disk for
   * the next launch.
   */
  @Synchronized
  private fun restoreWhenBluetoothOn(context: Context) {
    // Stops receivers from stacking up when several restores fail before Bluetooth comes on.
    if (waitingForBluetooth) return
    // Registering on the application context keeps the receiver independent of the caller's
    // lifetime.
    val app: Context = context.applicationContext ?: context
    val receiver = object : BroadcastReceiver() {
      override fun onReceive(c: Context?, intent: Intent?) {
        // A missing extra reads as ERROR, which is not STATE_ON, so the broadcast is ignored.
        val state = intent?.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) ?: return
        if (state != BluetoothAdapter.STATE_ON) return
        // Once nothing is left to restore, stop listening.
        if (restoreIfNeeded(app, "蓝牙打开了") || saved(app) == null) {
          synchronized(LePairingNames) { waitingForBluetooth = false }
          try {
            app.unregisterReceiver(this)
          } catch (_: IllegalArgumentException) {
            // already gone
          }
        }
      }
    }
    try {
      ContextCompat.registerReceiver(
        app,
        receiver,
        IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED),
        ContextCompat.RECEIVER_EXPORTED,
      )
      // Set only after registration succeeds, so a failed registration lets a later call try
      // again.
      waitingForBluetooth = true
    } catch (e: RuntimeException) {
      Log.w(TAG, "注册不了蓝牙开关的广播：${e.message}")
    }
  }

  private fun prefs(context: Context): SharedPreferences =
    context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
}
