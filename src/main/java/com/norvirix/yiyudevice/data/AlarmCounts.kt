/*
 * Alarm tallies by status, each zero when not supplied.
 */
package com.norvirix.yiyudevice.data

data class AlarmCounts(
    val total: Int = 0,
    val pending: Int = 0,
    val completed: Int = 0,
    val failed: Int = 0
)
