/*
 * Groups activity log rows with a summary and device ids; every field defaults to null, so missing
 * values stay null.
 */
package com.norvirix.yiyudevice.data

data class ActivityResponse(
    val ok: Boolean? = null,
    val category: String? = null,
    val deviceId: String? = null,
    val rows: List<ActivityLog>? = null,
    val nextCursor: String? = null,
    val summary: ActivitySummary? = null,
    val devices: List<String>? = null
)
