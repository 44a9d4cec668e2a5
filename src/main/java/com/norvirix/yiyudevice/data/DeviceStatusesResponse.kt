/*
 * Wraps a nullable list of device statuses with a nullable ok flag.
 */
package com.norvirix.yiyudevice.data

data class DeviceStatusesResponse(
    val ok: Boolean? = null,
    val rows: List<DeviceStatus>? = null
)
