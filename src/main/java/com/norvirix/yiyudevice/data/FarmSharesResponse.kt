/*
 * Wraps a farm-share list response; ok and rows may both be absent.
 */
package com.norvirix.yiyudevice.data

data class FarmSharesResponse(
    val ok: Boolean? = null,
    val rows: List<FarmShare>? = null
)
