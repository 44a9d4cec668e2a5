/*
 * Plain JVM checks of data-layer rules, each pairing inputs with an expected result. They cover
 * pinned resource ids, DeviceStatus online, alarm and location text, Pond row limits,
 * Formats.relativeAge and AlarmBatchItem's display text.
 */
package com.norvirix.yiyudevice.data

import com.norvirix.yiyudevice.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DataRulesTest {
    @Test
    fun pinnedResourceIds() {
        // Fails as soon as any listed resource is given a different generated id.
        assertEquals(
            listOf(2131034203, 2131034204, 2131165277, 2131165278, 2131230720, 2131558400, 2131558401, 2131558402, 2131689500, 2131755279),
            listOf(
                R.color.yiyu_accent, R.color.yiyu_background, R.drawable.ic_launcher_background, R.drawable.ic_notification,
                R.font.dinish_semibold, R.mipmap.ic_launcher, R.mipmap.ic_launcher_foreground, R.mipmap.ic_launcher_round,
                R.string.app_name, R.style.Theme_YiYu,
            )
        )
    }

    @Test
    fun deviceStatusRules() {
        // A device counts as online only with online = 1 and neither stale nor powerLost set.
        assertTrue(DeviceStatus(online = 1).isOnline)
        assertFalse(DeviceStatus(online = 1, stale = 1).isOnline)
        assertFalse(DeviceStatus(online = 1, powerLost = 1).isOnline)
        // The legacy oc_fault name counts as over-current too.
        val legacy = ApiClient.gson.fromJson("""{"oc_fault":1,"power_lost":1}""", DeviceStatus::class.java)
        assertEquals("超流告警 · 断电告警", legacy.alarmText)
        assertEquals("设备告警", DeviceStatus().alarmText)
        // A present address wins. A failed geocode, a blank address and missing latitude each give
        // their own text.
        assertEquals("广州市", DeviceStatus(formattedAddress = "广州市", locationLng = 1.0, locationLat = 2.0).locationDisplay)
        assertEquals("地址解析失败", DeviceStatus(locationLng = 1.0, locationLat = 2.0, geocodeStatus = "failed").locationDisplay)
        assertEquals("地址解析中", DeviceStatus(formattedAddress = " ", locationLng = 1.0, locationLat = 2.0).locationDisplay)
        assertEquals("暂未获取基站位置", DeviceStatus(locationLng = 1.0).locationDisplay)
    }

    @Test
    fun pondRowCountStaysInThreeToFive() {
        // null and out-of-range values become 3 rows; 6 gives 3, not 5. With 5 rows the last cell
        // index is 5 × 3 − 1 = 14.
        assertEquals(listOf(3, 3, 4, 5, 3), listOf(null, 2, 4, 5, 6).map { Pond(cellRows = it).rowCount })
        assertEquals(14, Pond(cellRows = 5).maxCellIndex)
    }

    @Test
    fun relativeAge() {
        // Negative ages read 刚刚. Each unit is the whole count below the next boundary, so 3599 s
        // reads 59 minutes.
        assertEquals(
            listOf("尚未查询", "刚刚", "59秒前", "59分钟前", "2小时前", "1天前"),
            listOf(null, -1, 59, 3599, 7200, 86400).map { Formats.relativeAge(it) }
        )
    }

    @Test
    fun alarmBatchItemDisplayText() {
        fun text(name: String?) = AlarmBatchItem(1, "12345678", name).displayText
        // A name is split at the first "，" into a 第N个格仔 prefix and a name. The name is trimmed,
        // "设备12" falls back to 设备, and the id's last four digits follow in brackets.
        assertEquals("第3个格仔 · 增氧机（5678）", text("第3个格仔，增氧机"))
        assertEquals("第2个格仔 · 设备（5678）", text("第2个格仔"))
        assertEquals("设备（5678）", text("设备12"))
        assertEquals("设备（5678）", text(null))
        assertEquals("增氧机（5678）", text(" 增氧机 "))
    }
}
