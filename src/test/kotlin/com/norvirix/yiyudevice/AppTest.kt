package com.norvirix.yiyudevice

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.norvirix.yiyudevice.stub.StubServer
import com.norvirix.yiyudevice.ui.AppViewModel
import kotlinx.coroutines.Dispatchers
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
 *
 * Screen effects (LaunchedEffect, rememberCoroutineScope) run on the main thread, as on a device;
 * the compose rule's default would resume them on the network thread after a request.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
@OptIn(ExperimentalTestApi::class)
abstract class AppTest {
    @get:Rule val compose = createEmptyComposeRule(Dispatchers.Main.immediate)
    lateinit var scenario: ActivityScenario<MainActivity>
    lateinit var model: AppViewModel

    @Before fun startServer() {
        System.setProperty("yiyu.api.baseUrl", StubServer.start())
        StubServer.reset()
    }

    @After fun closeApp() {
        if (::scenario.isInitialized) scenario.close()
    }

    /** Launches the app (with [intent], as a notification tap does) and waits until its bootstrap is done. */
    fun launch(intent: Intent? = null) {
        scenario = if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch(intent)
        scenario.onActivity { model = ViewModelProvider(it)[AppViewModel::class.java] }
        waitFor { !model.state.value.isBootstrapping }
    }

    /**
     * Waits until [condition] holds. compose.waitUntil does not run the main looper's queue, where
     * view-model work resumed from IO threads waits, so each check idles it first.
     */
    fun waitFor(condition: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /** Waits until [text] shows somewhere on the screen. */
    fun waitForText(text: String, substring: Boolean = false) {
        waitFor {
            compose.onAllNodesWithText(text, substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
        }
    }
}
