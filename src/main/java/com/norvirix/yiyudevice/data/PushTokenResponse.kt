/*
 * Holds an optional success flag and token row, both defaulting to null.
 */
package com.norvirix.yiyudevice.data

data class PushTokenResponse(
    val ok: Boolean? = null,
    val row: PushTokenRow? = null,
)
