/*
 * One schedule event record; every field is nullable with a null default.
 */
package com.norvirix.yiyudevice.data

data class ScheduleEvent(
    val id: Long? = null,
    val eventAt: String? = null,
    val action: String? = null,
    val planned: String? = null,
    val executedAt: String? = null,
    val ok: Int? = null,
    val result: String? = null
)
