/*
 * Covers the pond list and pond grid, first as a guest and then signed in. The guest test grows
 * the list to its cap of 12 and checks that deletions, renames, row changes and devices survive a
 * relaunch and an offline start. The signed-in tests rename, resize, move and delete ponds, and
 * add devices by typed id or by a scan result fed to the started activity. longPress holds the
 * pointer and advances the main looper 600 ms so the long-press timeout fires. renamePond and drag
 * both build on it.
 */
package com.norvirix.yiyudevice

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isNotEnabled
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.google.zxing.client.android.Intents
import com.norvirix.yiyudevice.data.YiYuApi
import com.norvirix.yiyudevice.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import androidx.compose.ui.test.TouchInjectionScope
import java.time.Duration

/** Ponds as a guest and signed in, adding devices to cells and dragging them. */
class PondJobsTest : AppTest() {
    private fun button(text: String) = compose.onNode(hasText(text) and hasClickAction())
    private fun tap(text: String) = button(text).performClick()
    private fun type(text: String) = compose.onNode(hasSetTextAction()).performTextReplacement(text)
    /**
     * This needs exactly one scrollable node on screen, since onNode matches a single node.
     */
    private fun scrollTo(text: String) = compose.onNode(hasScrollAction()).performScrollToNode(hasText(text))
    private fun menu(item: String) {
        compose.onNodeWithContentDescription("更多选项").performClick()
        tap(item)
    }
    /**
     * The error dialog titled 操作失败 is dismissed with 知道了, so the next step acts on the screen
     * beneath it.
     */
    private fun expectError(message: String) {
        waitForText("操作失败")
        compose.onNodeWithText(message).assertExists()
        tap("知道了")
    }
    private fun renamePond(from: String, to: String) {
        scrollTo(from)
        longPress(compose.onNodeWithText(from)) // the rename dialog opens while the pointer is down
        type(to)
        tap("确认")
        waitForText(to)
        compose.onNodeWithText(to).performTouchInput { cancel() } // the pointer held since the long press
    }
    private fun addDevice(id: String) {
        // Every empty cell shows 添加设备, and index 0 is the first empty one.
        compose.onAllNodesWithText("添加设备")[0].performClick()
        type(id)
        tap("添加")
        // A new device shows its default name with the id's last four digits, so 12345678 appears
        // as 智能开关 (5678).
        waitForText("智能开关 (${id.takeLast(4)})")
    }
    /**
     * single fails if no pond, or more than one, has the name.
     */
    private fun pondId(name: String) = StubServer.ponds.values.single { it.name == name }.id
    private fun signIn() = runBlocking { YiYuApi.register("13800000001", null, "pw", "老王") }

    @Test
    fun guestPondsUpToTheCapAndTheirChangesSurviveARestartAndAnOfflineStart() {
        launch()
        // The guest starts with five ponds. After each tap the count is 6 + it, so seven taps
        // reach 12 and the add button turns into the disabled cap notice.
        repeat(7) {
            scrollTo("添加鱼塘")
            tap("添加鱼塘")
            waitFor { model.state.value.ponds.size == 6 + it }
        }
        scrollTo("已达上限（12 个鱼塘）")
        button("已达上限（12 个鱼塘）").assertIsNotEnabled()

        // Deleting pond 12 brings the count to 11 and enables adding again.
        scrollTo("12号鱼塘")
        tap("12号鱼塘")
        menu("删除鱼塘")
        tap("Delete")
        waitFor { model.state.value.ponds.size == 11 }
        scrollTo("添加鱼塘")
        button("添加鱼塘").assertIsEnabled()

        renamePond("6号鱼塘", "东塘")
        tap("东塘")
        menu("5 行（15 格）")
        waitForText("0/15")
        addDevice("12345678")
        // With a device still in the pond, deletion is explained and its Delete button stays
        // disabled.
        menu("删除鱼塘")
        compose.onNodeWithText("该鱼塘还有 1 台设备，请先移除后再删除鱼塘").assertExists()
        button("Delete").assertIsNotEnabled()
        tap("取消")

        // Relaunching keeps the guest's changes: pond 12 stays gone, and 东塘 keeps 15 cells and its
        // device.
        scenario.close()
        launch()
        scrollTo("添加鱼塘")
        compose.onAllNodesWithText("12号鱼塘").assertCountEquals(0)
        scrollTo("东塘")
        tap("东塘")
        waitForText("1/15")
        compose.onNodeWithText("智能开关 (5678)").assertExists()

        // A start with the server unreachable shows the same stored ponds.
        scenario.close()
        // With StubServer unreachable at start, an error shows, yet the stored ponds are still
        // listed.
        StubServer.unreachable = true
        launch()
        expectError("网络不可用")
        scrollTo("东塘")
    }

