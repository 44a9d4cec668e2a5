/*
 * Checks ActionKind.from's order. A known event code decides first, then switch words in the text,
 * and then the other keywords, with null when nothing matches.
 */
package com.norvirix.yiyudevice.ui.logs

import com.norvirix.yiyudevice.data.ActivityLog
import org.junit.Assert.assertEquals
import org.junit.Test

class ActionKindTest {
    private fun kind(code: String? = null, title: String = "", detail: String? = null) =
        ActionKind.from(ActivityLog(eventCode = code, title = title, detail = detail))

    @Test fun eventCodeWinsOverText() {
        assertEquals(ActionKind.POWER_LOST, kind("power_lost", "开关已接通", "峰值超限"))
        assertEquals(ActionKind.LOGIN, kind("login_failed", detail = "断电"))
        // an unknown code falls back to the text
        assertEquals(ActionKind.OVER_CURRENT, kind("other", detail = "电流超流"))
    }

    @Test fun switchWordsComeBeforeTheRest() {
        assertEquals(ActionKind.SWITCHED_OFF, kind(detail = "定时任务：断开"))
        // The 接通 in the title wins over the 断电 in the detail, because switch words are checked
        // first.
        assertEquals(ActionKind.SWITCHED_ON, kind(title = "接通", detail = "断电后恢复"))
        // When both switch words appear, 断开 wins.
        assertEquals(ActionKind.SWITCHED_OFF, kind(title = "接通后断开"))
        assertEquals(null, kind(title = "其他"))
    }
}
