package com.norvirix.yiyudevice

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import com.norvirix.yiyudevice.data.Pond
import org.junit.Test

class AppStartTest : AppTest() {
    @Test
    fun guestStartShowsDefaultPondsAndEachTabOpensItsScreen() {
        launch()
        Pond.defaults.forEach { compose.onNodeWithText(it.name).assertIsDisplayed() }
        compose.onNodeWithText("添加鱼塘").assertIsDisplayed()

        compose.onAllNodesWithText("日志").onFirst().performClick()
        waitForText("登录后查看日志")
        compose.onAllNodesWithText("呼叫").onFirst().performClick()
        waitForText("登录后查看告警")
        compose.onAllNodesWithText("我的").onFirst().performClick()
        waitForText("登录")
        compose.onAllNodesWithText("鱼塘").onFirst().performClick()
        waitForText("1号鱼塘")
    }
}
