package io.github.zalroza.openhc

import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun launch(): MainActivity {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(ApplicationProvider.getApplicationContext<OpenHcApp>(), MainActivity::class.java.name)
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        compose.waitForIdle()
        return controller.get()
    }

    @Test
    fun launcherStartShowsHomeWithStartEnabledWhenTheIdentityIsThere() {
        SampleIdentity.install(ApplicationProvider.getApplicationContext())
        val activity = launch()
        assertTrue(activity.application is OpenHcApp)
        assertEquals(Lifecycle.State.RESUMED, activity.lifecycle.currentState)
        compose.onNodeWithText("版本 0.3.0").assertExists()
        compose.onNodeWithText("开始无线连接").assertIsEnabled()
    }

    @Test
    fun withoutTheIdentityHomeShowsTheNoticeAndStartStaysOff() {
        launch()
        compose.onNodeWithText("没找到身份文件", substring = true).assertExists()
        compose.onNodeWithText("开始无线连接").assertIsNotEnabled()
    }
}
