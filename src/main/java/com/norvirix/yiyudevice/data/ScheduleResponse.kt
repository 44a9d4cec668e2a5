/*
 * Bundles an ok flag, one DeviceSchedule row and its event list.
 */
package com.norvirix.yiyudevice.data

data class ScheduleResponse(
    val ok: Boolean? = null,
    val row: DeviceSchedule? = null,
    val events: List<ScheduleEvent>? = null
)
