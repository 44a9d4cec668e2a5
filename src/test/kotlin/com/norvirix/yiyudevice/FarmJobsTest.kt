/*
 * Checks farm creation, selection, renaming, sharing, unsharing and deletion across two accounts.
 * 小李 is registered first and 老王 last, so the app starts as 老王 with 小李 available as a share target.
 * signInAgain closes the activity, swaps the session through YiYuApi and relaunches to see the
 * other user's view. The farm record taken from StubServer.farms is kept across steps, and its
 * name, shares and presence are checked after each UI action.
 */
package com.norvirix.yiyudevice

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.norvirix.yiyudevice.data.YiYuApi
import com.norvirix.yiyudevice.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

/** Farms of a signed-in user, and sharing one with another account. */
class FarmJobsTest : AppTest() {
    /**
     * index picks among several matching buttons. The tests use 1 for the new farm's row in the
     * manage list, the default farm's row being 0.
     */
    private fun tap(text: String, index: Int = 0) = compose.onAllNodes(hasText(text) and hasClickAction())[index].performClick()
    private fun type(text: String) = compose.onNode(hasSetTextAction()).performTextReplacement(text)
    private fun openFarmMenu(current: String) = tap(current)
    /**
     * Restricting the match to the popup keeps the farm name from matching the same text in the
     * screen's header.
     */
    private fun pickFarm(name: String) = compose.onNode(hasText(name) and hasAnyAncestor(isPopup())).performClick()
    private fun manage(current: String = "默认养殖场") {
        openFarmMenu(current)
        tap("管理养殖场")
    }
    private fun signInAgain(phone: String) {
        // The activity is closed before the session changes, so the relaunch starts with the new
        // login.
        scenario.close()
        runBlocking { YiYuApi.logout(); YiYuApi.login(phone, "pw") }
        launch()
    }

    @Test
    fun farmsAreCreatedRenamedSelectedSharedRevokedAndDeleted() {
        runBlocking {
            YiYuApi.register("13800000002", null, "pw", "小李")
            YiYuApi.logout()
            YiYuApi.register("13800000001", null, "pw", "老王")
        }
        launch()
        manage()
        tap("新建养殖场")
        type("二场")
        tap("保存")
        waitForText("二场")
        // The newly created farm becomes current and has no ponds, so 1号鱼塘 is absent until the
        // default farm is picked again.
        compose.onAllNodesWithText("1号鱼塘").assertCountEquals(0)
        openFarmMenu("二场")
        pickFarm("默认养殖场")
        waitForText("1号鱼塘")

        manage()
        tap("重命名", 1)
        type("三场")
        tap("保存")
        val farm = StubServer.farms.values.single { it.name != "默认养殖场" }
        waitFor { farm.name == "三场" }
        manage()
        tap("分享", 1)
        type("13800000002")
        // This second 分享 is the dialog's confirm button. The earlier tap with index 1 opened the
        // dialog for the new farm.
        tap("分享")
        waitForText("13800000002(小李)")
        assertEquals(setOf(StubServer.user("13800000002")!!.id), farm.shares)
        tap("关闭")

        signInAgain("13800000002")
        openFarmMenu("默认养殖场")
        // The shared farm appears in 小李's farm menu tagged with its owner's name.
        waitForText("三场 · 来自老王")

        signInAgain("13800000001")
        manage()
        tap("分享", 1)
        waitForText("13800000002(小李)")
        tap("取消分享")
        waitForText("尚未分享给其他用户")
        assertEquals(emptySet<Int>(), farm.shares)
        tap("关闭")
        manage()
        tap("删除", 1)
        // The confirm button's label here is the English "Delete".
        tap("Delete")
        waitFor { farm.id !in StubServer.farms }
    }
}
