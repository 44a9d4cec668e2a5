/*
 * Alarm contact phone and update time reply; every field nullable.
 */
package com.norvirix.yiyudevice.data

data class AlarmContactResponse(
    val ok: Boolean? = null,
    val phone: String? = null,
    val updatedAt: String? = null
)
