/*
 * Checks the app shell around the tabs. This covers the update notice at start and on return from
 * the background, the sign-in prompts of the logs and call tabs, and back navigation between tabs.
 * It also covers data that changes while the app is stopped, the error dialog for a refused pond
 * add, and the test alarm notification. That notification's tap must open the logs for its event,
 * both in a running app and from a cold start.
 */
package com.norvirix.yiyudevice

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.norvirix.yiyudevice.data.YiYuApi
import com.norvirix.yiyudevice.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

class AppShellJobsTest : AppTest() {
    private val phone = "13800000001"

    /**
     * Does not wait for the node; where a dialog or screen must appear first, the caller waits
     * with waitForText beforehand.
     */
    private fun tap(text: String) = compose.onNode(hasText(text) and hasClickAction()).performClick()
    /**
     * Goes through waitFor, so the main looper runs between checks.
     */
    private fun gone(text: String) = waitFor { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    /**
     * Registers without an email, and the session stays open, so the setup calls after it run
     * signed in.
     */
    private fun signUp() = runBlocking { YiYuApi.register(phone, null, "pw", "老王") }

    @Test
    fun startShowsTheUpdateDialogAndTheSignedOutPromptsOpenTheAccountTab() {
        StubServer.setLatestVersion("1.7.0", notes = "修复告警推送")
        launch()
        waitForText("发现新版本")
        // The dialog names the installed version and shows the release notes on a second line.
        compose.onNodeWithText("当前版本 1.6.9，最新版本 1.7.0。\n修复告警推送").assertExists()
        tap("稍后")
        gone("发现新版本")
        // Each signed-out tab shows its prompt. Tapping the clickable 我 leaves the prompt for the
        // account tab, where 注册 shows.
        listOf("日志" to "登录后查看日志", "呼叫" to "登录后查看告警").forEach { (tab, prompt) ->
            compose.onAllNodesWithText(tab).onFirst().performClick()
            waitForText(prompt)
            tap("我")
            gone(prompt)
            compose.onNodeWithText("注册").assertExists()
        }
        // Tab switches do not pile up: back from a tab returns to the ponds tab.
        listOf("日志", "呼叫").forEach { compose.onAllNodesWithText(it).onFirst().performClick() }
        waitForText("登录后查看告警")
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitForText("添加鱼塘")
    }

    @Test
    fun afterABackgroundTripASharedFarmAndADevicesFaultShowWithoutRefresh() {
        // Another user's farm, renamed so it can be found later; the block returns its id.
        val shared = runBlocking {
            YiYuApi.register("13800000002", null, "pw", "邻居")
            val farm = YiYuApi.farms().rows!!.single().id
            YiYuApi.renameFarm(farm, "对面渔场")
            YiYuApi.logout()
            farm
        }
        signUp()
        runBlocking { YiYuApi.addDevice("11110001", YiYuApi.ponds().rows!!.first().pondId, 0) }
        launch()
        waitForText("1 台设备")

        // CREATED stops the activity, so the server changes below happen while the app is in the
        // background.
        scenario.moveToState(Lifecycle.State.CREATED)
        // Locked on StubServer because its request threads use the same maps; this user now shares
        // the farm.
        synchronized(StubServer) { StubServer.farms[shared]!!.shares.add(StubServer.user(phone)!!.id) }
        StubServer.raiseFault("11110001", "power_lost")
        StubServer.setLatestVersion("1.7.0")
        scenario.moveToState(Lifecycle.State.RESUMED)
        // The first start's check found the app's own version and showed nothing, so it ran again
        // on the return (a notice for 1.6.9 would have ended the checks and named 1.6.9 here).
        waitForText("当前版本 1.6.9，最新版本 1.7.0。", substring = true)
        tap("稍后")
        // The alarm count reflects the fault raised while the app was stopped.
        waitForText("1 台告警")
        // Opens the farm switcher by the current farm's name; the shared farm must be listed,
        // matched by substring because its label holds more than the name.
        tap("默认养殖场")
        waitForText("对面渔场", substring = true)
    }

    @Test
    fun aRefusedAddShowsInTheErrorDialogUntilDismissed() {
        signUp()
        // Seven more ponds, so the next add goes past the 12-pond limit and is refused.
        runBlocking { YiYuApi.farms().rows!!.single().id.let { farm -> repeat(7) { YiYuApi.createPond(farm) } } }
        launch()
        // Scrolls the list that holds the device section until the add button is composed.
        compose.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText("智能开关盒子"))).performScrollToNode(hasText("添加鱼塘"))
        tap("添加鱼塘")
        waitForText("操作失败")
        compose.onNodeWithText("最多只能有 12 个鱼塘").assertExists()
        tap("知道了")
        gone("操作失败")
    }

    @Test
    fun notificationTestPostsAnAlarmWhoseTapOpensTheLogsOnItsEventAlsoFromAColdStartAndClearRemovesIt() {
        signUp()
        // The test notification is about device 00000031; here it is this account's device.
        runBlocking { YiYuApi.addDevice("00000031", YiYuApi.ponds().rows!![2].pondId, 0) }
        StubServer.raiseFault("00000031", "over_current")
        launch()
        val manager = shadowOf(ApplicationProvider.getApplicationContext<Context>().getSystemService(NotificationManager::class.java))
        fun openTestScreen() {
            compose.onAllNodesWithText("我的").onFirst().performClick()
            tap("推送诊断")
            tap("通知测试")
        }
        openTestScreen()
        // With notifications off, the screen reports it and posts nothing.
        manager.setNotificationsEnabled(false)
        tap("模拟超流告警通知")
        waitForText("通知权限未开启，请在系统设置中允许通知")
        assertTrue(manager.allNotifications.isEmpty())

        manager.setNotificationsEnabled(true)
        tap("模拟超流告警通知")
        waitForText("已发送超流测试通知")
        // The tap intent carries the event, device and alarm type that the log screen opens on.
        val tapIntent = shadowOf(manager.allNotifications.single().contentIntent).savedIntent
        assertEquals(listOf("debug-event-1", "00000031", "over_current"),
            listOf("event_id", "device_id", "alarm_type").map(tapIntent::getStringExtra))
        // onNewIntent is called through reflection, as the system does for a tap while the
        // activity is running.
        scenario.onActivity { ReflectionHelpers.callInstanceMethod<Unit>(it, "onNewIntent", ClassParameter.from(Intent::class.java, tapIntent)) }
        waitForText("运行日志")
        // The logs open filtered to the device, with 全部 selected.
        compose.onNode(hasText("00000031") and isSelectable()).assertIsSelected()
        compose.onNode(hasText("全部") and isSelectable()).assertIsSelected()
        waitForText("超流告警")

        openTestScreen()
        tap("清除通知")
        waitForText("已清除通知")
        assertTrue(manager.allNotifications.isEmpty())

        // The same tap when it starts the app: handled once the start-up load has signed the user in.
        scenario.close()
        launch(tapIntent)
        waitForText("运行日志")
        compose.onNode(hasText("00000031") and isSelectable()).assertIsSelected()
    }
}
