package com.norvirix.yiyudevice.data

// 单条
data class SingleDeviceResponse(val ok: Boolean? = null, val row: DeviceStatus? = null)
