package io.github.zalroza.openhc.ui

import android.content.Intent
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import io.github.zalroza.openhc.MainActivity
import io.github.zalroza.openhc.OpenHcApp

/** Test side: the app as the launcher starts it, and its texts. */
internal object AppLaunch {
    val app: OpenHcApp get() = ApplicationProvider.getApplicationContext()

    fun start(): ActivityScenario<MainActivity> = ActivityScenario.launch(
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java),
    )

    fun text(id: Int, vararg args: Any): String = app.getString(id, *args)
}
