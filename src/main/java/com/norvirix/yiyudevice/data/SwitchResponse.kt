package com.norvirix.yiyudevice.data

// --- 开关请求/响应 ---
data class SwitchResponse(
    val ok: Boolean? = null,
    val topic: String? = null,
    val payload: SwitchPayload? = null
)
