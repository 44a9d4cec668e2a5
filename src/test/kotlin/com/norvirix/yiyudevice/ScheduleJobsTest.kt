/*
 * Takes one device's schedule through saving, reopening, syncing, a simulated day of runs,
 * clearing and a refused stale save. StubServer.clock is fixed at today's noon, so the device runs
 * its times only when the test moves that clock by a day. Each save raises the schedule's revision
 * string by one ("1" after the first save, "2" after clearing). A save that still carries an older
 * revision is refused.
 */
package com.norvirix.yiyudevice

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.norvirix.yiyudevice.data.ScheduleAction
import com.norvirix.yiyudevice.data.YiYuApi
import com.norvirix.yiyudevice.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import java.time.Clock
import java.time.LocalDate
import java.time.ZoneId
import java.time.Duration

class ScheduleJobsTest : AppTest() {
    private fun click(text: String, index: Int = 0) =
        compose.onAllNodes(hasText(text) and hasClickAction())[index].performClick()

    @Test
    fun scheduleSavedReopenedSyncedRunClearedAndStaleSaveRefused() {
        val id = "12345678"
        // The stand-in's devices keep noon until a day passes, whatever the time of this run.
        val noon = Clock.fixed(LocalDate.now().atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant(), ZoneId.systemDefault())
        StubServer.clock = noon
        runBlocking {
            YiYuApi.register("13800000001", null, "pw", "老王")
            YiYuApi.addDevice(id, YiYuApi.ponds().rows!!.first().pondId, 0)
        }
        launch()
        click("1号鱼塘")
        click("智能开关 (5678)")
        click("定时任务")
        waitForText("定时插座")

        // Two time rows are added. One is edited from 09:00 to 10:02, and the other keeps 09:00.
        click("添加时间")
        click("添加时间")
        click("09:00")
        waitForText("选择时间")
        click("10")
        click("02")
        compose.waitForIdle()
        click("确定")
        waitForText("10:02")
        // The second 接通 match sets the edited time to on. The saved actions show 602 on (10 × 60 +
        // 2) and 540 off (9 × 60).
        click("接通", 1)
        // The only toggleable node with the Switch role is the schedule's enable switch.
        compose.onNode(isToggleable() and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Switch)).performClick()
        waitForText("已启用")
        click("保存定时")
        waitForText("已保存定时")
        val saved = StubServer.schedules.getValue(id)
        assertEquals(listOf(StubServer.Action(null, true, 602, "on"), StubServer.Action(null, true, 540, "off")), saved.actions)
        // After the first save the schedule is enabled (1) at revision "1".
        assertEquals(1 to "1", saved.enabled to saved.revision)

        click("同步到设备")
        waitForText("已同步到设备")
        assertEquals("synced", StubServer.schedules.getValue(id).syncStatus)
        // A day passes for the device: it runs both times once.
        StubServer.clock = Clock.offset(noon, Duration.ofDays(1))

        compose.onNodeWithContentDescription("返回").performClick()
        waitForText("已开启")
        click("定时任务")
        waitForText("10:02")
        waitForText("成功")
        listOf("09:00", "已启用").forEach { waitForText(it) }
        // Both times report success once the day has passed.
        assertEquals(2, compose.onAllNodesWithText("成功").fetchSemanticsNodes().size)

        click("清空")
        waitForText("已清空定时")
        // Clearing keeps the record but disables it, empties its actions and raises the revision
        // to "2".
        StubServer.schedules.getValue(id).let { assertEquals(Triple(0, emptyList<StubServer.Action>(), "2"), Triple(it.enabled, it.actions, it.revision)) }

        // Another phone saves meanwhile; this one still holds revision 2.
        runBlocking { YiYuApi.saveSchedule(id, true, listOf(ScheduleAction(en = true, minute = 60)), "2") }
        click("保存定时")
        waitForText("定时计划已在别处修改，请刷新后重试")
        // The refused save leaves the other client's single 60-minute action in place.
        assertEquals(listOf(60), StubServer.schedules.getValue(id).actions.map { it.minute })
    }
}
