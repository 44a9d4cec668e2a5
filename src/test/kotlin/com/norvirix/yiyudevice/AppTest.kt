package com.norvirix.yiyudevice

import android.os.Looper
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.DefaultTaskExecutor
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.norvirix.yiyudevice.stub.StubServer
import com.norvirix.yiyudevice.ui.AppViewModel
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Base of the job tests: the server stand-in runs in-process, the app is pointed at it and
 * MainActivity is launched by Robolectric as Android would.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
abstract class AppTest {
    @get:Rule val compose = createEmptyComposeRule()
    lateinit var scenario: ActivityScenario<MainActivity>
    lateinit var model: AppViewModel

    @Before fun startServer() {
        System.setProperty("yiyu.api.baseUrl", StubServer.start())
        StubServer.reset()
        // The compose test runs screen coroutines (rememberCoroutineScope) on an unconfined dispatcher: after a call
        // they go on on the IO thread that ended it, where the app is back on the main thread (e.g. to pop the screen).
        ArchTaskExecutor.getInstance().setDelegate(object : DefaultTaskExecutor() { override fun isMainThread() = true })
    }

    @After fun closeApp() {
        if (::scenario.isInitialized) scenario.close()
        ArchTaskExecutor.getInstance().setDelegate(null)
    }

    /** Launches the app and waits until its bootstrap is done. */
    fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity { model = ViewModelProvider(it)[AppViewModel::class.java] }
        // waitUntil alone does not run the main looper, where the view model's coroutines resume.
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); !model.state.value.isBootstrapping }
    }

    /** Waits until [text] shows somewhere on the screen. */
    fun waitForText(text: String, substring: Boolean = false) {
        compose.waitUntil(10_000) {
            compose.onAllNodesWithText(text, substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
        }
    }
}
