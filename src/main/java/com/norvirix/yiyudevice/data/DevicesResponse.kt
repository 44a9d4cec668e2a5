/*
 * Wraps a nullable list of device deployments with a nullable ok flag.
 */
package com.norvirix.yiyudevice.data

data class DevicesResponse(
    val ok: Boolean? = null,
    val rows: List<DeviceDeployment>? = null
)
