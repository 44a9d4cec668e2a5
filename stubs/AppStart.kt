/*
 * The app's start on this machine (the host's part only; it clicks nothing): starts the server
 * stand-in on a free loopback port, points the app at it through yiyu.api.baseUrl, lets Robolectric
 * create YiYuApplication and launch MainActivity as Android would, waits for the view model's
 * bootstrap and prints the text of the start screen's nodes.
 * Run: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.norvirix.yiyudevice.stub

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.norvirix.yiyudevice.MainActivity
import com.norvirix.yiyudevice.ui.AppViewModel
import kotlinx.coroutines.Dispatchers
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
@OptIn(ExperimentalTestApi::class)
class AppStart {
    @get:Rule val compose = createEmptyComposeRule(Dispatchers.Main.immediate)

    @Test
    fun start() {
        val baseUrl = StubServer.start()
        System.setProperty("yiyu.api.baseUrl", baseUrl)
        println("server stand-in: $baseUrl")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            lateinit var model: AppViewModel
            scenario.onActivity { model = ViewModelProvider(it)[AppViewModel::class.java] }
            compose.waitUntil(10_000) { compose.waitForIdle(); !model.state.value.isBootstrapping }
            compose.waitForIdle()
            println("start screen:")
            val lines = mutableListOf<String>()
            compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { collectTexts(it, lines) }
            lines.forEach { println("  $it") }
        }
    }

    /** Each node's text (or, without text, its description), in screen order; a repeat in a row once. */
    private fun collectTexts(node: SemanticsNode, lines: MutableList<String>) {
        val text = node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")
            ?: node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")
        if (!text.isNullOrBlank() && lines.lastOrNull() != text) lines += text
        node.children.forEach { collectTexts(it, lines) }
    }
}
