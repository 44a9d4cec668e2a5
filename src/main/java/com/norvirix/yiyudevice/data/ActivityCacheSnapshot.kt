/*
 * Bundles cached activity rows, their summary, the device list, the next cursor and the save
 * timestamp, each with an empty default.
 */
package com.norvirix.yiyudevice.data

data class ActivityCacheSnapshot(
    val rows: List<ActivityLog> = emptyList(),
    val summary: ActivitySummary = ActivitySummary(),
    val devices: List<String> = emptyList(),
    val nextCursor: String? = null,
    val savedAt: Long = 0L,
)
