/*
 * Drives the device screens of the launched app against StubServer. Each test seeds an account and
 * devices through YiYuApi, launches the UI from AppTest, taps through it by its visible text, and
 * checks both what is shown and what StubServer then records. The app waits on delays between
 * polls, so the tests move the Robolectric main looper's clock forward instead of sleeping. The
 * one exception is the current-sample check, which is spaced by wall-clock time.
 */
package com.norvirix.yiyudevice

import android.os.Looper
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.norvirix.yiyudevice.data.YiYuApi
import com.norvirix.yiyudevice.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

class DeviceJobsTest : AppTest() {
    /** A signed-in account with [ids] in the first cells of its first pond. */
    private fun signedInWith(vararg ids: String) = runBlocking {
        YiYuApi.register("13800000001", null, "pw", "老王")
        val pond = YiYuApi.ponds().rows!!.first().pondId
        // forEachIndexed uses each id's position as its cell index. With two ids, the second lands
        // in cell 1, which the status test opens as 第2格.
        ids.forEachIndexed { cell, id -> YiYuApi.addDevice(id, pond, cell) }
    }

    /**
     * onNode needs exactly one node to match both the text and a click action, so a missing or
     * duplicated button fails the test here.
     */
    private fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).performClick()
    /**
     * Unlike onNode, this returns false instead of failing when nothing matches, so it works
     * inside assertFalse. The unmerged tree also finds text nested inside merged parents such as
     * rows.
     */
    private fun shown(text: String, substring: Boolean = false) = compose.onAllNodesWithText(text, substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /** Waits for [text] while the main looper's clock moves on, so the view model's delays fire. */
    private fun waitPolling(text: String) = compose.waitUntil(10_000) {
        // Each check advances 500 ms of looper time before it looks for the text. Polling delays
        // in the app therefore elapse in steps until the text appears or waitUntil's 10 000 ms
        // timeout ends the wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); shown(text)
    }


    @Test
    fun deviceDetailSwitchesOnConfirmationSetsAndClearsAliasAndDeletes() {
        signedInWith("12345678")
        launch()
        click("1号鱼塘")
        click("智能开关 (5678)")
        waitForText("设备开关")
        val switch = compose.onNode(isToggleable())

        // With confirmation withheld, the app shows the waiting text and keeps the switch off.
        // This shows the switch is never flipped before the device reports the change.
        StubServer.setNeverConfirms("12345678")
        switch.performClick()
        waitForText("等待设备确认…")
        // Three seconds of looper time pass with no confirmation. Both the UI and StubServer's
        // switchState still read off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(shown("等待设备确认…"))
        switch.assertIsOff()
        assertEquals(0, StubServer.device("12345678")!!.switchState)
        // Once confirmations are allowed again, the polls driven by waitPolling end with the
        // device reported connected and switchState 1.
        StubServer.setNeverConfirms("12345678", false)
        waitPolling("在线 · 已接通")
        switch.assertIsOn()
        assertEquals(1, StubServer.device("12345678")!!.switchState)
        switch.performClick()
        waitForText("等待设备确认…")
        waitPolling("在线 · 已断开")
        assertEquals(0, StubServer.device("12345678")!!.switchState)

        compose.onNodeWithContentDescription("设置别名").performClick()
        // "增氧机一号A" is five Han characters plus one ASCII letter, which breaks the limit stated in
        // the error. The save is refused, and the five-character "增氧机一号" typed next is accepted.
        compose.onNode(hasSetTextAction()).performTextReplacement("增氧机一号A")
        click("保存")
        waitForText("设备别名最多5个汉字或10个ASCII字符，且不能包含控制字符")
        click("知道了")
        compose.onNode(hasSetTextAction()).performTextReplacement("增氧机一号")
        click("保存")
        waitFor { StubServer.device("12345678")!!.alias == "增氧机一号" }
        waitForText("增氧机一号")
        compose.onNodeWithContentDescription("设置别名").performClick()
        // Saving an empty alias clears it: the detail shows 未设置 and StubServer holds null.
        compose.onNode(hasSetTextAction()).performTextReplacement("")
        click("保存")
        waitForText("未设置")
        assertNull(StubServer.device("12345678")!!.alias)

        compose.onNode(hasText("删除设备") and hasClickAction()).performScrollTo().performClick()
        click("删除")
        // Deleting only unbinds the device. The StubServer record stays (device(...)!! still
        // succeeds) with pondId null, and the freed cell shows 添加设备 again.
        waitFor { StubServer.device("12345678")!!.pondId == null }
        waitForText("添加设备")
        assertFalse(shown("智能开关 (5678)"))
    }

    @Test
    fun deviceStateFromTheDeviceShowsOnPondsPondAndDevice() {
        signedInWith("11110001", "11110002")
        // Device 0001 gets three current readings and device 0002 a power-lost fault, giving one
        // online and one alarmed device on the overview.
        StubServer.setCurrents("11110001", 1.2, 3.4, 5.6)
        StubServer.raiseFault("11110002", "power_lost")
        launch()
        waitForText("在线 1")
        waitForText("告警 1")
        waitForText("1 台告警")

        click("1号鱼塘")
        waitForText("本塘状态提醒 · 1 台设备")
        // Cell 2 holds 11110002, which the power-lost fault shows as offline and disconnected.
        compose.onNode(hasText("第2格") and hasClickAction()).performClick()
        waitForText("离线 · 已断开 · 断电告警")
        compose.onNodeWithContentDescription("返回").performClick()
        click("智能开关 (0001)")
        waitForText("在线 · 已断开")
        // All three currents are shown. The chart placeholder stays until more samples are kept.
        listOf("1.2 A", "3.4 A", "5.6 A", "采集中，稍后显示曲线").forEach { assertTrue(it, shown(it)) }
        StubServer.setCurrents("11110001", 8.0, 8.1, 8.2)
        // The app keeps one current sample per 2 s of wall-clock time (its polls are 15 s apart).
        Thread.sleep(2_100)
        // The 2.1 s real sleep lets the next poll's sample be kept. Once 8.0 A shows, the
        // placeholder is gone.
        waitPolling("8.0 A")
        assertFalse(shown("采集中，稍后显示曲线"))

        compose.onNodeWithContentDescription("返回").performClick()
        compose.onNodeWithContentDescription("返回").performClick()
        waitForText("在线 1")
        // With StubServer unreachable and the system clock eight hours on, the stored status is
        // labelled expired and counted as not online. A manual refresh after the server returns
        // restores both.
        StubServer.unreachable = true
        ShadowSystemClock.advanceBy(Duration.ofHours(8))
        waitPolling("设备状态已过期")
        waitForText("在线 0")
        StubServer.unreachable = false
        click("刷新状态")
        waitForText("在线 1")
        assertFalse(shown("设备状态已过期"))
    }

    @Test
    fun allDevicesSearchFilterAndOpenOneThenItsAlarmLog() {
        signedInWith("11110001", "11110002", "11110003")
        // The alias is set before launch, so device 0001 is listed as 增氧机 and not under its
        // default name.
        runBlocking { YiYuApi.setDeviceAlias("11110001", "增氧机") }
        StubServer.raiseFault("11110002", "power_lost")
        StubServer.raiseFault("11110003", "over_current")
        launch()
        click("全部设备")
        val names = listOf("增氧机", "智能开关 (0002)", "智能开关 (0003)")
        // Each of the three names must be shown exactly when it is in expected. The name doubles
        // as the assertion message, so a failure says which one.
        fun showsOnly(vararg expected: String) = names.forEach { assertEquals(it, it in expected, shown(it)) }
        waitForText("智能开关 (0003)")
        showsOnly(*names.toTypedArray())

        val search = compose.onNode(hasSetTextAction())
        // The search field is the only text field on the screen. It matches the alias text "增氧"
        // and the id digits "0002".
        search.performTextReplacement("增氧")
        compose.waitForIdle()
        showsOnly("增氧机")
        search.performTextReplacement("0002")
        compose.waitForIdle()
        showsOnly("智能开关 (0002)")
        search.performTextReplacement("")
        // The Role.Button matcher picks the filter tabs apart from other nodes with the same
        // words, such as status text.
        val tab = { text: String ->
            compose.onNode(hasText(text) and hasClickAction() and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button))
        }
        tab("在线").performClick()
        compose.waitForIdle()
        // The over-current fault leaves 0003 online, while power_lost takes 0002 offline. Both
        // faulted devices appear under 告警.
        showsOnly("增氧机", "智能开关 (0003)")
        tab("离线").performClick()
        compose.waitForIdle()
        showsOnly("智能开关 (0002)")
        tab("告警").performClick()
        compose.waitForIdle()
        showsOnly("智能开关 (0002)", "智能开关 (0003)")

        click("智能开关 (0002)")
        waitForText("11110002")
        click("告警日志")
        waitForText("设备电源中断")
        // Only the device's alerts: not another device's alert, nor its own non-alert entries.
        assertFalse(shown("电流峰值", substring = true) || shown("部署到", substring = true))
    }
}
