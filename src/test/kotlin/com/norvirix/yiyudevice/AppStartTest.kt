/*
 * Checks a guest start: every default pond name and the add-pond button must be displayed.
 */
package com.norvirix.yiyudevice

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import com.norvirix.yiyudevice.data.Pond
import org.junit.Test

class AppStartTest : AppTest() {
    @Test
    fun guestStartShowsTheDefaultPondsAndTheAddPondButton() {
        launch()
        Pond.defaults.forEach { compose.onNodeWithText(it.name).assertIsDisplayed() }
        compose.onNodeWithText("添加鱼塘").assertIsDisplayed()
    }
}
