package com.norvirix.yiyudevice.data

// 单条
data class SingleActivityResponse(val ok: Boolean? = null, val row: ActivityLog? = null)
