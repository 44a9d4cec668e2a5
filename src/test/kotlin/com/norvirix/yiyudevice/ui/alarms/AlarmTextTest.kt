/*
 * Checks how alarm text is shown. AlarmParsedSummary.parse splits the standard alarm sentence into
 * its parts, and AlarmPresentation.detailText picks the wording for one delivery record.
 */
package com.norvirix.yiyudevice.ui.alarms

import com.norvirix.yiyudevice.data.AlarmDeliveryRecord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AlarmTextTest {
    /**
     * A standard sentence with two devices and two alarm numbers, so both lists are split on "、".
     */
    private val standard = "3月5日 14:20共有2条告警，一号塘，设备A、设备B，同时发生断电，请及时处理。【告警序号：101、102】"

    @Test fun standardAlarmTextParses() {
        assertEquals(
            AlarmParsedSummary("3月5日 14:20", 2, "一号塘", listOf("设备A", "设备B"), "断电", listOf("101", "102")),
            AlarmParsedSummary.parse(standard)
        )
    }

    @Test fun otherTextGivesNull() {
        assertNull(AlarmParsedSummary.parse("设备告警通知"))
        // Any trailing text gives null, so the pattern has to match the whole string.
        assertNull(AlarmParsedSummary.parse("$standard 请回复"))
    }

    /**
     * Builds a record with only these fields set and all others left at their defaults.
     */
    private fun detail(type: String?, detail: String? = null, success: Int? = null, voice: String? = null, sms: String? = null) =
        AlarmPresentation.detailText(AlarmDeliveryRecord(eventType = type, detail = detail, success = success, voiceText = voice, smsContent = sms))

    @Test fun spokenOrSmsTextReplacesTheDetailUnlessEmpty() {
        assertEquals("塘一断电", detail("play_started", "x", voice = "塘一断电"))
        assertEquals("短信正文", detail("fallback_sms_sending", "x", sms = "短信正文"))
        // An empty voice text does not count, so the event's fixed wording is used.
        assertEquals("正在通过执行终端的本地扬声器播报告警内容", detail("local_preview_started", voice = ""))
    }

    @Test fun knownEventsAndCodesGetFixedWording() {
        assertEquals("执行终端未能完成本地扬声器播报", detail("local_preview_failed"))
        assertEquals("电话未接通，补发SMS短信提醒", detail("completed", "Fallback SMS delivered to 1"))
        // The same CHUP detail reads differently depending on success: answered when it is 1, and
        // hung up by this side when it is 0.
        assertEquals("通话已结束（已接听）", detail("call_disconnected", "CHUP", success = 1))
        assertEquals("本机挂断", detail("call_disconnected", "CHUP", success = 0))
        // A known detail code is mapped even when the event type is null.
        assertEquals("无人接听", detail(null, "NO ANSWER"))
    }

    @Test fun otherDetailShowsRawElseRecorded() {
        assertEquals("no answer", detail("call_dialing", "no answer"))
        // With no detail and an event that has no fixed wording, the generic recorded text is
        // shown.
        assertEquals("已记录", detail("call_dialing"))
    }
}
