/*
 * One schedule entry that defaults to disabled, minute 0 and action "on".
 */
package com.norvirix.yiyudevice.data

data class ScheduleAction(
    val id: Int? = null,
    val en: Boolean = false,
    val minute: Int = 0,
    val action: String = "on",
)
