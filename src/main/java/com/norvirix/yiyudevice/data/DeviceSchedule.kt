/*
 * A device's schedule, with its actions read from the "schedule_json" key, plus its revision, sync
 * status and timestamps.
 */
package com.norvirix.yiyudevice.data

import com.google.gson.annotations.SerializedName

data class DeviceSchedule(
    val enabled: Int? = null,
    val revision: String? = null,
    @SerializedName("schedule_json") val actions: List<ScheduleAction>? = null,
    val syncStatus: String? = null,
    val updatedAt: String? = null,
    val confirmedAt: String? = null
) {
    /**
     * Only exactly 1 counts as enabled; null, 0 or any other number reads as false.
     */
    val isEnabled: Boolean get() = enabled == 1
}
