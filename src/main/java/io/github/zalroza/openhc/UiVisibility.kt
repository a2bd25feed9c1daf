/*
 * Counts started activities through lifecycle callbacks and notifies listeners only when the count
 * moves between zero and one. Listeners are kept in a copy-on-write list, so a listener may add or
 * remove listeners during a notification.
 */
package io.github.zalroza.openhc

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Whether any activity of the app is started; listeners hear the
 * transitions between visible and not visible.
 */
class UiVisibility : Application.ActivityLifecycleCallbacks {

    fun interface Listener { fun onUiVisibilityChanged(visible: Boolean) }

    private val listeners = CopyOnWriteArrayList<Listener>()

    /**
     * Activities between started and stopped. With two activities: A starts (1, notify true), B
     * starts (2), A stops (1), B stops (0, notify false).
     */
    private var started = 0

    val visible: Boolean get() = started > 0

    fun addListener(listener: Listener) { listeners.add(listener) }
    fun removeListener(listener: Listener) { listeners.remove(listener) }

    override fun onActivityStarted(activity: Activity) {
        started++
        if (started == 1) notify(true)
    }

    override fun onActivityStopped(activity: Activity) {
        // The positive check keeps the count from going below zero on a stop that has no matching
        // start.
        if (started > 0 && --started == 0) notify(false)
    }

    private fun notify(value: Boolean) {
        for (listener in listeners) listener.onUiVisibilityChanged(value)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
