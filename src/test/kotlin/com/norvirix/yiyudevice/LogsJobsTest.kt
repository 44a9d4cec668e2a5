/*
 * Exercises the logs tab and the alarm-call tab. Each test registers one account, seeds devices,
 * aliases, switch commands and faults through YiYuApi and StubServer, then launches and reads the
 * lists. The helpers check order by comparing on-screen positions and read a summary card's texts
 * through the anchor's parent. The unread count is followed in the view model's unreadIds and in
 * StubServer's per-user unread set. Filters are chosen through selectable chips, and paging
 * through the list's 加载更多 button.
 */
package com.norvirix.yiyudevice

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.norvirix.yiyudevice.data.YiYuApi
import com.norvirix.yiyudevice.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LogsJobsTest : AppTest() {
    /**
     * The same number is used by signUp and by the StubServer.user unread checks.
     */
    private val phone = "13800000001"

    /** Registers the account the app then starts signed in to, with its first pond's id. */
    private fun signUp(): String = runBlocking {
        YiYuApi.register(phone, null, "pw", "老王")
        YiYuApi.ponds().rows!!.first().pondId
    }

    private fun tap(text: String) = compose.onNode(hasText(text) and hasClickAction()).performClick()
    private fun chip(text: String) = compose.onNode(hasText(text) and isSelectable()).performClick()
    private fun gone(text: String) = waitFor { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    /**
     * top is the node's upper edge in root coordinates. A smaller value is higher on screen, so
     * newer log rows have smaller tops.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top
    /** The texts of the card around [anchor], in order. */
    private fun cardTexts(anchor: String) = compose.onNodeWithText(anchor).fetchSemanticsNode().parent!!.children
        .mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() }
    /** The logs tab's badge shows unreadIds.size (the tab clears its icon's semantics, badge included). */
    private fun badge(count: Int) = waitFor { model.unreadIds.value.size == count }

    @Test
    fun logsTabListsTheAccountsActivityNewestFirstFiltersPagesAndCountsToday() {
        val pond = signUp()
        runBlocking {
            YiYuApi.addDevice("11110001", pond, 0)
            YiYuApi.addDevice("22220002", pond, 1)
            YiYuApi.setDeviceAlias("22220002", "乙")
            // The twenty alias changes make the log longer than one page, which brings 加载更多 into
            // play below.
            repeat(20) { YiYuApi.setDeviceAlias("11110001", "甲$it") }
            // Each switch sends the msgid returned by switchDevice to switchCommand. On (1) comes
            // before off (0), so the disconnect entry is the newer of the two.
            listOf(1, 0).forEach { YiYuApi.switchCommand("11110001", YiYuApi.switchDevice("11110001", it).payload!!.msgid!!) }
        }
        StubServer.raiseFault("22220002", "power_lost")
        launch()
        compose.onAllNodesWithText("日志").onFirst().performClick()
        waitForText("设备电源中断")
        assertTrue(top("设备电源中断") < top("老王远程断开电源") && top("老王远程断开电源") < top("老王远程接通电源"))
        // The today summary (it follows the rows) in order: each count above its category.
        waitForText("共 27")
        // 27 is 2 + 1 + 23 + 1. That fits two switch commands as operations, one fault as an
        // alert, two additions plus 21 alias changes as device entries, and the registration as
        // the account entry.
        assertEquals(listOf("今日概览", "共 27", "2", "操作", "1", "告警", "23", "设备", "1", "账户"), cardTexts("今日概览").take(10))

        chip("告警")
        // The alert chip hides the switch entries and keeps the fault.
        gone("老王远程断开电源")
        compose.onNodeWithText("设备电源中断").assertExists()
        chip("全部")
        // The 乙 chip keeps only device 22220002's entries, so 11110001's switch entries disappear.
        chip("乙")
        waitForText("别名改为 乙")
        compose.onAllNodesWithText("老王远程接通电源").assertCountEquals(0)
        chip("全部设备")

        // The list is the scrollable-to-index node that contains the 运行日志 title.
        val list = compose.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText("运行日志")))
        waitForText("老王远程接通电源")
        list.performScrollToNode(hasText("加载更多"))
        tap("加载更多")
        // The registration is the oldest entry and only appears after the next page loads. After
        // that no 加载更多 remains.
        list.performScrollToNode(hasText("新账号注册成功"))
        gone("加载更多")
    }

    @Test
    fun aFaultIsAnUnreadAlertUntilOpenedAndMarkAllReadClearsTheRest() {
        val pond = signUp()
        runBlocking { YiYuApi.addDevice("11110001", pond, 0) }
        // raiseFault returns the alert's id, which is later checked against the user's unread set
        // in StubServer.
        val overCurrent = StubServer.raiseFault("11110001", "over_current")
        StubServer.raiseFault("11110001", "power_lost")
        launch()
        // Both faults count as unread before the logs tab is ever opened.
        badge(2)
        compose.onAllNodesWithText("日志").onFirst().performClick()
        waitForText("超流告警")
        compose.onAllNodesWithText("未读").assertCountEquals(2)

        // Opening one alert marks it read both in the app's model and in StubServer.
        compose.onNodeWithText("超流告警").performClick()
        badge(1)
        waitFor { overCurrent !in StubServer.user(phone)!!.unread }
        compose.onAllNodesWithText("未读").assertCountEquals(1)
        tap("全部已读")
        gone("未读")
        badge(0)
        waitFor { StubServer.user(phone)!!.unread.isEmpty() }
    }

    @Test
    fun alarmsTabShowsTheFaultsJobWithItsSummaryAndTimelineOnceAPhoneIsSet() {
        val pond = signUp()
        runBlocking {
            YiYuApi.addDevice("11110001", pond, 0)
            YiYuApi.setDeviceAlias("11110001", "增氧机")
        }
        launch()
        compose.onAllNodesWithText("呼叫").onFirst().performClick()
        // With no alarm contact set, the call tab shows only the prompt to set a receiving phone.
        waitForText("未设置接收手机号")

        runBlocking { YiYuApi.updateAlarmContact("13900000009") }
        StubServer.raiseFault("11110001", "power_lost")
        // The contact and the fault are added after launch, so the manual refresh is what loads
        // the new job.
        compose.onNodeWithContentDescription("刷新告警记录").performClick()
        waitForText("第1个格仔 · 增氧机（0001）")
        gone("未设置接收手机号")
        // The summary card reads 1 recent alarm, 0 failed sends and 0 in progress, each count
        // before its label.
        assertEquals(listOf("1", "最近告警", "0", "发送失败", "0", "处理中"), cardTexts("最近告警"))
        listOf("已完成", "1号鱼塘", "1 条").forEach { compose.onNodeWithText(it).assertExists() }
        // The dialling timeline stays hidden until the 断电告警 entry is opened.
        compose.onAllNodesWithText("开始拨号：13900000009").assertCountEquals(0)
        compose.onAllNodesWithText("断电告警").onFirst().performClick()
        listOf("开始拨号：13900000009", "告警语音播放完成", "任务完成").forEach { waitForText(it) }
    }
}