    @Test
    fun signedInPondsAreAddedRenamedResizedMovedAndDeleted() {
        signIn()
        val farm2 = runBlocking {
            // At three cells per row, cell 13 is in row 5, which holds cells 12 to 14. Shrinking
            // to three rows later is therefore refused.
            YiYuApi.updatePondRows(pondId("1号鱼塘"), 5)
            YiYuApi.addDevice("10000001", pondId("1号鱼塘"), 13)
            YiYuApi.createFarm("二场").farmId!!
        }
        launch()
        scrollTo("添加鱼塘")
        tap("添加鱼塘")
        waitForText("6号鱼塘")
        renamePond("6号鱼塘", "新塘")
        val pond = StubServer.ponds.getValue(pondId("新塘"))

        tap("新塘")
        menu("5 行（15 格）")
        waitForText("0/15")
        // pond is StubServer's own record, so it reflects each change the app makes.
        assertEquals(5, pond.cellRows)
        menu("移动到其他养殖场")
        compose.onNodeWithText("二场").performClick()
        waitFor { pond.farmId == farm2 }
        menu("删除鱼塘")
        tap("Delete")
        waitForText("1号鱼塘")
        assertEquals(null, StubServer.ponds[pond.id])

        tap("1号鱼塘")
        menu("3 行（9 格）")
        expectError("第 5 行还有设备，请先移除该行的设备")
        assertEquals(5, StubServer.ponds.getValue(pondId("1号鱼塘")).cellRows)
    }

    @Test
    fun devicesAreAddedToCellsByIdAndByScanning() {
        signIn()
        launch()
        tap("1号鱼塘")
        compose.onAllNodesWithText("添加设备")[0].performClick()
        // Seven digits leave 添加 disabled. It enables once eight digits are typed.
        type("1234567")
        button("添加").assertIsNotEnabled()
        type("12345678")
        tap("添加")
        waitForText("智能开关 (5678)")
        val pond = pondId("1号鱼塘")
        // The first device goes into cell 0, the first empty cell.
        StubServer.device("12345678")!!.let { assertEquals(pond to 0, it.pondId to it.cellIndex) }

        compose.onAllNodesWithText("添加设备")[0].performClick()
        tap("扫码")
        // 扫码 starts the scanner for a result. The test answers with "YY-87654321", and the field
        // then holds only 87654321.
        scenario.onActivity {
            val scan = shadowOf(it).peekNextStartedActivityForResult()
            shadowOf(it).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "YY-87654321"))
        }
        compose.onNode(hasSetTextAction() and hasText("87654321")).assertExists()
        tap("添加")
        waitForText("智能开关 (4321)")
        assertEquals(1, StubServer.device("87654321")!!.cellIndex)

        compose.onAllNodesWithText("添加设备")[0].performClick()
        type("12345678")
        tap("添加")
        expectError("这个设备已经添加")
        // The dialog stays open, still aimed at cell 2, the first empty cell when it was opened.
        // Another client fills that cell, so the next id is refused as occupied.
        runBlocking { YiYuApi.addDevice("22222222", pond, 2) } // the same account on another phone
        type("11111111")
        tap("添加")
        expectError("这个格位已经被占用")
    }

    @Test
    fun aDraggedDeviceMovesToAnEmptyCellOrSwapsWithTheOneThere() {
        signIn()
        val pond = pondId("1号鱼塘")
        runBlocking {
            YiYuApi.addDevice("10000001", pond, 0)
            YiYuApi.addDevice("10000002", pond, 1)
        }
        launch()
        tap("1号鱼塘")
        waitForText("智能开关 (0001)")
        val a = StubServer.device("10000001")!!
        val b = StubServer.device("10000002")!!

        // With cells 0 and 1 taken, the empty cells' buttons start at cell 2, so index 2 is cell
        // 4.
        drag(compose.onNodeWithText("智能开关 (0001)"), compose.onAllNodesWithText("添加设备")[2]) // cell 4
        // the empty cells turn enabled again once the app's move is done
        waitFor { a.cellIndex == 4 && compose.onAllNodes(hasText("添加设备") and isNotEnabled()).fetchSemanticsNodes().isEmpty() }
        // Dropping onto an occupied cell swaps the two devices: a goes to cell 1 and b to cell 4.
        drag(compose.onNodeWithText("智能开关 (0001)"), compose.onNodeWithText("智能开关 (0002)"))
        waitFor { a.cellIndex == 1 && b.cellIndex == 4 }
    }

    private fun drag(from: SemanticsNodeInteraction, to: SemanticsNodeInteraction) {
        val start = from.fetchSemanticsNode().boundsInRoot
        val end = to.fetchSemanticsNode().boundsInRoot
        // Touch coordinates are local to the pressed node, so the target's center is shifted by
        // the source's top-left. A short 20 px move comes before the jump to the target.
        longPress(from) {
            moveTo(center + Offset(0f, 20f))
            moveTo(end.center - start.topLeft)
            up()
        }
    }

    /** Holds the pointer down until the long-press timeout (a delay on the main looper) fires, then runs [then]. */
    private fun longPress(node: SemanticsNodeInteraction, then: (TouchInjectionScope.() -> Unit)? = null) {
        // The follow-up gesture in then runs as a second performTouchInput on the same node,
        // continuing the pointer that is still down.
        node.performTouchInput { down(center) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        then?.let { node.performTouchInput(it) }
    }
}
