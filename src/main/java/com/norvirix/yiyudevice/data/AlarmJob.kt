/*
 * Plain value holder for one alarm job; the counts are nullable Ints, so an unset count stays null
 * instead of reading as zero.
 */
package com.norvirix.yiyudevice.data

data class AlarmJob(
    val id: Int = 0,
    val phone: String? = null,
    val status: String? = null,
    val createdAt: String? = null,
    val completedAt: String? = null,
    val alarmType: String? = null,
    val deviceId: String? = null,
    val title: String? = null,
    val message: String? = null,
    val attemptCount: Int? = null,
    val aggregationCount: Int? = null,
    val lastError: String? = null
)
